/*
 * Drives VastAdLoader through parse2 on XML text and checks its callbacks and the response it
 * builds. The load tests use example files served by a local TestServer and idle the main looper
 * until onReceive or onFail. The media and end card choice tests read the response right after
 * parse2, without idling. Together they fix which media file and end card win, how failures map to
 * errors, how a wrapper fetches its inline ad, and what play() hands to the player.
 */
package jp.obnotia.vamp.player.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.RecordingCallback;
import jp.obnotia.vamp.TestServer;

@RunWith(RobolectricTestRunner.class)
public class VastAdLoaderTest {

    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A fresh recorder for each load, so calls holds only this load's events.
     */
    private RecordingCallback load(VastAdLoader loader, String xml) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        loader.setListener(callback);
        loader.parse2(xml);
        TestServer.idleUntil(callback::loaded);
        return callback;
    }

    /** The configuration that play() hands to the player. */
    private AdConfiguration played(VastAdLoader loader) {
        loader.play();
        return (AdConfiguration) shadowOf(activity).getNextStartedActivity()
                .getSerializableExtra("jp.obnotia.vamp.player.AdConfigurationKey");
    }

    private String example(String name) throws Exception {
        return new String(server.example(name), StandardCharsets.UTF_8);
    }

    @Test
    public void inlineAdLoadsBestFitMediaIntoCacheAndIsFoundAgain() throws Exception {
        server.serveExampleMedia();
        VastAdLoader loader = new VastAdLoader(activity);
        RecordingCallback callback = load(loader, example("inline.xml"));

        assertEquals(Arrays.asList("onStart", "onReceive"), callback.calls);
        // Of the two example videos, the loader takes the 640x360 one.
        assertEquals(server.url("/video-640x360.mp4"), callback.last.getMediaUrl());
        assertEquals(server.url("/landing.html"), callback.last.getClickThroughUrl());
        assertArrayEquals(server.example("video-640x360.mp4"),
                Files.readAllBytes(Paths.get(loader.response.getMediaFilePath())));

        VastAdLoader again = new VastAdLoader(activity);
        // A second loader finds the file already cached under the same URL and namespace, so there
        // is no onStart and the path is the same. In these tests, onStart appears only when a
        // download begins.
        assertEquals(Arrays.asList("onReceive"), load(again, example("inline.xml")).calls);
        assertEquals(loader.response.getMediaFilePath(), again.response.getMediaFilePath());
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        assertEquals(Arrays.asList("onFail:NO_AD"),
                load(new VastAdLoader(activity), example("noad.xml")).calls);
        // Broken XML is reported as SERVER_ERROR, while noad.xml gives NO_AD.
        assertEquals(Arrays.asList("onFail:SERVER_ERROR"),
                load(new VastAdLoader(activity), "<VAST version=\"3.0\"><Ad>").calls);

        server.serve("/video-1920x1080.mp4", 200, new byte[]{1});
        server.serve("/video-640x360.mp4", 403, new byte[0]);
        // The 640x360 file is still chosen even though it answers 403; the loader does not switch
        // to the 1920x1080 file, which would succeed.
        assertEquals(Arrays.asList("onStart", "onFail:FILE_NOT_FOUND"),
                load(new VastAdLoader(activity), example("inline.xml")).calls);
    }

    @Test
    public void wrapperLoadsItsInlineAdWithAdvertisingIdAndHeaders() throws Exception {
        server.serveExampleMedia();
        // This header on the inline response turns sound off in the settings that play() passes
        // on, as checked below.
        server.serve("/inline.xml", 200, server.example("inline.xml"), "X-AdVideo-Soundenabled", "0");
        VastAdLoader loader = new VastAdLoader(activity);
        RecordingCallback callback = load(loader, example("wrapper.xml"));

        assertEquals(Arrays.asList("onStart", "onReceive"), callback.calls);
        assertEquals(server.url("/video-640x360.mp4"), callback.last.getMediaUrl());
        // The impression URLs of the wrapper and of its inline ad are merged, with the wrapper's
        // first.
        assertEquals("[" + server.url("/track/wrapper-impression") + ", " + server.url("/track/impression") + "]",
                loader.response.getImpressionUrls().toString());
        // The first request the server saw is the inline fetch, which carries the advertising ID
        // as adid and the limit-tracking flag as lat, 1 when limited.
        Uri request = Uri.parse(server.requests.get(0));
        assertEquals("/inline.xml", request.getPath());
        assertEquals(AdIdUtils.getAdvertisingId(), request.getQueryParameter("adid"));
        assertEquals(AdIdUtils.isLimitAdTrackingEnabled() ? "1" : "0", request.getQueryParameter("lat"));

        assertFalse(played(loader).getSettings().isSoundEnabled());
        loader.release();

        String failing = example("wrapper.xml").replace("/inline.xml", "/broken.xml");
        server.serve("/broken.xml", 500, new byte[0]);
        // When the wrapper's target answers 500, the load fails with SERVER_ERROR and no onStart.
        assertEquals(Arrays.asList("onFail:SERVER_ERROR"), load(new VastAdLoader(activity), failing).calls);
    }

    @Test
    public void nextAdDoesNotKeepThePreviousHtmlEndCard() throws Exception {
        String xml = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">http://127.0.0.1:1/c.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives>%s</InLine></Ad></VAST>";
        VastAdLoader loader = new VastAdLoader(activity);
        // The LPURL of an adg/apc extension becomes the end card URL in the configuration given to
        // the player.
        loader.parse2(String.format(xml, "<Extensions><Extension service=\"adg\" type=\"apc\">"
                + "<LPURL>http://127.0.0.1:1/first.html</LPURL></Extension></Extensions>"));
        assertEquals("http://127.0.0.1:1/first.html", played(loader).getEndCardUrl());
        loader.parse2(String.format(xml, ""));
        // Parsing the next ad on the same loader drops that URL, so it is not carried over to an
        // ad without one.
        assertEquals(null, played(loader).getEndCardUrl());
    }

    @Test
    public void staticEndCardWinsAndUnsupportedMediaIsSkipped() throws Exception {
        String xml = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"video/webm\" width=\"320\" height=\"470\">http://127.0.0.1:1/a.webm</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"1920\" height=\"1080\">http://127.0.0.1:1/b.mp4</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">http://127.0.0.1:1/c.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative><Creative><CompanionAds>"
                + "<Companion width=\"1280\" height=\"720\"><StaticResource creativeType=\"image/png\">http://127.0.0.1:1/big.png</StaticResource></Companion>"
                + "<Companion width=\"320\" height=\"480\"><StaticResource creativeType=\"image/png\">http://127.0.0.1:1/fit.png</StaticResource></Companion>"
                + "</CompanionAds></Creative></Creatives>%s</InLine></Ad></VAST>";
        VastAdLoader loader = new VastAdLoader(activity);
        loader.parse2(String.format(xml, ""));
        // The webm file is skipped, and of the two mp4 files the 640x360 one is taken.
        assertEquals("http://127.0.0.1:1/c.mp4", loader.response.getMediaUrl());
        // Of the two image companions, the 320x480 one is chosen over the 1280x720 one.
        assertEquals("http://127.0.0.1:1/fit.png", loader.response.getEndCard().getImageUrl());

        loader.parse2(String.format(xml, "<Extensions><Extension type=\"apv_extension\">"
                + "<Resource type=\"end_credit_image\">http://127.0.0.1:1/static.png</Resource>"
                + "</Extension></Extensions>"));
        // An apv_extension end_credit_image resource yields a static end card that replaces the
        // companion choice.
        assertTrue(loader.response.getEndCard().isStatic());
        assertEquals("http://127.0.0.1:1/static.png", loader.response.getEndCard().getImageUrl());
    }
}
