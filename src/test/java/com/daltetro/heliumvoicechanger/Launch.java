/*
 * Runs the app once inside Robolectric with native graphics so that views really draw. It finds
 * the launcher activity through the package manager, builds it through its full start-up, and
 * drains the main looper. It then walks the view tree to the console and renders it into a bitmap.
 * The walk and the picture both start from the window's decor view, so everything the activity
 * adds to its window is included.
 */
package com.daltetro.heliumvoicechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.daltetro.stubs.AnnouncementServer;
import com.daltetro.stubs.CouponServer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (README): does the host's part, as a phone does, and no more. It starts the
 * stand-in servers (announcements with an empty list, coupons from stubs/coupons.txt); Robolectric
 * creates the Application that the manifest names; this launches the manifest's launcher activity,
 * prints what the main screen shows and writes target/main-screen.png.
 * Its name does not end in Test, so the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // An empty JSON array means the announcement check finds nothing to show.
        AnnouncementServer.start("[]");
        CouponServer.start(new File("stubs/coupons.txt"));
        android.content.Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Resolving the launch intent from the package manager means whichever activity the
        // manifest marks as launcher is used, with no class named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks the activity posted during start-up, so the printed tree and the picture
        // show the settled screen.
        shadowOf(getMainLooper()).idle();
        System.out.println("Launcher activity: " + launcher.getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // No display is attached, so the size is forced: both specs are EXACTLY, giving a 480 by
        // 800 layout that matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; the target folder must already exist or
        // FileOutputStream throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints one line per visible view that has an id name or text, indenting two more spaces per
     * level; an invisible view is skipped together with all of its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        try {
            // getResourceEntryName throws NotFoundException for ids that are not in the resources,
            // which leaves the name empty.
            name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException generatedId) {
            // a view id made at run time has no name
        }
        // Text views show their text; other views fall back to their content description, which
        // may be null.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (!name.isEmpty() || (text != null && text.length() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
