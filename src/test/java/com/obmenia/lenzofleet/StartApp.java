/*
 * Launches the app's entry screen under Robolectric, follows each screen it opens right away, then
 * renders and reports the last one. Control starts from the package's launch intent. Each pass of
 * the loop builds the named activity with that intent and drains the main looper, then asks for
 * the next started activity. When no screen starts another, the loop ends. The last activity's
 * decor view is then measured, laid out and drawn into a bitmap at a fixed size. printTexts walks
 * that same view tree.
 */
package com.obmenia.lenzofleet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: hosts the app under Robolectric against the server stand-in, launches the manifest's
 * launcher activity (following the screens it opens at once), saves target/screen.png and prints
 * the texts on screen. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Fleet.start() runs before any screen is built, and the URL it reports is printed with
        // the output.
        System.out.println("Server stand-in: " + Fleet.start().url());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            // Rebinds the intent's component to the application context's package, keeping the
            // class name the intent already named.
            intent.setClassName(RuntimeEnvironment.getApplication(), intent.getComponent().getClassName());
            // asSubclass throws ClassCastException if the named class is not an Activity, so a
            // non-activity component stops the run here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so anything it
            // starts during those steps is already recorded.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs tasks posted to the main looper, so a screen that starts its successor from a
            // posted task is caught on the next line too.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity returns null once the screen opened nothing, which ends the
            // loop with activity holding the last screen reached.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the root to 1080 by 1920 whatever its content asks for, matching the
        // bitmap created below so the drawing fills the image one to one.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // mkdirs creates the target directory when it is absent. The relative path resolves
        // against the working directory of the run.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + ", saved to " + png.getAbsolutePath());
        printTexts(root);
        Fleet.stop();
    }

    /**
     * Depth-first walk in child order. Any view that is not VISIBLE (INVISIBLE or GONE) is skipped
     * together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so labels and typed or hinted input both get
        // printed.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint in parentheses. A null hint prints as "(null)"
            // through string concatenation.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
