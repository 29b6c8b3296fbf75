/*
 * Runs the account flows end to end on Robolectric: MainActivity is launched and driven by visible
 * labels, and results are checked against the on-screen text, toasts, stored SessionStore values
 * and direct calls to the service API. The registration, sign-in, Google, profile, password and
 * deletion screens each appear in one test, and the expected messages show the order in which the
 * screens validate their fields. DeviceGeocoder replaces the platform geocoder for every test
 * here, so an address search gives a fixed coordinate that the map checks rely on.
 */
package ca.zalridex.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static ca.zalridex.app.Harness.*;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Base64;
import android.widget.CheckBox;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: sign in, create accounts, Google sign-in, the account tab, profile, password and deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.DeviceGeocoder.class)
public class AccountTest {
    /** The device's geocoding service, which the host provides: it knows one address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The requested maximum is ignored. Only names starting with the known street prefix
         * return the single address, at 43.6532, -79.3832, which the business registration test
         * expects to see as 43.65320, -79.38320; any other name returns an empty list, as a failed
         * lookup would.
         */
        @Implementation protected List<Address> getFromLocationName(String name, int maximum) {
            Address address = new Address(Locale.CANADA);
            address.setLatitude(43.6532); address.setLongitude(-79.3832);
            return name.startsWith("100 Queen St W, Toronto") ? List.of(address) : List.of();
        }
    }

    /**
     * Each bad input is tried before the good one. Empty fields fail before any request is sent, a
     * wrong password fails at the credential check, a five-digit code is rejected, and a resent
     * code then works.
     */
    @Test public void signInWithTheMailedCode() throws Exception {
        String email = email("login");
        account("business", email, "");
        MainActivity activity = launch(null);
        tap(activity, "Account"); tap(activity, "Sign in"); tap(activity, "Business");
        tap(activity, "Continue");
        assertEquals("Enter your email and password.", message(activity));
        type(activity, "you@example.com", email); type(activity, "Your password", "wrong1234");
        tap(activity, "Continue");
        assertEquals("These credentials do not match our records.", message(activity));
        type(activity, "Your password", "secret123");
        tap(activity, "Continue");
        await(activity, "We sent a six-digit code to " + email);
        type(activity, "123456", "12345"); tap(activity, "Verify & continue");
        assertEquals("The verification code is invalid or has expired.", message(activity));
        tap(activity, "Send a new code");
        until(activity, () -> "New code sent".equals(ShadowToast.getTextOfLatestToast()));
        type(activity, "123456", code(email, 3)); tap(activity, "Verify & continue");
        await(activity, "Business workspace");

        // A second launch reads the session the first one saved, so the account tab greets the
        // user without signing in again.
        MainActivity again = launch(null);
        tap(again, "Account");
        await(again, "Hello, Biz login");
        signOut(again);
        tap(again, "Account"); tap(again, "Sign in");
        tap(again, "Forgot your password?");
        type(again, "you@example.com", email); tap(again, "Send reset link");
        assertEquals("If that email is registered, we sent a reset link.", message(again));
        // The reset request answers the same way whether or not the email exists; the mail sent is
        // checked for the reset path.
        assertTrue(mail(email, 4).contains("/reset-password/"));
    }

    /**
     * The expected messages give each form's check order. The terms come first, then the required
     * fields such as city, and for a business then the category, a discount within 1 to 100, and
     * finally a map location.
     */
    @Test public void createPersonalAndBusinessAccounts() throws Exception {
        MainActivity activity = launch(null);
        String person = email("person");
        tap(activity, "Account"); tap(activity, "Create an account");
        tap(activity, "Create account");
        assertEquals("Please read and accept the registration terms.", message(activity));
        tap(activity, "Read the full terms & privacy agreement");
        await(activity, "Personal accounts post requests");
        tap(activity, "I agree");
        assertTrue(((CheckBox) find(activity.getWindow().getDecorView(), view -> view instanceof CheckBox && ((CheckBox) view).getText().toString().startsWith("I have read"))).isChecked());
        type(activity, "you@example.com", person); type(activity, "At least 8", "secret123"); type(activity, "Repeat password", "secret123");
        tap(activity, "Create account");
        assertEquals("Complete the required fields.", message(activity));
        type(activity, "Your city", "Halifax");
        tap(activity, "Create account");
        await(activity, "We sent a six-digit code to " + person);
        type(activity, "123456", code(person, 1)); tap(activity, "Verify & continue");
        await(activity, "Personal workspace");

        String business = email("newbiz");
        signOut(activity);
        tap(activity, "Account"); tap(activity, "Create an account"); tap(activity, "Business");
        // The same 12-character slice of the email goes into the business name and, at the end of
        // the test, into the search box, so the search can find only this business.
        type(activity, "Your business name", "Harbour " + business.substring(6, 18));
        type(activity, "you@example.com", business); type(activity, "Your city", "Toronto"); type(activity, "Street address", "100 Queen St W");
        type(activity, "At least 8", "secret123"); type(activity, "Repeat password", "secret123");
        tap(activity, "Create account");
        assertEquals("Choose your primary service.", message(activity));
        tap(activity, "Choose your main category"); choose(activity, "Renovation");
        type(activity, "For example, 10", "0");
        tap(activity, "Create account");
        assertEquals("Enter a member discount between 1% and 100%.", message(activity));
        type(activity, "For example, 10", "100");
        tap(activity, "Create account");
        assertEquals("Choose your business location on the map.", message(activity));

        CompanyMap editor = find(activity.getWindow().getDecorView(), view -> view instanceof CompanyMap);
        MapView map = (MapView) editor.getChildAt(0);
        MapEventsOverlay taps = (MapEventsOverlay) map.getOverlays().get(0);
        // A synthetic tap at the map's centre goes to the tap overlay at index 0 and should place
        // a pin; the status line confirms it before the pin is cleared.
        taps.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, 0, map.getWidth() / 2f, map.getHeight() / 2f, 0), map);
        await(activity, "Location selected (");
        tap(activity, "Clear map pin");
        await(activity, "No location selected");
        tap(activity, "Find entered address");
        await(activity, "Location selected (43.65320, -79.38320)");
        // The pin set by the address search is taken to be the last overlay; after it is moved,
        // its private drag listener is fetched by reflection so the drag-end callback runs as a
        // real drag would end.
        Marker pin = (Marker) map.getOverlays().get(map.getOverlays().size() - 1);
        pin.setPosition(new org.osmdroid.util.GeoPoint(43.6500, -79.3800));
        java.lang.reflect.Field drag = Marker.class.getDeclaredField("mOnMarkerDragListener");
        drag.setAccessible(true);
        ((Marker.OnMarkerDragListener) drag.get(pin)).onMarkerDragEnd(pin);
        // Coordinates are shown to five decimals, so 43.65 and -79.38 appear as 43.65000 and
        // -79.38000.
        await(activity, "Location selected (43.65000, -79.38000)");
        tap(activity, "Create account");
        await(activity, "We sent a six-digit code to " + business);
        type(activity, "123456", code(business, 1)); tap(activity, "Verify & continue");
        await(activity, "Business workspace");

        // The saved latitude is the dragged 43.65, not the geocoded 43.6532, so the last pin
        // position wins; choosing a place on the map also leaves show_exact_location true.
        JSONObject me = call("GET", "/me", new SessionStore(activity).token(), null).getJSONObject("data");
        assertEquals(43.65, me.getDouble("latitude"), 1e-9);
        assertTrue(me.getBoolean("show_exact_location"));
        assertEquals(100, me.getInt("member_discount_percent"));
        tap(activity, "Explore"); type(activity, "What service do you need?", business.substring(6, 18)); tap(activity, "Search businesses");
        await(activity, "Harbour " + business.substring(6, 18));
    }

    /**
     * A callback link with an unknown code is rejected before any flow starts. The Google button
     * is then gated by the terms checkbox just as the form is.
     */
    @Test public void continueWithGoogle() throws Exception {
        MainActivity activity = launch(null);
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://directory.example/app/auth/callback?code=stale")));
        assertEquals("This sign-in link is no longer valid. Please try again.", message(activity));

        tap(activity, "Account"); tap(activity, "Create an account");
        tap(activity, "Continue with Google");
        assertEquals("Please read and accept the registration terms first.", message(activity));
        tap(activity, "I have read and agree to the registration terms");
        tap(activity, "Continue with Google");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String challenge = browser.getData().getQueryParameter("mobile_challenge"), verifier = new SessionStore(activity).verifier();
        // SHA-256 gives 32 bytes, which encode to 43 URL-safe Base64 characters with no padding,
        // so the challenge is the hash of the stored verifier.
        assertEquals(43, challenge.length());
        assertEquals(challenge, Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        assertEquals("1", browser.getData().getQueryParameter("mobile_register"));

        assertEquals("marketplace.example", browser.getData().getHost());
        // Following the browser URL back into the app completes sign-in. The session is saved with
        // the customer role, and the verifier is removed once used.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, browse(browser.getData())));
        await(activity, "Hello, Google User");
        assertEquals("customer", new SessionStore(activity).role());
        assertEquals("", new SessionStore(activity).verifier());
    }

    /**
     * A customer's tab shows discounts but not Opportunities. A token the service cannot accept
     * produces a connection error that offers a retry.
     */
    @Test public void accountTabFollowsTheSessionAndRefreshOutcomes() throws Exception {
        String email = email("tab"), token = account("customer", email, "");
        MainActivity activity = launchSignedIn("customer", email);
        String screen = screen(activity);
        assertTrue(screen.contains("Personal workspace") && screen.contains("My discounts") && !screen.contains("Opportunities"));

        new SessionStore(activity).save("broken\ntoken", "customer", email);
        MainActivity broken = launch(null);
        tap(broken, "Account");
        await(broken, "Could not load your account. Check your connection.");

        new SessionStore(activity).save(token, "customer", email);
        // Once the password changes through the API, the restored token stops working; the retry
        // lands on the signed-out screen and the stored token is cleared.
        call("PUT", "/me/password", token, new JSONObject("{current_password:'secret123',new_password:'secret456',new_password_confirmation:'secret456'}"));
        tap(broken, "Try again");
        await(broken, "Your space starts here");
        assertEquals("", new SessionStore(activity).token());
    }

    /**
     * The discount field opens with the account's current value of 12. The value 101 fails the
     * same 1 to 100 check as registration.
     */
    @Test public void editProfileSendsChangesAndLocation() throws Exception {
        String email = email("edit"), token = account("business", email, "show_exact_location:true");
        MainActivity activity = launchSignedIn("business", email);
        tap(activity, "Edit profile");
        await(activity, "Keep your profile current");
        assertEquals("12", ((android.widget.EditText) find(activity.getWindow().getDecorView(), view -> view instanceof android.widget.EditText && "For example, 10".equals(((android.widget.EditText) view).getHint()))).getText().toString());
        type(activity, "For example, 10", "101");
        tap(activity, "Save changes");
        assertEquals("Enter a member discount between 1% and 100%.", message(activity));
        type(activity, "For example, 10", "25"); type(activity, "Tell people", "Family firm since 1990."); type(activity, "City", "Kingston");
        // Clearing the pin before saving sends no coordinates, and the service then reports a null
        // latitude and show_exact_location false.
        tap(activity, "Clear map pin");
        tap(activity, "Save changes");
        until(activity, () -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject me = call("GET", "/me", token, null).getJSONObject("data");
        assertEquals(25, me.getInt("member_discount_percent"));
        assertEquals("Family firm since 1990.", me.getString("bio"));
        assertEquals("Kingston", me.getString("city"));
        assertTrue(me.isNull("latitude") && !me.getBoolean("show_exact_location"));
    }

    @Test public void changePasswordAndRequestDeletion() throws Exception {
        String email = email("pass");
        account("customer", email, "");
        MainActivity activity = launchSignedIn("customer", email);
        // The deletion request is confirmed through the dialog's positive button, and back then
        // returns to the account screen.
        tap(activity, "Delete account"); tap(activity, "Request deletion"); press(activity, BUTTON_POSITIVE);
        assertTrue(message(activity).startsWith("We received your deletion request."));
        activity.onBackPressed();
        tap(activity, "Change password");
        // The mismatch is caught with a correct current password, so the new-password check runs
        // before the current one is verified. The wrong current password is reported only once the
        // new ones agree.
        type(activity, "Current password", "secret123"); type(activity, "At least 8", "newpass123"); type(activity, "Repeat new", "newpass124");
        tap(activity, "Update password");
        assertEquals("New passwords do not match.", message(activity));
        type(activity, "Current password", "nothing12"); type(activity, "Repeat new", "newpass123");
        tap(activity, "Update password");
        assertEquals("The current password is incorrect.", message(activity));
        type(activity, "Current password", "secret123");
        tap(activity, "Update password");
        assertEquals("Password changed. Sign in again with your new password.", message(activity));
        await(activity, "Your space starts here");
        // After the change the app signs out, and a login with the new password is accepted but
        // still asks for a verification code.
        assertTrue(call("POST", "/auth/login", null, new JSONObject().put("role", "customer").put("email", email).put("password", "newpass123")).getBoolean("verification_required"));
    }

    @Test public void verifyArgumentsAndDiscountBounds() throws Exception {
        MainActivity activity = launch(null);
        Method open = MainActivity.class.getDeclaredMethod("open", String.class, String.class);
        open.setAccessible(true);
        // open takes its arguments as one pipe-separated string. Role and email alone lead to the
        // sign-in screen. Adding register leads to the code screen, and a fourth part is
        // tolerated.
        open.invoke(activity, "verify", "customer|someone@test.example");
        await(activity, "Welcome back.");
        open.invoke(activity, "verify", "business|someone@test.example|register|extra");
        await(activity, "We sent a six-digit code to someone@test.example");

        Method valid = MainActivity.class.getDeclaredMethod("validMemberDiscount", String.class);
        valid.setAccessible(true);
        for (String ok : new String[] { "1", "100", "55" }) assertTrue(ok, (Boolean) valid.invoke(null, ok));
        // Only whole numbers from 1 to 100 pass. Zero, 101, the empty string, words and decimals
        // all fail.
        for (String bad : new String[] { "0", "101", "", "ten", "5.5" }) assertFalse(bad, (Boolean) valid.invoke(null, bad));
    }
}
