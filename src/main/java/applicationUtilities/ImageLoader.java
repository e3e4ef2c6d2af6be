/*
 * Loads a bitmap from a URL into an ImageView in two stages. load sets the placeholder at once on
 * the calling thread, then a new thread downloads and decodes the image, and mainHandler posts the
 * bitmap back to the main thread. If the download or decoding fails, nothing is posted and the
 * placeholder stays.
 */
package applicationUtilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a placeholder at once and replaces it with the image at url, downloaded off the main
 * thread.
 */
public class ImageLoader {

    private final Context context;
    /**
     * Bound to the main looper, so the bitmap is only set on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void load(final String url, int placeholder, final ImageView imageView) {
        // This touches the view directly, so load must be called on the main thread.
        imageView.setImageResource(placeholder);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A null bitmap, from a failed request or data that cannot be decoded, posts
                // nothing.
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on each read, so a stalled server ends the
            // worker thread with null instead of leaving it blocked.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            // decodeStream reads the whole stream before returning, and it returns null for data
            // that is not an image.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("ImageLoader", "Could not load " + url, e);
            return null;
        } finally {
            // Runs on both success and failure, after decoding has finished.
            if (conn != null) conn.disconnect();
        }
    }
}
