// Stand-in for the Pollfish survey SDK, which is not served.
// No survey service is reachable here: no survey is ever received, so the listeners of the
// activity are never called and show() has nothing to show.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;

public class PollFish {
    public static void customInit(Activity activity, String apiKey, Position position, int padding) {
    }

    public static void show() {
    }

    public static void hide() {
    }
}
