/*
 * Shows one video in a black full-size layout with a progress spinner centered above it; onCreate
 * builds the views when the dialog is first shown, hides the spinner and starts playback once the
 * VideoView reports prepared, and hands player errors to a VideoErrorListener given this dialog.
 * showError raises an AlertDialog whose OK button also dismisses this dialog.
 */
package com.igaworks.adpopcorn.activity.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * Plays the video of a campaign; a progress indicator shows until the video is prepared, and a
 * player error goes to VideoErrorListener.
 */
public class VideoCampaignDialog extends Dialog {

    /* Texts shown for each kind of player error */
    static final class Messages {
        final String genericError = "The video could not be played.";
        final String ioError = "The video could not be loaded. Please check your network connection.";
        final String unsupportedError = "This video format is not supported on your device.";
        final String timeoutError = "Loading the video timed out. Please try again later.";
    }

    /**
     * Kept because showError is static and builds its AlertDialog on the dialog's context.
     */
    final Context context;
    final String videoUrl;
    final Messages messages = new Messages();
    /**
     * Null until onCreate runs on the first show().
     */
    VideoView videoView;
    int retryCount = 0;
    /**
     * Also set in onCreate, so dismissProgress must not be called before the dialog has been
     * shown.
     */
    private ProgressBar progress;

    public VideoCampaignDialog(Context context, String videoUrl) {
        super(context);
        this.context = context;
        this.videoUrl = videoUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        progress = new ProgressBar(context);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Added after the VideoView so the FrameLayout draws the spinner on top of it.
        layout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner before starting so it does not cover the playing video.
                dismissProgress();
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new VideoErrorListener(this));
        // Preparing starts from this URI and ends in the prepared listener above.
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    void dismissProgress() {
        progress.setVisibility(View.GONE);
    }

    static void showError(final VideoCampaignDialog dialog, String message) {
        new AlertDialog.Builder(dialog.context)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert, int which) {
                        // The AlertDialog closes itself on its button; this also dismisses the
                        // video dialog behind it.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
