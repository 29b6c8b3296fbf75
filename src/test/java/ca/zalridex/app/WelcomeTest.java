/*
 * Robolectric tests of how MainActivity opens: pressing back right after setup must leave the
 * activity running and showing the home text, and a first launch must show a screen with "Dr.
 * Octopus" but not the home text until 1.4 s of main-looper time pass, after which a second
 * activity opens straight on home.
 */
package ca.zalridex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test public void backEndsTheWelcome() throws Exception {
        Harness.site();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(Harness.screen(activity).contains("Discover Businesses & More"));
        assertFalse(activity.isFinishing());
    }

    @Test public void firstLaunchShowsTheWelcomeOnceThenHome() throws Exception {
        Harness.site();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Harness.screen(first).contains("Dr. Octopus"));
        assertFalse(Harness.screen(first).contains("Discover Businesses & More"));
        // Runs the main-looper tasks that come due within 1,400 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_400));
        Harness.await(first, "Discover Businesses & More");
        Harness.await(first, "Plumbing");

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(Harness.screen(later).contains("WELCOME TO"));
        assertTrue(Harness.screen(later).contains("Discover Businesses & More"));
    }
}
