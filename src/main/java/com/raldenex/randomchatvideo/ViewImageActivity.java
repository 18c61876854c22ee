/*
 * Shows one image full screen in a zoomable view, taken from the "IMAGE_URL" intent extra.
 * onCreate inflates the layout, binds the zoom view and the ring progress indicator, and then
 * starts the load. The image loader reports back through listener callbacks: it shows the ring
 * when loading starts, fills it with percent progress, hides it and sets the zoom when the image
 * arrives, and shows a toast on failure. With no extra, nothing is loaded and the screen stays
 * empty.
 */
package com.raldenex.randomchatvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.raldenex.randomchatvideo.libs.TouchImageView;
import com.raldenex.randomchatvideo.utils.AppLog;

public class ViewImageActivity extends Activity {
    private final String tag = "XChat";
    private TouchImageView imageView;
    private String imageUrl;

    private DonutProgress donutProgress;
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_image);

        // The views must be bound first, because loadImage and its callbacks use both fields right
        // away.
        bindViews();
        loadImage();
    }

    private void loadImage() {
        imageUrl = getIntent().getStringExtra("IMAGE_URL");
        // A maximum of 100 matches the percent value computed in onProgressUpdate.
        donutProgress.setMax(100);
        if (imageUrl != null) {
            // local paths need a file scheme for the image loader
            if (!imageUrl.startsWith("http")) {
                imageUrl = "file:///" + imageUrl;
            }

            // Both caches are on, EXIF orientation is honoured, and RGB_565 uses 2 bytes per pixel
            // instead of 4.
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            ImageLoader.getInstance().displayImage(imageUrl, imageView, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    donutProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Toast.makeText(ViewImageActivity.this, "This image has expired or has been removed!",
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    donutProgress.setVisibility(View.GONE);
                    imageView.setZoom(1.0f);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            }, new ImageLoadingProgressListener() {

                @Override
                public void onProgressUpdate(String s, View view, int current, int total) {
                    // Multiplying before dividing keeps precision in integer math. For example,
                    // 512 of 2048 bytes gives 51200 / 2048 = 25, while 512 / 2048 alone would give
                    // 0.
                    donutProgress.setProgress(100 * current / total);
                    AppLog.logDebug("onProgressUpdate " + current + "/" + total);
                }
            });
        }
    }

    private void bindViews() {
        imageView = (TouchImageView) findViewById(R.id.tv_image);
        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
    }
}
