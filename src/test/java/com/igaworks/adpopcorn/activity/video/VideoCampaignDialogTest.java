/*
 * Checks VideoCampaignDialog's error handling under Robolectric: the first playback error is
 * absorbed by loading the same URL again, and the second shows an alert whose message depends on
 * the error extra. Errors are raised by calling the shadow video view's listener directly, so
 * nothing is ever fetched from the URL.
 */
package com.igaworks.adpopcorn.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoCampaignDialogTest {

    private static final String URL = "http://127.0.0.1:1/campaign.mp4";

    /** Fails the dialog's video twice with the given platform code; returns the alert shown. */
    private static AlertDialog failTwice(VideoCampaignDialog dialog, int extra) {
        ShadowVideoView video = shadowOf(dialog.videoView);
        // The first error must report itself handled, show no alert, count one retry and set the
        // same URL again.
        assertTrue(video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, dialog.retryCount);
        assertEquals(URL, video.getVideoURIString());
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void secondErrorShowsItsMessageAndOkDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCampaignDialog dialog = new VideoCampaignDialog(activity, URL);
        dialog.show();
        AlertDialog alert = failTwice(dialog, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(dialog.messages.ioError, shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Clears the alert recorded for the first dialog; without this, the second dialog's
        // assertNull on its first error would see the old alert.
        ShadowAlertDialog.reset();
        VideoCampaignDialog other = new VideoCampaignDialog(activity, URL);
        other.show();
        // An extra that is no known media error code falls back to the generic message.
        assertEquals(other.messages.genericError, shadowOf(failTwice(other, -12345)).getMessage());
    }
}
