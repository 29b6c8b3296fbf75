/*
 * Runs HTTP calls on a pool of three background threads and hands each outcome back on the Android
 * main thread through a callback. The JSON verbs all go through request, which targets the API
 * base under the site root, adds a bearer token from the session store when one exists, parses the
 * reply as JSON and turns any status of 400 or more into an error message. upload follows the same
 * path with a hand-built multipart body, while getPage fetches HTML from the site root itself.
 * Each path catches every exception, so callers get a fixed message rather than a throw, and the
 * connection is closed before the callback is posted.
 */
package ca.zalridex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ApiClient {
    /**
     * The object is an empty JSONObject when the body was missing or empty; error is null on
     * success; status stays 0 when no response code was read.
     */
    interface Callback { void complete(JSONObject object, String error, int status); }
    /**
     * On failure html stays the empty string and error is non-null, so callers should test error
     * rather than html.
     */
    interface TextCallback { void complete(String html, String error); }

    /** The site root, from the system property directory.site when it is set. */
    static final String SITE = System.getProperty("directory.site", "https://directory.example");
    /**
     * JSON and upload paths are appended here, so "/businesses" becomes SITE +
     * "/api/v1/businesses"; getPage uses SITE alone.
     */
    private static final String BASE = SITE + "/api/v1";
    private final SessionStore session;
    /**
     * Three worker threads, so at most three calls run at once and later ones wait in the queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Callbacks are posted through this main-looper handler so they can touch views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    ApiClient(SessionStore session) { this.session = session; }

    void get(String path, Callback callback) { request("GET", path, null, callback); }
    void post(String path, JSONObject body, Callback callback) { request("POST", path, body, callback); }
    void put(String path, JSONObject body, Callback callback) { request("PUT", path, body, callback); }
    void delete(String path, Callback callback) { request("DELETE", path, null, callback); }

    void getPage(String path, TextCallback callback) {
        pool.execute(() -> {
            String html = "";
            String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(SITE + path).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(16000);
                connection.setRequestProperty("Accept", "text/html");
                // Only 200 counts as success; any other code, such as 204 or 404, is thrown into
                // the catch below and reported with the generic page message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Page unavailable");
                html = read(connection.getInputStream());
            } catch (Exception ignored) {
                error = "Could not load the page. Check your connection.";
            } finally { if (connection != null) connection.disconnect(); }
            // The lambda posted to the UI thread needs effectively final copies of the values set
            // inside the try.
            String finalHtml = html; String finalError = error;
            ui.post(() -> callback.complete(finalHtml, finalError));
        });
    }

    void request(String method, String path, JSONObject body, Callback callback) {
        pool.execute(() -> {
            JSONObject result = new JSONObject();
            int status = 0; String error = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BASE + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(18000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Requested-With", "DirectoryAndroid");
                String token = session.token();
                // The header is sent only for a non-empty token, so an empty session makes
                // anonymous calls.
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                // GET and DELETE pass a null body, so they send neither a request body nor a
                // Content-Type.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Status is stored before the body is parsed, so a 200 whose body is not valid
                // JSON reaches the callback with status 200 and the connection error message from
                // the catch.
                status = connection.getResponseCode();
                // For error codes the body comes from the error stream, which can be null when the
                // server sent none, hence the null check.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream != null) {
                    String raw = read(stream);
                    if (!raw.isEmpty()) result = new JSONObject(raw);
                }
                // A 422 carrying {"message":"Name is required"} yields that text; a 500 with an
                // empty body yields "Request failed (500)".
                if (status >= 400) error = result.optString("message", "Request failed (" + status + ")");
            } catch (Exception ignored) {
                // Status keeps whatever was read before the failure, or 0 if no response arrived.
                error = "Could not connect. Check your connection and try again.";
            } finally { if (connection != null) connection.disconnect(); }
            JSONObject finalResult = result; String finalError = error; int finalStatus = status;
            ui.post(() -> callback.complete(finalResult, finalError, finalStatus));
        });
    }

    void upload(String path, String field, String fileName, String mime, byte[] bytes,
                JSONObject fields, Callback callback) {
        pool.execute(() -> {
            JSONObject result = new JSONObject(); int status = 0; String error = null;
            // The time-based boundary marks where each part starts and ends in the body written
            // below.
            String boundary = "Directory" + System.currentTimeMillis();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BASE + path).openConnection();
                connection.setRequestMethod("POST");
                // Longer timeouts than request, since the body includes the whole file.
                connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                String token = session.token();
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream output = connection.getOutputStream()) {
                    // Every entry in fields becomes a text part, with optString turning each value
                    // into a string.
                    Iterator<String> keys = fields.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                        output.write((fields.optString(key) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    // Quotes are stripped from the file name so it cannot end the quoted header
                    // value early.
                    output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                            + "\"; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: " + mime + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    output.write(bytes);
                    // A boundary followed by "--" closes the multipart body after the file part.
                    output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream != null) {
                    String raw = read(stream);
                    if (!raw.isEmpty()) result = new JSONObject(raw);
                }
                if (status >= 400) error = result.optString("message", "Upload failed (" + status + ")");
            } catch (Exception ignored) {
                error = "Upload failed. Check your connection and try again.";
            } finally { if (connection != null) connection.disconnect(); }
            JSONObject finalResult = result; String finalError = error; int finalStatus = status;
            ui.post(() -> callback.complete(finalResult, finalError, finalStatus));
        });
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks, decodes it as UTF-8, and closes the
     * stream through try-with-resources.
     */
    private static String read(InputStream input) throws Exception {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int count;
            while ((count = stream.read(chunk)) != -1) output.write(chunk, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
