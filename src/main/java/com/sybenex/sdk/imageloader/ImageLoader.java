package com.sybenex.sdk.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image off the main thread and sets it on an ImageView on the main thread.
 */
public class ImageLoader {

    /**
     * Bound to the main looper, so the view is only touched on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    /**
     * A url that gives no image leaves the view as it was. A recycled list row that was handed
     * another url in the meantime keeps that one.
     */
    public void DisplayImage(final String url, final ImageView imageView) {
        // The tag is set before the fetch starts. A later DisplayImage call on the same view
        // overwrites it, and the check below then drops this result.
        imageView.setTag(url);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Any failure gives null: a malformed url, an I/O error, or data BitmapFactory cannot decode.
     */
    private Bitmap getBitmap(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // In a finally block, so the stream is closed even when decoding throws.
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
