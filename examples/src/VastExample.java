/*
 * Drives the ad library end to end inside a Robolectric test: it fetches the advertising ID, feeds
 * a VAST file to VastAdLoader and idles the main looper until the listener reports onReceive or
 * onFail. On success it takes the intent that play() starts, builds VAMPPlayerActivity from it,
 * fires the VideoView's prepared and completion listeners by hand, reports the end card and
 * presses Close. Last it opens VideoCampaignDialog on the same media URL and fires its error
 * listener twice. The fields mediaUrl and ended carry results from the listener back to run().
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.igaworks.adpopcorn.activity.video.VideoCampaignDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResult;
import jp.obnotia.vamp.player.broadcast.AdCallback;
import jp.obnotia.vamp.player.broadcast.AdIdUtils;
import jp.obnotia.vamp.player.broadcast.VastAdLoader;

/**
 * The library used as an app would use it, with Robolectric as the host (and as the device's
 * video playback). Serve examples/ with python3 -m http.server, then run
 * mvn -q test -Dtest=VastExample -Dvast=examples/inline.xml (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class VastExample {

    private String mediaUrl;
    /**
     * Set by onReceive and onFail alike, so the wait after parse2 stops on either outcome;
     * mediaUrl stays null after a failure or a timeout.
     */
    private boolean ended;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the library's VAMP tag, to standard output
        // beside the [example] lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A one-element array because the lambda cannot assign a local variable.
        boolean[] idDone = {false};
        AdIdUtils.fetchAdvertisingId(activity);
        AdIdUtils.waitForProcessDone(() -> idDone[0] = true);
        idleUntil(() -> idDone[0], 100);
        say("advertising ID \"" + AdIdUtils.getAdvertisingId() + "\", limit ad tracking "
                + AdIdUtils.isLimitAdTrackingEnabled());

        VastAdLoader loader = new VastAdLoader(activity);
        loader.setListener(new AdCallback() {
            public void onStart(VAMPPlayerResult result) {
                say("onStart: downloading " + result.getMediaUrl());
            }

            public void onReceive(VAMPPlayerResult result) {
                say("onReceive: " + result.getMediaUrl() + ", link " + result.getClickThroughUrl());
                mediaUrl = result.getMediaUrl();
                ended = true;
            }

            public void onFail(VAMPPlayerResult result, VAMPPlayerError error) {
                say("onFail: " + error);
                ended = true;
            }

            public void onEnd(VAMPPlayerResult result) {
                say("onEnd: playback started");
            }

            public void onCompleted(VAMPPlayerResult result) {
                say("onCompleted");
            }

            public void onClose(VAMPPlayerResult result, boolean userCancel) {
                say("onClose: userCancel " + userCancel);
            }
        });
        // The -Dvast system property picks the VAST file; without it examples/inline.xml is read.
        String vast = System.getProperty("vast", "examples/inline.xml");
        say("parse2 " + vast);
        loader.parse2(new String(Files.readAllBytes(Paths.get(vast)), StandardCharsets.UTF_8));
        idleUntil(() -> ended, 400);
        if (mediaUrl == null) {
            return;
        }

        loader.play();
        // Robolectric records started activities instead of launching them, so the intent from
        // play() is taken here and the player activity is built from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        VAMPPlayerActivity player = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup().get();
        View screen = player.getWindow().getDecorView();
        ShadowVideoView video = shadowOf((VideoView) find(screen, v -> v instanceof VideoView));
        say("player plays " + video.getVideoPath());
        // The shadow VideoView does not prepare media itself; calling the listener runs the
        // player's mute, start, "play" broadcast and impression requests.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The condition never holds, so all 20 rounds run, about half a second of simulated
        // playback.
        idleUntil(() -> false, 20); // the video plays
        // The player's completion listener ignores its MediaPlayer argument, so null is passed.
        video.getOnCompletionListener().onCompletion(null);
        idleUntil(() -> false, 1);
        View webView = find(screen, v -> v instanceof WebView);
        View imageView = find(screen, v -> v instanceof ImageView);
        say(webView != null ? "end card: " + shadowOf((WebView) webView).getLastLoadedUrl()
                : "end card: " + (imageView != null ? "the cached image" : "none"));
        // showEndCard always adds a button labelled Close, so this lookup finds it once completion
        // has run.
        find(screen, v -> v instanceof Button && "Close".equals(((Button) v).getText().toString()))
                .performClick();
        idleUntil(() -> false, 1);
        loader.release();

        VideoCampaignDialog dialog = new VideoCampaignDialog(activity, mediaUrl);
        dialog.show();
        VideoView dialogVideo = (VideoView) find(dialog.getWindow().getDecorView(), v -> v instanceof VideoView);
        for (int i = 0; i < 2; i++) {
            // Invokes the listener the dialog installed, twice in a row, with MEDIA_ERROR_UNKNOWN
            // and MEDIA_ERROR_IO.
            shadowOf(dialogVideo).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    MediaPlayer.MEDIA_ERROR_IO);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        say("campaign dialog message: " + shadowOf(alert).getMessage());
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    /** Idles the main looper until the condition holds, at most rounds times 25 ms. */
    private static void idleUntil(BooleanSupplier done, int rounds) throws InterruptedException {
        // The condition is checked before each round, so one already true skips the loop and one
        // that never holds runs every round.
        for (int i = 0; i < rounds && done.getAsBoolean() == false; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A final idle runs tasks posted during the last sleep, so even zero rounds still idle the
        // looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that tests a view before its children and returns the first match, or
     * null when none matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
