/*
 * Runs VAMPPlayerActivity under Robolectric on an ad that a real VastAdLoader loads from the
 * example inline XML, served by a local TestServer. setUp waits for the load to finish and then
 * clears the callbacks, so each test's list holds only what the player reports. play() builds the
 * player from the Intent the loader started. The tests then fire the shadow video view's listeners
 * by hand and check the callback order and whether the activity finishes.
 */
package jp.obnotia.vamp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import jp.obnotia.vamp.RecordingCallback;
import jp.obnotia.vamp.TestServer;
import jp.obnotia.vamp.player.broadcast.AdConfiguration;
import jp.obnotia.vamp.player.broadcast.VastAdLoader;
import jp.obnotia.vamp.player.model.AdResponse;

@RunWith(RobolectricTestRunner.class)
public class VAMPPlayerActivityTest {

    private TestServer server;
    private Activity activity;
    private VastAdLoader loader;
    private RecordingCallback callback;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.serveExampleMedia();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        loader = new VastAdLoader(activity);
        callback = new RecordingCallback();
        loader.setListener(callback);
        // The example's addresses point at this server, so the media and end card downloads are
        // answered locally.
        loader.parse2(new String(server.example("inline.xml"), StandardCharsets.UTF_8));
        TestServer.idleUntil(callback::loaded);
        assertEquals(Arrays.asList("onStart", "onReceive"), callback.calls);
        callback.calls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Plays the loaded ad: the player is built from the intent that play() started, once the end
     * card image has been downloaded too.
     */
    private VAMPPlayerActivity play() throws InterruptedException {
        loader.play();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VAMPPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The loaded AdResponse travels inside the AdConfiguration extra, which lets the test
        // watch it for the end card path.
        AdResponse response = ((AdConfiguration) intent.getSerializableExtra(
                "jp.obnotia.vamp.player.AdConfigurationKey")).getResponse();
        TestServer.idleUntil(() -> response.getEndCardFilePath() != null);
        return Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsCachedVideoThenImageEndCardAndCloses() throws Exception {
        VAMPPlayerActivity player = play();
        ShadowVideoView video = shadowOf(player.videoView);
        // A cached file's name ends with .0.mp4, so this shows the player was given the local copy
        // and not the remote URL.
        assertTrue(new File(video.getVideoPath()).getName().endsWith(".0.mp4"));
        // The shadow never prepares by itself, so the test calls the listener as the platform
        // would.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        video.getOnCompletionListener().onCompletion(null);
        idle();
        // Completion reports onEnd and then onCompleted, in that order.
        assertEquals(Arrays.asList("onEnd", "onCompleted"), callback.calls);

        assertTrue(player.endCardView instanceof ImageView);
        player.linkButton.performClick();
        assertEquals(server.url("/landing.html"),
                shadowOf(player).getNextStartedActivity().getDataString());
        player.closeButton.performClick();
        idle();
        // Closing with the button gives userCancel false; the back press in the next test gives
        // true.
        assertEquals(Arrays.asList("onEnd", "onCompleted", "onClose:false"), callback.calls);
        assertTrue(player.isFinishing());
    }

    @Test
    public void backCancelsAndPlaybackErrorFails() throws Exception {
        play().onBackPressed();
        idle();
        assertEquals(Arrays.asList("onClose:true"), callback.calls);

        VAMPPlayerActivity player = play();
        // The same loader plays again after the cancel; a playback error yields onFail:UNSPECIFIED
        // and finishes the player.
        shadowOf(player.videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        // calls is not cleared between the two plays, so the earlier onClose:true stays first.
        assertEquals(Arrays.asList("onClose:true", "onFail:UNSPECIFIED"), callback.calls);
        assertTrue(player.isFinishing());
    }

    @Test
    public void callersEndCardUrlShowsAfterTheVideo() throws Exception {
        // With an end card URL set by the caller, the end card becomes a WebView loading that URL
        // in place of the image.
        loader.setEndCardUrl("http://127.0.0.1:1/endcard.html", true);
        VAMPPlayerActivity player = play();
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals("http://127.0.0.1:1/endcard.html",
                shadowOf((WebView) player.endCardView).getLastLoadedUrl());
    }

    @Test
    public void noCallbackArrivesAfterRelease() throws Exception {
        VAMPPlayerActivity player = play();
        // After release(), nothing that happens in the player reaches the callback, not even the
        // close.
        loader.release();
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        player.closeButton.performClick();
        idle();
        assertEquals(Arrays.asList(), callback.calls);
    }
}
