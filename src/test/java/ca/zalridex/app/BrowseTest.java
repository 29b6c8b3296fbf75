/*
 * Runs the browsing screens end to end on Robolectric. Data is created through the service API,
 * MainActivity is launched or sent deep links, and the tests check the rendered text and the map's
 * markers. The pins helper reads markers out of a CompanyMap, so several tests use it to count
 * results and check where they are placed. The tests also cover paging, stale search responses,
 * back navigation through history, category icon matching and how hidden locations are rounded.
 */
package ca.zalridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static ca.zalridex.app.Harness.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Browsing: home, explore and its map, profiles, requests, legal pages, deep links and history. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The MapView is the CompanyMap's first child; only Marker overlays are kept, so the tap
     * overlay and any others are skipped.
     */
    static List<Marker> pins(CompanyMap map) {
        List<Marker> pins = new ArrayList<>();
        for (Object overlay : ((MapView) map.getChildAt(0)).getOverlays()) if (overlay instanceof Marker) pins.add((Marker) overlay);
        return pins;
    }

    /** The app's classes are instrumented so that its clock is Robolectric's, for the minute in the background. */
    @Config(instrumentedPackages = "ca.zalridex.app")
    @Test public void homeShowsCategoriesLatestRequestsAndReloads() throws Exception {
        String owner = account("customer", email("home"), ""), tag = "Home" + System.nanoTime();
        // Four requests get one unique tag. Job 1 is the oldest of them and is expected to drop
        // off the home list while job 2 still shows.
        for (int index = 1; index <= 4; index++) project(owner, tag + " job " + index, 3);
        MainActivity activity = launch(null);
        await(activity, tag + " job 4");
        String screen = screen(activity);
        // The long category description is shown cut off with an ellipsis, and the counts line
        // must read as some number of jobs and companies.
        assertTrue(screen.contains("Leak repairs, drain cleaning, water heaters and fixture insta…"));
        assertTrue(screen.contains("Cleaning") && !screen.contains("Moving"));
        assertTrue(screen.matches("(?s).*\\d+ Jobs · \\d+ Companies.*"));
        assertTrue(screen.contains(tag + " job 2") && !screen.contains(tag + " job 1"));

        project(owner, tag + " after refresh", 3);
        tap(activity, "↻");
        await(activity, tag + " after refresh");

        // The activity is paused, the main looper's clock moves forward 61 seconds, and the
        // activity is resumed. The new request must then appear without a manual refresh, so a
        // reload after more than a minute away is expected.
        controller.pause();
        project(owner, tag + " after a minute", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.resume();
        await(activity, tag + " after a minute");

        tap(activity, "How It Works");
        await(activity, "Better Connections. Bigger Possibilities.");
        activity.onBackPressed();
        tap(activity, "Questions? Let's Connect.");
        await(activity, "Everything You Need to Know");
        activity.onBackPressed();
        tap(activity, "Painting");
        await(activity, "Business Directory");
    }

    @Test public void exploreSearchesFiltersPagesAndPinsBusinesses() throws Exception {
        String term = "zq" + System.nanoTime() % 1_000_000_000;
        // 31 plain businesses plus one electrician share the search term; the first page shows 30
        // pins, and loading more brings all 32 and removes the button.
        for (int index = 0; index < 31; index++) account("business", email(term + "x"), "");
        account("business", email(term + "el"), "service_id:2,show_exact_location:true");
        MainActivity activity = launch(null);
        tap(activity, "Explore");
        type(activity, "What service do you need?", term);
        tap(activity, "Search businesses");
        await(activity, "Load more businesses");
        CompanyMap map = find(activity.getWindow().getDecorView(), view -> "companyMap".equals(view.getTag()));
        assertEquals(30, pins(map).size());
        tap(activity, "Load more businesses");
        CompanyMap all = map;
        until(activity, () -> pins(all).size() == 32);
        assertFalse(screen(activity).contains("Load more businesses"));

        tap(activity, "Electrician");
        // Splitting the screen on the term gives two pieces only when the term appears once, so
        // the filter must leave just the electrician.
        until(activity, () -> screen(activity).split(term, -1).length == 2 && screen(activity).contains(term + "el"));
        map = find(activity.getWindow().getDecorView(), view -> "companyMap".equals(view.getTag()));
        CompanyMap electricians = map;
        until(activity, () -> pins(electricians).size() == 1);
        Marker pin = pins(map).get(0);
        // The pin carries the exact latitude, not one rounded to two decimals, because this
        // account has show_exact_location set.
        assertEquals(45.4215, pin.getPosition().getLatitude(), 1e-9);
        // The marker's private click listener is called by reflection to simulate a tap that opens
        // the business profile.
        java.lang.reflect.Field click = Marker.class.getDeclaredField("mOnMarkerClickListener");
        click.setAccessible(true);
        ((Marker.OnMarkerClickListener) click.get(pin)).onMarkerClick(pin, (MapView) map.getChildAt(0));
        await(activity, "Business profile");
        await(activity, "Electrician in Ottawa");
    }

    @Test public void aNewerSearchDropsTheOlderResponse() throws Exception {
        String term = "st" + System.nanoTime() % 1_000_000_000;
        account("business", email(term), "");
        MainActivity activity = launch(null);
        tap(activity, "Explore");
        await(activity, "Business Directory");
        // An empty search goes out first; the 700 ms sleep gives its response time to arrive while
        // the main looper is not running.
        type(activity, "What service do you need?", "");
        // Clicked without running the main looper, so the first response waits in its queue.
        labelled(activity, "Search businesses").performClick();
        Thread.sleep(700);
        type(activity, "What service do you need?", term);
        labelled(activity, "Search businesses").performClick();
        await(activity, "Biz " + term);
        CompanyMap map = find(activity.getWindow().getDecorView(), view -> "companyMap".equals(view.getTag()));
        // The short sleep and idle let any late response be processed; one pin means the older,
        // empty search's result was dropped.
        Thread.sleep(300); idle();
        assertEquals(1, pins(map).size());
    }

    @Test public void profileShowsDetailsMapDiscountAndCall() throws Exception {
        String email = email("pro"), token = account("business", email, "phone:'613-555-0100',latitude:45.50891,longitude:-73.56789");
        call("PUT", "/me", token, new JSONObject("{bio:'We fix pipes fast.',member_discount_percent:15}"));
        call("POST", "/me/services", token, new JSONObject("{name:'Drain check',price:'120',service_id:1,details:'Camera inspection'}"));
        // The slug is built here as the lowercased name with each run of other characters turned
        // into a hyphen, and the deep link uses it.
        String slug = call("GET", "/me", token, null).getJSONObject("data").getString("business_name").toLowerCase().replaceAll("[^a-z0-9]+", "-");
        MainActivity activity = launch("https://directory.example/company/" + slug);
        await(activity, "Drain check");
        String screen = screen(activity);
        // The location is not exact, so the profile shows the area note, and the map centre is
        // rounded to two decimals, 45.51 and -73.57, at zoom 11.
        assertTrue(screen.contains("We fix pipes fast.") && screen.contains("$120") && screen.contains("Approximate area shown for privacy"));
        assertTrue(screen.contains("\nB\n"));
        // A signed-out visitor does not see the discount. After signing in as the business, the
        // same profile opened by its numeric id shows 15%.
        assertFalse(screen.contains("member discount"));
        MapView map = ((MapView) ((CompanyMap) find(activity.getWindow().getDecorView(), view -> view instanceof CompanyMap)).getChildAt(0));
        assertEquals(45.51, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(-73.57, map.getMapCenter().getLongitude(), 1e-3);
        assertEquals(11.0, map.getZoomLevelDouble(), 1e-9);
        tap(activity, "Call business");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // Calling starts the dialer with the number as a tel: URI and does not place the call
        // directly.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:613-555-0100", dial.getDataString());

        activity.onBackPressed();
        signIn(activity, "business", email);
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://directory.example/company/" + call("GET", "/me", token, null).getJSONObject("data").getInt("id"))));
        await(activity, "15% member discount");
    }

    @Test public void requestsSearchPageAndOfferTheRightAction() throws Exception {
        String term = "rq" + System.nanoTime(), ownerEmail = email("own"), owner = account("business", ownerEmail, "");
        // 31 requests match; the first page leaves out task 0, the oldest, until Load more is
        // tapped.
        for (int index = 0; index < 30; index++) project(owner, term + " task " + index, 2);
        String last = project(owner, term + " final task", 2).getString("id");
        MainActivity activity = launch(null);
        tap(activity, "Requests");
        type(activity, "Search requests", term);
        tap(activity, "Explore Requests");
        await(activity, "Load more requests");
        assertFalse(screen(activity).contains(term + " task 0"));
        tap(activity, "Load more requests");
        await(activity, term + " task 0");
        assertFalse(screen(activity).contains("Load more requests"));
        // Signed-out visitors get no post button. Responding sends them to a sign-in screen
        // without the Google option.
        assertFalse(screen(activity).contains("+ Post a Request"));
        tap(activity, term + " final task");
        tap(activity, "Sign in to respond");
        await(activity, "Welcome back.");
        assertFalse(screen(activity).contains("Continue with Google"));

        String other = email("quoter");
        account("business", other, "");
        signIn(activity, "business", other);
        // The same request gives a quote form to another business and a manage view to its owner;
        // after a restart the owner still sees no quote form.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://directory.example/order/" + last)));
        await(activity, "Send a quote");
        activity.onBackPressed();
        signOut(activity);
        signIn(activity, "business", ownerEmail);
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://directory.example/order/" + last)));
        await(activity, "Manage your request");
        tap(activity, "Browse more projects");
        await(activity, "+ Post a Request");
        MainActivity restarted = launch("https://directory.example/order/" + last);
        await(restarted, "Manage your request");
        assertFalse(screen(restarted).contains("Send a quote"));
    }

    /**
     * Each legal page is checked for its own text, and the privacy page must not include the site
     * footer.
     */
    @Test public void legalPagesShowTheirTexts() throws Exception {
        MainActivity activity = launch(null);
        tap(activity, "Account");
        tap(activity, "Privacy & terms");
        tap(activity, "Privacy policy");
        await(activity, "We collect the details you give us");
        assertTrue(screen(activity).contains("Your choices") && screen(activity).contains("Contact us"));
        assertFalse(screen(activity).contains("Site footer"));
        activity.onBackPressed();
        tap(activity, "Personal registration terms");
        await(activity, "Personal accounts post requests");
        activity.onBackPressed();
        tap(activity, "Business registration terms");
        await(activity, "Business accounts keep a truthful profile");
    }

    /**
     * A deep link on launch skips the welcome screen. Each back press pops one screen, a tab
     * switch adds no history entry of its own, and back on the home screen finishes the activity.
     */
    @Test public void deepLinksAndBackWalkTheHistory() throws Exception {
        String owner = account("customer", email("deep"), ""), id = project(owner, "Deep link fence", 9).getString("id");
        MainActivity activity = launch("https://directory.example/order/" + id);
        assertFalse(screen(activity).contains("WELCOME TO"));
        await(activity, "Deep link fence");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://directory.example/company/no-such-business")));
        await(activity, "Business not found.");
        activity.onBackPressed();
        await(activity, "Deep link fence");
        activity.onBackPressed();
        await(activity, "Discover Businesses & More");
        tap(activity, "Explore");
        activity.onBackPressed();
        await(activity, "Discover Businesses & More");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Names are matched after trimming, lowercasing, dropping punctuation and removing accents. A
     * null or unknown name falls back to the grid icon.
     */
    @Test public void categoryIconsMatchOnSlugs() {
        assertEquals(R.drawable.category_window, CategoryIcons.forName("Windows & Doors"));
        assertEquals(R.drawable.category_code_slash, CategoryIcons.forName("  SOFTWARE development!! "));
        assertEquals(R.drawable.category_bezier2, CategoryIcons.forName("Désign"));
        assertEquals(R.drawable.category_book, CategoryIcons.forName("Educational Centers & Daycare"));
        assertEquals(R.drawable.category_grid, CategoryIcons.forName(null));
        assertEquals(R.drawable.category_grid, CategoryIcons.forName("Plomberie"));
    }

    @Test public void mapRoundsHiddenLocationsAndZoomsOnOnePin() throws Exception {
        MainActivity activity = launch(null);
        CompanyMap map = new CompanyMap(activity, null);
        // B's latitude of 100 is out of range and C's is null, so only A gets a pin. Its hidden
        // location is rounded to 45.51 and -73.57, and the single pin sets zoom 12.
        map.showBusinesses(new JSONArray("[{name:'A',slug:'a',latitude:45.50891,longitude:-73.56789},{name:'B',latitude:100,longitude:0},{name:'C',latitude:null,longitude:1}]"), slug -> {});
        assertEquals(1, pins(map).size());
        assertEquals(45.51, pins(map).get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(-73.57, pins(map).get(0).getPosition().getLongitude(), 1e-9);
        assertEquals(12.0, ((MapView) map.getChildAt(0)).getZoomLevelDouble(), 1e-9);
        // With show_exact_location set, both pins keep the full coordinates. Two pins at one point
        // give the same zoom as one pin, and showing businesses leaves no picked point.
        map.showBusinesses(new JSONArray("[{name:'A',latitude:45.50891,longitude:-73.56789,show_exact_location:true},{name:'D',latitude:45.50891,longitude:-73.56789,show_exact_location:true}]"), slug -> {});
        assertEquals(2, pins(map).size());
        assertEquals(45.50891, pins(map).get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(12.0, ((MapView) map.getChildAt(0)).getZoomLevelDouble(), 1e-9);
        assertNull(map.point());
    }
}
