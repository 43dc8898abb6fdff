/*
 * Reacts to a media player error in the video campaign dialog by logging the codes, hiding
 * progress, and choosing a message from the dialog's messages by the extra code. It then either
 * reloads the video URL once, tracked by the dialog's retryCount, or shows the error.
 */
package com.igaworks.adpopcorn.activity.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import com.igaworks.adpopcorn.cores.common.Logger;

class VideoErrorListener implements MediaPlayer.OnErrorListener {
    final VideoCampaignDialog owner;

    VideoErrorListener(VideoCampaignDialog dialog) {
        owner = dialog;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String errMsg;
        Logger.log(owner.context, "APVideoCampaignDialog",
                "onError : what : " + what + ", extra : " + extra, Log.DEBUG);
        owner.dismissProgress();
        errMsg = owner.messages.genericError;

        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            errMsg = owner.messages.ioError;
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            // Malformed media gets the same generic message as any unlisted code.
            errMsg = owner.messages.genericError;
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            errMsg = owner.messages.unsupportedError;
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            errMsg = owner.messages.timeoutError;
        }
        try {
            // Retry playback once before reporting the error
            if (owner.retryCount >= 1) {
                // With retryCount at 0 the first error reloads and sets it to 1, so the next error
                // reaches this branch.
                VideoCampaignDialog.showError(owner, errMsg);
            } else {
                owner.retryCount++;
                Uri videoUri = Uri.parse(owner.videoUrl);
                owner.videoView.setVideoURI(videoUri);
            }
        } catch (Exception e) {
            // If parsing or reloading the URL throws, the error is shown instead.
            VideoCampaignDialog.showError(owner, errMsg);
        }

        // Returning true marks the error handled, so MediaPlayer does not call the completion
        // listener.
        return true;
    }
}
