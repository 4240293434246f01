package com.daltetro.heliumvoicechanger;

import android.support.v7.app.AppCompatActivity;

/**
 * The main screen. Its base classes do not compile yet, so for now it is an empty screen.
 */
public class MainActivity extends AppCompatActivity {
}
