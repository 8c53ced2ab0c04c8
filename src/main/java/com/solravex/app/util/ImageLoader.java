/*
 * Downloads images on a pool of three background threads and posts them to the main thread. The
 * view's tag holds the last URL asked for, so a view reused for another URL before a download
 * finishes ignores the older bitmap.
 */
package com.solravex.app.util;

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

/** 后台线程下载图片，回主线程显示；列表复用的 ImageView 以 tag 记住最后要显示的地址 */
public class ImageLoader {
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void load(ImageView view, String url) {
        // Set before any early return, so a view given no URL also drops any pending image.
        view.setTag(url);
        // Clears the old image at once, so a reused view shows nothing rather than stale content.
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        IO.execute(() -> {
            Bitmap bmp = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                try (InputStream is = conn.getInputStream()) {
                    // decodeStream gives null for data that is not an image, and null results are
                    // never shown.
                    bmp = BitmapFactory.decodeStream(is);
                }
            } catch (Exception ignore) {
                // 加载失败时保持空白
            }
            Bitmap result = bmp;
            MAIN.post(() -> {
                // Runs on the main thread, as view updates must. The tag check drops results for a
                // URL the view no longer wants.
                if (result != null && url.equals(view.getTag())) view.setImageBitmap(result);
            });
        });
    }
}
