/*
 * Plays a video from the "VIDEO_URL" intent extra in a VideoView with media controls, and marks
 * the window secure. onCreate binds the view, initVideo reads the extra, builds a cancelable
 * loading dialog and hands the URI to the view, and setupListeners registers the prepare and error
 * callbacks. Once prepared, the player seeks to savedPosition, starts only when that position is
 * zero, and dismisses the dialog; an error shows a toast and closes the screen. The position is
 * saved when the activity saves its state and read back on restore, which runs after onCreate and
 * sets savedPosition for the prepare callback.
 */
package com.raldenex.randomchatvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.raldenex.randomchatvideo.utils.AppLog;

public class ViewVideoActivity extends Activity {

    private VideoView videoView;
    private String videoUrl;
    private MediaController mediaController;
    private ProgressDialog loadingDialog;
    /**
     * Playback position in milliseconds; it stays 0 unless it was restored from saved state.
     */
    private int savedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_view_video);

        bindViews();
        initVideo();
        setupListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The position is stored under "Position" so onRestoreInstanceState can read it back after
        // recreation.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the prepare callback registered there sees the restored
        // value.
        savedPosition = savedInstanceState.getInt("Position");
        videoView.seekTo(savedPosition);
    }

    private void setupListeners() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                AppLog.logDebug("video onPrepared duration: " + mediaPlayer.getDuration());
                // A timeout of 0 keeps the controller on screen until it is hidden explicitly.
                mediaController.show(0);

                videoView.seekTo(savedPosition);
                // A non-zero position means the state was restored. For example, after a rotation
                // at 42000 ms the video seeks there and stays paused instead of starting.
                if(savedPosition == 0) {
                    videoView.start();
                } else{
                    videoView.pause();
                }

                hideLoading();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                AppLog.logDebug("video onError " + what);
                hideLoading();
                Toast.makeText(ViewVideoActivity.this, "Can't play this video!", Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so VideoView does not also call its
                // completion listener.
                return true;
            }
        });

    }

    private void initVideo() {
        videoUrl = getIntent().getStringExtra("VIDEO_URL");
        mediaController = new MediaController(this);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog, and the cancel listener then closes the activity; a touch
        // outside does not.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });


        // Without a URL the activity closes before the dialog is shown or any video is set.
        if (videoUrl == null) {
            finish();
        } else {
            showLoading("Loading...");
            try {
                videoView.setMediaController(mediaController);
                videoView.setVideoURI(Uri.parse(videoUrl));
                videoView.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }

        }
    }

    private void bindViews() {
        videoView = (VideoView) findViewById(R.id.vv_video);
    }

    public void showLoading(String message) {
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        // The guard covers calls made before initVideo has created the dialog.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }
}
