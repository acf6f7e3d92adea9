/*
 * ImageView whose setImage downloads a bitmap on a shared pool of four threads and shows it on the
 * main thread. mUrl records the latest request, so an answer that arrives after the view was
 * rebound to another URL is dropped. A failed load clears mUrl so the same URL can be tried again.
 */
package com.selsaro.ling2dworld.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads its picture from a URL off the main thread.
 */
public class MyImageView extends ImageView {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	// a few loader threads shared by all images
	private static final ExecutorService sLoader = Executors.newFixedThreadPool(4);
	/**
	 * The last URL asked for, set and read on the main thread. Grid cells are reused, so an older
	 * answer must not replace it.
	 */
	private String mUrl;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null or empty URL leaves the view as it is, and so does the URL already shown or loading
	 * (adapters rebind their rows often). Failures are only printed.
	 */
	public void setImage(final String url) {
		if (url == null || "".equals(url) || url.equals(mUrl)) {
			return;
		}
		// The previous picture stays on screen until the new one arrives.
		mUrl = url;
		sLoader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// only the latest URL asked for is shown; a failed one may be asked again
						if (url.equals(mUrl) && bitmap != null) {
							setImageBitmap(bitmap);
						} else if (url.equals(mUrl)) {
							mUrl = null;
						}
					}
				});
			}
		});
	}

	/**
	 * Returns null on any failure or when BitmapFactory cannot decode the bytes; the image is
	 * decoded at full size without options.
	 */
	private static Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The 10-second timeouts on connecting and on each read keep a stalled server from
			// holding a pool thread indefinitely.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
