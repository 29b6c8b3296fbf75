package ca.zalridex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives MainActivity as a person would, against stubs/DirectoryServer.java started once per test
 * JVM. Its mail lines are read from the log it writes.
 */
final class Harness {
    static final File LOG = new File("target/stand-in.log");
    /** The controller of the last launch, for pause and resume. */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private static final AtomicInteger unique = new AtomicInteger();

    private Harness() {}

    /** Starts the stand-in once per JVM and points the app's site setting at it. */
    static synchronized String site() throws Exception {
        if (System.getProperty("directory.site") == null) {
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DirectoryServer.java", "0")
                    .redirectErrorStream(true).redirectOutput(LOG).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int tries = 0; !log().contains("http://"); tries++) { if (tries > 300) fail("stand-in did not start: " + log()); Thread.sleep(100); }
            System.setProperty("directory.site", log().substring(log().indexOf("http://")).trim().split("\\s")[0]);
        }
        return System.getProperty("directory.site");
    }

    static String log() throws Exception { return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8); }

    static String email(String prefix) { return prefix + System.nanoTime() + "-" + unique.incrementAndGet() + "@test.example"; }

    /** Launches with the welcome already seen, unless it is a deep link. */
    static MainActivity launch(String link) throws Exception {
        site();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (link != null) intent.setData(Uri.parse(link));
        else org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("introduction", 0).edit().putBoolean("welcome_seen", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void until(Activity activity, BooleanSupplier condition) throws Exception {
        // Counted rather than timed: a test may run with the app's clock under Robolectric's control.
        for (int tries = 0; tries < 1000; tries++, Thread.sleep(15)) { idle(); if (condition.getAsBoolean()) return; }
        fail("Timed out. Screen: " + screen(activity) + " Dialog: " + dialog());
    }

    static void await(Activity activity, String text) throws Exception { until(activity, () -> screen(activity).contains(text)); }

    /** The texts of the visible screen, in order, one per line, without what is typed in inputs. */
    static String screen(Activity activity) { StringBuilder out = new StringBuilder(); collect(activity.getWindow().getDecorView(), out); return out.toString(); }
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof EditText)) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
    }

    static <T extends View> T find(View root, java.util.function.Predicate<View> test) {
        List<View> queue = new ArrayList<>(List.of(root));
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (test.test(view)) { @SuppressWarnings("unchecked") T found = (T) view; return found; }
            if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) queue.add(((ViewGroup) view).getChildAt(index));
        }
        return null;
    }

    /** Taps the first view labelled so (before any "  →" or "  ▾") that takes clicks itself or through an ancestor. */
    static void tap(Activity activity, String label) throws Exception {
        until(activity, () -> labelled(activity, label) != null);
        labelled(activity, label).performClick();
        idle();
    }
    static View labelled(Activity activity, String label) {
        View found = find(activity.getWindow().getDecorView(), view -> !(view instanceof EditText) && view.isShown() && clicker(view) != null
                && ((view instanceof TextView && (((TextView) view).getText().toString().equals(label) || ((TextView) view).getText().toString().startsWith(label + "  "))) || label.equals(view.getContentDescription())));
        return found == null ? null : clicker(found);
    }
    private static View clicker(View view) {
        while (!takesClicks(view) && view.getParent() instanceof View) view = (View) view.getParent();
        return takesClicks(view) ? view : null;
    }
    private static boolean takesClicks(View view) { return view.hasOnClickListeners() || view instanceof android.widget.CompoundButton; }

    static EditText type(Activity activity, String hint, String text) {
        EditText input = find(activity.getWindow().getDecorView(), view -> view instanceof EditText && view.isShown() && String.valueOf(((EditText) view).getHint()).startsWith(hint));
        if (input == null) fail("No input " + hint + " on " + screen(activity));
        input.setText(text);
        return input;
    }

    /**
     * Plays the browser for Google sign-in: opens the URL's path and query on the stand-in, as a
     * browser whose name service sends marketplace.example to this machine would, and gives the
     * callback link of its redirect.
     */
    static Uri browse(Uri url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(site() + url.getEncodedPath() + "?" + url.getEncodedQuery()).openConnection();
        page.setInstanceFollowRedirects(false);
        return Uri.parse(page.getHeaderField("Location"));
    }

    static AlertDialog dialog() { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); return dialog != null && dialog.isShowing() ? dialog : null; }
    static String message(Activity activity) throws Exception { until(activity, () -> dialog() != null); String text = String.valueOf(shadowOf(dialog()).getMessage()); dialog().dismiss(); return text; }
    static void press(Activity activity, int button) throws Exception { until(activity, () -> dialog() != null); dialog().getButton(button).performClick(); idle(); }
    static void choose(Activity activity, String item) throws Exception {
        until(activity, () -> dialog() != null);
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int index = 0; index < items.length; index++) if (items[index].toString().equals(item)) { shadowOf(dialog()).clickOnItem(index); idle(); return; }
        fail("No item " + item);
    }

    /** Waits for the next mail to this address after the count already read, and gives its last code or link. */
    static String mail(String email, int count) throws Exception {
        for (int tries = 0; tries < 750; tries++, Thread.sleep(20)) {
            List<String> lines = new ArrayList<>();
            for (String line : log().split("\n")) if (line.startsWith("MAIL to " + email + ":")) lines.add(line);
            if (lines.size() >= count) return lines.get(count - 1);
        }
        fail("No mail " + count + " to " + email);
        return null;
    }
    static int mails(String email) throws Exception { return log().split("MAIL to " + email + ":", -1).length - 1; }
    static String code(String email, int count) throws Exception { Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(mail(email, count)); code.find(); return code.group(1); }

    /** Calls the stand-in's API directly, for data a test needs that is not the job under test. */
    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(site() + "/api/v1" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) { connection.setDoOutput(true); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        try (InputStream input = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) { return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /** An account made through the stand-in's API: register, then the mailed code. Gives its token. */
    static String account(String role, String email, String extra) throws Exception {
        String fields = "role:'" + role + "',email:'" + email + "',password:'secret123',password_confirmation:'secret123',first_name:'Test',last_name:'Person',city:'Ottawa',terms_accepted:true"
                + (role.equals("business") ? ",business_name:'Biz " + email.substring(0, email.indexOf('@')) + "',service_id:1,member_discount_percent:12,latitude:45.4215,longitude:-75.6972" : "");
        JSONObject body = new JSONObject("{" + fields + (extra.isEmpty() ? "" : "," + extra) + "}");
        call("POST", "/auth/register", null, body);
        return call("POST", "/auth/register/verify", null, new JSONObject().put("role", role).put("email", email).put("code", code(email, 1))).getString("token");
    }

    static void signOut(Activity activity) throws Exception {
        tap(activity, "Sign out"); press(activity, android.content.DialogInterface.BUTTON_POSITIVE);
        await(activity, "Discover Businesses & More");
    }

    /** A project posted through the stand-in's API by the account with that token. */
    static JSONObject project(String token, String name, int category) throws Exception {
        return call("POST", "/me/projects", token, new JSONObject().put("name", name).put("price", "450").put("due_date", "Next week").put("description", "Details of " + name).put("service_id", category)).getJSONObject("data");
    }

    static MainActivity launchSignedIn(String role, String email) throws Exception {
        MainActivity activity = launch(null);
        signIn(activity, role, email);
        return activity;
    }

    /** A person signing in through the app, from a tab or the sign-in page, with an account made by account(). */
    static void signIn(Activity activity, String role, String email) throws Exception {
        if (labelled(activity, "Account") != null) { tap(activity, "Account"); tap(activity, "Sign in"); }
        if (role.equals("business")) tap(activity, "Business");
        type(activity, "you@example.com", email); type(activity, "Your password", "secret123");
        int next = mails(email) + 1;
        tap(activity, "Continue");
        await(activity, "Check your email");
        type(activity, "123456", code(email, next)); tap(activity, "Verify & continue");
        await(activity, "Hello,");
    }
}
