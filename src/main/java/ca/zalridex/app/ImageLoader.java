package ca.zalridex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches and decodes images off the main thread, then sets them on the main thread. The view
 * remembers the URL it last asked for, so a late image never replaces a newer one. A failure
 * leaves the view as it is.
 */
final class ImageLoader {
    private static final ExecutorService pool = Executors.newFixedThreadPool(2);
    private static final Handler ui = new Handler(Looper.getMainLooper());

    private ImageLoader() {}

    static void load(ImageView view, String url) {
        view.setTag(url);
        pool.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(12000); connection.setReadTimeout(16000);
                Bitmap bitmap;
                try (InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
                if (bitmap != null) ui.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
        });
    }
}
