/*
 * Launches MainActivity once, with an optional deep link from -Dlink, and taps each -Dtap label in
 * turn. After a tap that starts an activity with the path /auth/google, Harness.browse plays the
 * browser and the callback goes back through onNewIntent. It then prints the visible texts and any
 * dialog and saves a PNG of the window, drawn in native graphics mode.
 */
package ca.zalridex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: MainActivity in Robolectric, its host, against the stand-in server. Taps the
 * labels of -Dtap ("A|B"), plays the browser for Google sign-in, prints the screen and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        String link = System.getProperty("link", "");
        MainActivity activity = Harness.launch(link.isEmpty() ? null : link);
        settle();
        // An empty property splits into one blank label, which is skipped, so with no -Dtap only
        // the first screen is printed and saved.
        for (String label : System.getProperty("tap", "").split("\\|")) {
            if (label.isBlank()) continue;
            Harness.tap(activity, label.trim());
            settle();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            if (browser != null && browser.getData() != null && browser.getData().getPath().equals("/auth/google")) {
                activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Harness.browse(browser.getData())));
                settle();
            }
        }
        System.out.println(Harness.screen(activity));
        if (Harness.dialog() != null) System.out.println("Dialog: " + shadowOf(Harness.dialog()).getMessage());
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Forty rounds of idling and 50 ms sleeps give background work about two seconds to post its
     * results, since there is no known text to wait for.
     */
    private static void settle() throws InterruptedException { for (int round = 0; round < 40; round++) { Harness.idle(); Thread.sleep(50); } }
}
