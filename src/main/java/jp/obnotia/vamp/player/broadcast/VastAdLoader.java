/*
 * Loads a VAST video ad, gets its files ready and launches the player for it. parse2 resets the
 * response and settings and hands the XML to handleResponse. A wrapper document adds its tracking
 * data and fetches the next document through UrlRequest, and its DiskCache callback posts the text
 * back into handleResponse. An inline document goes to parseInline, which picks the media file and
 * end card that best fit the screen and posts ResultNotifier. onCacheChecked then either reports a
 * cached file or starts downloads, whose results MediaDownloadListener reports. play registers a
 * receiver under this loader's broadcast id and starts VAMPPlayerActivity, whose events
 * PlayerListener passes on.
 */
package jp.obnotia.vamp.player.broadcast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.obnotia.vamp.VampLog;
import jp.obnotia.vamp.log.ErrorLog;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.AdResponse;
import jp.obnotia.vamp.player.model.DownloadTask;
import jp.obnotia.vamp.player.model.MediaFile;
import jp.obnotia.vamp.player.model.VastCompanion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 動画広告管理
 */
public final class VastAdLoader {

    /**
     * Matched with contains, which is exact and case-sensitive, so a MediaFile typed "video/MP4",
     * or one carrying parameters, is skipped by pickMediaFile.
     */
    private static final List<String> supportedMimeTypes = Arrays.asList(
            "video/mp4", "video/3gpp" // must be lower case
    );

    /**
     * Random positive id, fixed for this loader; play gives the same value to the
     * AdBroadcastReceiver and to the player intent.
     */
    private long broadcastId;
    /**
     * Replaced by parse2, changed by the sound header, passed to the player in play and cleared by
     * release.
     */
    private AdSettings settings;

    /* 動画広告のレスポンス */
    AdResponse response;

    /* リスナ通知用 */
    Activity activity;
    /**
     * May be null at any time, so each use checks it first; release clears it.
     */
    AdCallback listener;
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so posted
     * notifications run there. That thread must have a Looper, or construction throws.
     */
    Handler handler = new Handler();

    /**
     * Both values are in dp and are set once by the constructor; computeScore divides by them.
     */
    private double aspectRatio; // 端末のアスペクト比
    private int screenArea; // 端末の面積
    private String endCardUrl = null; // エンドカードHTML

    // 実行中のリクエスト
    private UrlRequest request;
    /**
     * Receiver for the current playback. Only one is kept, because play and release both call
     * stopPlayer first.
     */
    private AdBroadcastReceiver player;
    /**
     * One instance serves every playback of this loader.
     */
    private AdBroadcastReceiver.Listener playerListener = new PlayerListener(this);

    /**
     * コンストラクタ
     *
     * @param activity 動画広告とSDKを貼り付けるアプリのActivityをセットする
     */
    public VastAdLoader(Activity activity) {
        this.activity = activity;
        this.broadcastId = newBroadcastId();

        // 端末の画面サイズを取得する
        Point size = getDisplaySize(activity);
        // Example: a 1080x1920 px screen at density 3.0 gives x = 640 and y = 360 dp, so
        // aspectRatio is about 1.778 and screenArea is 230400. Using the long side as x keeps the
        // ratio at 1 or more in either orientation.
        int w = size.x;
        int h = size.y;
        int x = Math.max(w, h);
        int y = Math.min(w, h);

        float dp = activity.getResources().getDisplayMetrics().density;
        // Math.ceil rounds a fractional dp size up; for example, 1080 px at density 2.625 is
        // 411.4, which becomes 412.
        x = (int) Math.ceil(x / dp); // DP
        y = (int) Math.ceil(y / dp); // DP
        this.aspectRatio = (double) x / (double) y;
        this.screenArea = x * y;
    }

    /**
     * パースしたVASTの中身を見て画面サイズから最適な動画ファイルを取得する
     */
    private MediaFile pickMediaFile(List<MediaFile> list) {

        // Keeps the supported file with the lowest computeScore. On a tie the earlier file stays,
        // because only a strictly lower score replaces it.
        MediaFile ret = null;
        double minScore = Double.POSITIVE_INFINITY;

        for (MediaFile o : list) {

            String mimeType = o.getType();
            String url = o.getUrl().toString();

            if (!supportedMimeTypes.contains(mimeType) || url == null) {
                continue;
            }

            int width = o.getWidth();
            int height = o.getHeight();

            // Zero or negative sizes are left out before computeScore, which throws on a height of
            // 0.
            if (width <= 0 || height <= 0) {
                continue;
            }

            double score = this.computeScore(width, height);

            if (score < minScore) {
                ret = o;
                minScore = score;
            }
        }

        // When nothing qualifies, the first media file of this.response is used whatever its type
        // or size; parseInline passes that same list. With no media files at all the result is
        // null.
        if (ret == null && response != null && response.getMediaFiles() != null && !response.getMediaFiles().isEmpty()) {
            ret = response.getMediaFiles().get(0);
        }

        return ret;
    }

    /**
     * キャッシュを確認し、必要なら動画とエンドカードをダウンロードする
     */
    static void onCacheChecked(final VastAdLoader parent, final AdResponse response) {

        // Captured once, so every notification from this call goes to the listener that was set
        // when it started, even if setListener runs later.
        final AdCallback listener = parent.listener;

        // キャッシュの初期化
        boolean initialized = DiskCache.initCache(parent.activity);
        // initCache is called here, so cache lookups made before the first call find no cache.
        if (initialized == false) {
            // Unlike the posted notices below, this failure is reported directly on the current
            // thread, which is the handler's thread when reached through ResultNotifier.
            if (listener != null) {
                listener.onFail(VAMPPlayerResultHelper.newResult(response),
                        VAMPPlayerError.CACHE_SERVICE_ERROR);
            }
            return;
        }

        /*
         * エンドカードをダウンロード
         */
        if (loadCachedEndCard(response) == false) {
            // The end-card download runs separately from the media download. Its result never
            // blocks or fails the ad; EndCardDownloadListener only records the cached path.
            VastCompanion companion = response.getEndCard();
            if (companion != null) {
                String imageUrl = companion.getImageUrl();
                if (imageUrl != null && imageUrl.length() > 0) {
                    DownloadTask task = new DownloadTask(response.getCacheNamespace(),
                            new EndCardDownloadListener(parent, response));
                    try {
                        VampLog.debug("download of endcard started...");
                        TaskExecutor.execute(task, new String[]{imageUrl});
                    } catch (Exception err) {
                        // A failure to start the end-card task is only logged, and the media step
                        // below still runs.
                        ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
                    }
                }
            }
        }

        /*
         * 動画本体をダウンロード
         */
        // キャッシュがある場合
        if (loadCachedMedia(response)) {
            // When the media is already cached, no onStart is sent; the listener only gets
            // onReceive.
            parent.handler.post(new ReceiveNotifier(parent));
            return;
        }
        // キャッシュがない場合はダウンロードを開始

        final DownloadTask task = new DownloadTask(response.getCacheNamespace(),
                new MediaDownloadListener(parent, response));
        try {
            String contentUrl = response.getMediaUrl();
            // onStart is posted before the task starts. A task that then fails to start produces
            // onStart followed by onFail with NETWORK_ERROR.
            parent.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart(VAMPPlayerResultHelper.newResult(response));
                    }
                }
            });

            VampLog.debug("download of media started...");
            TaskExecutor.execute(task, new String[]{contentUrl});
        } catch (Exception err) {
            ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
            parent.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFail(VAMPPlayerResultHelper.newResult(response),
                                VAMPPlayerError.NETWORK_ERROR);
                    }
                }
            });
        }
    }

    /**
     * Each hop gets a fresh DiskCache callback bound to this loader and is stored in request, so
     * the next handleResponse can cancel it. A URL that buildRequestUrl rejects is logged, and the
     * chain stops there.
     */
    private void requestVast(URL url) {
        try {
            url = VampLog.buildRequestUrl(this.activity, url);
            this.request = new UrlRequest(url, new DiskCache(this));
            TaskExecutor.execute(this.request, new String[]{""});
        } catch (MalformedURLException err) {
            VampLog.error(err.getMessage());
        }
    }

    /**
     * Handles one VAST document. A wrapper adds what it carries to the response and settings that
     * parse2 started, and then fetches the next document, so its impressions, errors and tracking
     * are kept together with the inline ad's.
     */
    void handleResponse(Map header, String response) {

        // 既存のリクエストが残っていたらキャンセル
        if (this.request != null) {
            // Cancels any fetch still referenced before parsing, so no more than one wrapper
            // request stays active for this loader.
            this.request.cancel(true);
        }

        /* 最初に VASTAdTagURI を見るがなければ VAST() */
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The features are set in order inside one try. If the parser rejects one, the later
            // ones are not set, but parsing still goes on.
            try {
                // 外部エンティティを読み込まない
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The text is already decoded, so it is read as characters and an encoding named in
            // the XML declaration is not applied again.
            Document document = builder.parse(
                    new InputSource(new StringReader(response)));

            // レスポンスヘッダに対する処理
            if (header != null) {
                /*
                 * サウンドの設定
                 */
                if (header.containsKey("X-AdVideo-Soundenabled")) {
                    // Only documents fetched over HTTP carry headers; parse2 passes null, so the
                    // first document skips this block. Each header maps to a list, and only its
                    // first value is read. Example: "1" turns sound on, while "0", "true" or any
                    // other value turns it off. A missing list or a bad cast is logged, and the
                    // other headers are still read.
                    try {
                        String v = (String) (((List) (header.get("X-AdVideo-Soundenabled"))).get(0));
                        this.settings.setSoundEnabled(v.equals("1"));
                    } catch (Exception err) {
                        ErrorLog.warn(VAMPPlayerError.SERVER_ERROR.toString(), err);
                    }
                }

                /*
                 * スキップの設定
                 */
                if (header.containsKey("X-AdVideo-Skipoffset")) {
                    try {
                        String v = (String) (((List) (header.get("X-AdVideo-Skipoffset"))).get(0));
                        int n = Integer.valueOf(v);
                    } catch (Exception err) {
                        ErrorLog.warn(VAMPPlayerError.SERVER_ERROR.toString(), err);
                    }
                }

                /*
                 * 広告エラーURLの設定
                 */
                if (header.containsKey("X-Errorurl")) {
                    try {
                        String v = (String) (((List) (header.get("X-Errorurl"))).get(0));
                        @SuppressWarnings("unused")
                        URL url = new URL(v);
                    } catch (Exception err) {
                        ErrorLog.warn(VAMPPlayerError.SERVER_ERROR.toString(), err);
                    }
                }

                /*
                 * リフレッシュ時間の設定
                 */
                if (header.containsKey("X-Refreshtime")) {
                    try {
                        String v = (String) (((List) (header.get("X-Refreshtime"))).get(0));
                        int n = Integer.valueOf(v);
                    } catch (Exception err) {
                        ErrorLog.warn(VAMPPlayerError.SERVER_ERROR.toString(), err);
                    }
                }
            }

            // getElementsByTagName searches the whole document at any depth, so a VASTAdTagURI
            // anywhere makes the document a wrapper.
            NodeList adTagUris = document.getElementsByTagName("VASTAdTagURI");

            // ラッパー広告
            if (adTagUris.getLength() > 0) {
                // Wrapper data goes into the same response before the next fetch, so the inline
                // document's entries are added after it.
                collectImpressions(document);
                collectErrors(document);
                collectTracking(document);
                parseExtensions(document);

                // VASTAdTagURIs
                Node ref = adTagUris.item(0);
                URL url = new URL(ref.getTextContent().trim());
                this.requestVast(url);
                return;
            }

            // Inline
            parseInline(document);

        } catch (Exception err) {
            // Any parse or URL failure in this method is reported as SERVER_ERROR directly on the
            // current thread.
            VampLog.error(err.getMessage());
            if (this.listener != null) {
                this.listener.onFail(VAMPPlayerResultHelper.newResult(this.response),
                        VAMPPlayerError.SERVER_ERROR);
            }
        }
    }

    /* インライン広告のパース */
    private void parseInline(Document document) {

        if (document == null) {
            return;
        }
        try {
            // Only the first VAST, Ad, InLine, Creative and Linear elements are read. A missing Ad
            // is reported as NO_AD. A missing VAST, InLine, Creative or Linear causes a
            // NullPointerException, which the catch below reports as SERVER_ERROR.
            Element vast = (Element) document.getElementsByTagName("VAST").item(0);
            String versionString = vast.getAttribute("version");
            Element ad = (Element) vast.getElementsByTagName("Ad").item(0);

            if (ad == null) {
                VampLog.debug(VAMPPlayerError.NO_AD.toString());
                if (this.listener != null) {
                    this.listener.onFail(VAMPPlayerResultHelper.newResult(this.response),
                            VAMPPlayerError.NO_AD);
                }
                return;
            }

            @SuppressWarnings("unused")
            String id = ad.getAttribute("id");
            Element inLine = (Element) ad.getElementsByTagName("InLine").item(0);

            Element adSystem = (Element) inLine.getElementsByTagName("AdSystem").item(0);

            if (adSystem != null) {
                @SuppressWarnings("unused")
                String adSystemText = adSystem.getTextContent().trim();
            }

            Element adTitle = (Element) inLine.getElementsByTagName("AdTitle").item(0);
            if (adTitle != null) {
                @SuppressWarnings("unused")
                String adTitleText = adTitle.getTextContent().trim();
            }

            Element description = (Element) inLine.getElementsByTagName("Description").item(0);
            if (description != null) {
                @SuppressWarnings("unused")
                String descriptionText = description.getTextContent().trim();
            }

            Element advertiser = (Element) inLine.getElementsByTagName("Advertiser").item(0);
            if (advertiser != null) {
                @SuppressWarnings("unused")
                String advertiserText = advertiser.getTextContent().trim();
            }

            Element creative = (Element) inLine.getElementsByTagName("Creative").item(0);
            @SuppressWarnings("unused")
            String creativeID = creative.getAttribute("id");

            Element linear = (Element) creative.getElementsByTagName("Linear").item(0);
            @SuppressWarnings("unused")
            String skipoffset = linear.getAttribute("skipoffset");

            Element duration = (Element) linear.getElementsByTagName("Duration").item(0);
            if (duration != null) {
                @SuppressWarnings("unused")
                String durationText = duration.getTextContent().trim();
            }

            Element clickThroughElement = (Element) linear.getElementsByTagName("ClickThrough").item(0);
            if (clickThroughElement != null) {
                // selectEndCard may later replace this with an image end card's click-through URL.
                this.response.setClickThroughUrl(clickThroughElement.getTextContent().trim());
            }

            NodeList mediaFiles = linear.getElementsByTagName("MediaFile");
            // getAttribute returns an empty string for a missing attribute, so an absent bitrate,
            // width or height throws NumberFormatException here. The error is logged and that
            // field is not set.
            for (int i = 0; i < mediaFiles.getLength(); i++) {
                Element mediaFile = (Element) mediaFiles.item(i);
                if (mediaFile != null) {
                    MediaFile file = new MediaFile();
                    @SuppressWarnings("unused")
                    String delivery = mediaFile.getAttribute("delivery");
                    String type = mediaFile.getAttribute("type");
                    file.setType(type);

                    try {
                        int bitrate = Integer.parseInt(mediaFile.getAttribute("bitrate"));
                        file.setBitrate(bitrate);
                    } catch (NumberFormatException err) {
                        VampLog.warn(err.getMessage());
                    }

                    try {
                        int width = Integer.valueOf(mediaFile.getAttribute("width"));
                        file.setWidth(width);
                    } catch (NumberFormatException err) {
                        VampLog.warn(err.getMessage());
                    }

                    try {
                        int height = Integer.valueOf(mediaFile.getAttribute("height"));
                        file.setHeight(height);
                    } catch (NumberFormatException err) {
                        VampLog.warn(err.getMessage());
                    }

                    // Unlike the size attributes, a malformed media URL is not caught here; it
                    // stops the whole parse and is reported as SERVER_ERROR.
                    URL url = new URL(mediaFile.getTextContent().trim());
                    file.setUrl(url);
                    this.response.getMediaFiles().add(file);
                }
            }

            NodeList companionAdsList = inLine.getElementsByTagName("CompanionAds");
            if (companionAdsList != null) {
                // Only the first CompanionAds element is read, and a companion is kept only when
                // hasResource reports a resource.
                Element companionAds = (Element) companionAdsList.item(0);
                if (companionAds != null) {
                    NodeList companions = companionAds.getElementsByTagName("Companion");
                    for (int i = 0; i < companions.getLength(); i++) {
                        Element companion = (Element) companions.item(i);
                        if (companion != null) {
                            VastCompanion comp = new VastCompanion();
                            comp.parse(companion);
                            if (comp.hasResource() == true) {
                                this.response.getCompanions().add(comp);
                            }
                        }
                    }
                }
            }

            // These read this document only. A wrapper's entries were added earlier, so the
            // response holds the whole chain.
            collectImpressions(document); // collect response.getImpressionUrls()
            collectErrors(document); // collect response.getErrorUrls()
            collectTracking(document); // collect response.getTrackingEvents(), response.getProgressEvents()
            // parseExtensions may add a static image or HTML companion, so it must run before
            // selectEndCard for those to be candidates.
            parseExtensions(document);

            VampLog.debug("" + this + ": Ad request is running...");

            selectEndCard(response);
            // With no media files pickMediaFile returns null, and the resulting
            // NullPointerException is reported as SERVER_ERROR.
            MediaFile mediaFile = pickMediaFile(this.response.getMediaFiles());
            URL url = mediaFile.getUrl();
            String contentUrl = url.toString();
            this.response.setMediaUrl(contentUrl);

            // キャッシュの存在チェック
            loadCachedMedia(response);
            // The lookup above records the media file path early when the file is already cached.
            // onCacheChecked repeats it after opening the cache, which matters when the cache was
            // not yet open here. The work then continues on the handler's thread.
            this.handler.post(new ResultNotifier(this));

        } catch (Exception err) {
            ErrorLog.error(VAMPPlayerError.SERVER_ERROR.toString(), err);
            if (this.listener != null) {
                this.listener.onFail(VAMPPlayerResultHelper.newResult(this.response),
                        VAMPPlayerError.SERVER_ERROR);
            }
        }
    }

    /*
     * キャッシュ入出力
     */
    static boolean loadCachedEndCard(AdResponse response) {
        // Only an image end card can be cached; an HTML end card, or no end card, returns false.
        // Called before the end-card download and again by EndCardDownloadListener once the
        // download finishes.
        boolean cached = false;
        VastCompanion comp = response.getEndCard();
        if (comp != null) {
            String imageUrl = comp.getImageUrl();
            if (imageUrl != null && imageUrl.length() > 0) {
                if (DiskCache.contains(imageUrl, response.getCacheNamespace()) == true) {
                    String path = DiskCache.getFilePath(imageUrl, response.getCacheNamespace());
                    response.setEndCardFilePath(path);
                    cached = true;
                }
            }
        }
        return cached;
    }


    /**
     * Unlike collectErrors, a malformed or empty Impression URL is not caught here; it propagates
     * and fails the whole document with SERVER_ERROR.
     */
    private void collectImpressions(Document d) throws MalformedURLException {
        NodeList impressions = d.getElementsByTagName("Impression");
        for (int i = 0; i < impressions.getLength(); i++) {
            Node impression = impressions.item(i);
            URL url = new URL(impression.getTextContent().trim());
            this.response.getImpressionUrls().add(url);
        }
    }

    /**
     * Sets the media file path only on a hit. A miss leaves any earlier path untouched and returns
     * false.
     */
    static boolean loadCachedMedia(AdResponse response) {
        String contentUrl = response.getMediaUrl();
        if (DiskCache.contains(contentUrl, response.getCacheNamespace()) == true) {
            String path = DiskCache.getFilePath(contentUrl, response.getCacheNamespace());
            response.setMediaFilePath(path);
            return true;
        }
        return false;
    }

    private static long newBroadcastId() {
        long id;
        Random rnd = new Random();
        // Draws again until the value is strictly positive. Zero and negative draws, about half of
        // them, are discarded, so the loop takes two draws on average.
        while (true) {
            id = rnd.nextLong();
            if (id > 0) {
                break;
            }
        }
        return id;
    }

    private void selectEndCard(AdResponse response) {

        VastCompanion ret = null;
        double minScore = Double.POSITIVE_INFINITY;

        // The first static companion wins outright, even over a better-sized one later in the
        // list. Otherwise, sized companions are scored like media files and the lowest score wins.
        for (VastCompanion comp : response.getCompanions()) {

            // 静的エンドカード
            if (comp.isStatic() == true) {
                ret = comp;
                break;
            }

            int width = comp.getWidth();
            int height = comp.getHeight();

            if (width <= 0 || height <= 0) {
                continue;
            }

            double score = this.computeScore(width, height);

            if (score < minScore) {
                ret = comp;
                minScore = score;
            }
        }

        // Falls back to the first companion in the list, even one without a size. With no
        // companions the end card is set to null.
        if (ret == null && this.response != null && this.response.getCompanions() != null && this.response.getCompanions().isEmpty() == false) {
            ret = this.response.getCompanions().get(0);
        }

        // An HTML end card is passed to setEndCardUrl. An image end card with its own
        // click-through URL replaces the ad's click-through URL. Other companions change nothing
        // here.
        if (ret != null) {
            String url = ret.getClickThroughUrl();
            String html = ret.getHtml();
            String imageUrl = ret.getImageUrl();
            // An HTML end card is passed to setEndCardUrl without overwrite, so an end card URL
            // set since parse2 started this ad is kept.
            if (html != null && html.length() > 0) {
                // HTMLエンドカードの場合
                this.setEndCardUrl(html, false);
            } else if (imageUrl != null && imageUrl.length() > 0 && url != null && url.length() > 0) {
                this.response.setClickThroughUrl(url);
            }
        }

        response.setEndCard(ret);
    }

    private double computeScore(int width, int height) {

        // Throws when a divisor would be zero; inside parseInline this ends as SERVER_ERROR.
        if (this.screenArea == 0 || this.aspectRatio == 0 || height == 0) {
            throw new ArithmeticException();
        }

        // Lower is better. On a 640x360 dp screen, a 640x360 file scores 0. A 480x360 file scores
        // about 8.6 for aspect plus 11.3 for size, about 20 in all. A 1280x720 file scores 0 for
        // aspect but ln 4 x 16 x 70, about 1553, for size.
        double ar = (double) width / (double) height;
        double sr = (double) (width * height) / (double) (this.screenArea);

        double diffAspectRatio = Math.abs(Math.log(ar / this.aspectRatio)) * 30.0;
        // The squared sr factor makes files larger than the screen cost far more than smaller
        // ones: on that screen 320x180 scores about 6.1, while 1280x720 scores about 1553.
        double diffSizeRatio = Math.abs(Math.log(sr)) * Math.pow(sr, 2.0) * 70.0;

        return diffAspectRatio + diffSizeRatio;
    }

    /**
     * Each Error URL is parsed on its own; a malformed or empty one is logged and skipped without
     * failing the document.
     */
    private void collectErrors(Document document) {
        NodeList errors = document.getElementsByTagName("Error");
        for (int i = 0; i < errors.getLength(); i++) {
            Node error = errors.item(i);
            URL url;
            try {
                url = new URL(error.getTextContent().trim());
                this.response.getErrorUrls().add(url);
            } catch (MalformedURLException err) {
                ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
            }
        }
    }

    private void collectTracking(Document d) {
        // Empty ClickTracking entries are skipped; malformed ones are logged and skipped.
        NodeList clickTrackings = d.getElementsByTagName("ClickTracking");
        for (int i = 0; i < clickTrackings.getLength(); i++) {
            Node tracking = clickTrackings.item(i);
            URL url;
            try {
                String urlstr = tracking.getTextContent().trim();
                if (urlstr != null && urlstr.length() > 0) {
                    url = new URL(urlstr);
                    this.response.getClickTrackingUrls().add(url);
                }
            } catch (MalformedURLException err) {
                ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
            }
        }

        NodeList trackings = d.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            Element tracking = (Element) trackings.item(i);
            String event = tracking.getAttribute("event");
            // Progress trackers go to a separate list together with their offset attribute, which
            // is an empty string when absent.
            if ("progress".equals(event) == true) {
                URL url;
                try {
                    String urlstr = tracking.getTextContent().trim();
                    if (urlstr != null && urlstr.length() > 0) {
                        url = new URL(urlstr);
                        String offset = tracking.getAttribute("offset");
                        this.response.getProgressEvents().add(new AdResponse.TrackingEvent(offset, url));
                    }
                } catch (MalformedURLException err) {
                    ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
                }
                continue;
            }

            // 存在確認
            if (this.response.getTrackingEvents().get(event) == null) {
                // The list for an event is created before its URL is checked, so an event whose
                // URL is empty or malformed still appears with an empty list. A Tracking element
                // without an event attribute is stored under the empty-string key.
                ArrayList<URL> trackingURLArrayList = new ArrayList<URL>();
                this.response.getTrackingEvents().put(event, trackingURLArrayList);
            }

            // イベントログ用URLの追加
            URL url;
            try {
                String urlstr = tracking.getTextContent().trim();
                if (urlstr != null && urlstr.length() > 0) {
                    url = new URL(urlstr);
                    ArrayList<URL> trackingURLArrayList = this.response.getTrackingEvents().get(event);
                    trackingURLArrayList.add(url);
                }
            } catch (MalformedURLException err) {
                ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
            }
        }
    }

    private void parseExtensions(Document document) {

        /*
         * APV Extension
         */
        Element apvExtension = null;
        {
            // The loop does not stop at a match, so the last Extension of type apv_extension in
            // the document is the one used.
            NodeList extensions = document.getElementsByTagName("Extension");
            for (int i = 0; i < extensions.getLength(); i++) {
                Element extension = (Element) extensions.item(i);
                String type = extension.getAttribute("type");
                if (type.equals("apv_extension")) {
                    apvExtension = extension;
                }
            }
        }
        if (apvExtension != null) {
            NodeList interactions = apvExtension.getElementsByTagName("Interaction");
            for (int i = 0; i < interactions.getLength(); i++) {
                // Each Interaction has its own try, so one bad entry is logged without stopping
                // the rest; unknown types are ignored.
                try {
                    Element interaction = (Element) interactions.item(i);
                    String type = interaction.getAttribute("type");
                    switch (type) {
                        case "fullscreen":
                            String value = interaction.getAttribute("enabled");
                            if (value != null) {
                                // 全画面再生をするかどうかを決めるフラグ
                                boolean enabled = value.equals("true");
                            }
                            break;
                        case "loop":
                            value = interaction.getAttribute("enabled");
                            if (value != null) {
                                // ループさせるかどうかを決めるフラグ
                                boolean enabled = value.equals("true");
                            }
                            break;
                        case "autoredirect":
                            value = interaction.getAttribute("enabled");
                            if (value != null) {
                                // 動画広告再生後のリダイレクトを決めるフラグ
                                boolean enabled = value.equals("true");
                            }
                            break;
                        case "adtitle":
                            value = interaction.getAttribute("enabled");
                            if (value != null) {
                                // 広告Titleを表示させるかどうかを決めるフラグ
                                boolean enabled = value.equals("true");
                            }
                            break;
                        case "linktext":
                            value = interaction.getTextContent().trim();
                            if (value != null) {
                                // Decoded as form-encoded UTF-8, so '+' becomes a space; for
                                // example, "Learn+more" is stored as "Learn more".
                                value = URLDecoder.decode(value, "UTF-8");
                                this.response.setLinkText(value);
                            }
                            break;
                    }
                } catch (Exception err) {
                    ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
                }
            }

            NodeList resources = apvExtension.getElementsByTagName("Resource");
            for (int i = 0; i < resources.getLength(); i++) {
                try {
                    Element resource = (Element) resources.item(i);
                    String type = resource.getAttribute("type");
                    switch (type) {
                        case "digest":
                            String digest = resource.getTextContent().trim();
                            break;
                        case "end_credit_image":
                            // A static companion added here is taken by selectEndCard ahead of any
                            // scored companion, in list order.
                            VastCompanion comp = VastCompanion.createStatic(resource.getTextContent().trim());
                            if (comp.hasResource() == true) {
                                this.response.getCompanions().add(comp);
                            }
                            break;
                    }
                } catch (Exception err) {
                    ErrorLog.error(VAMPPlayerError.UNSPECIFIED.toString(), err);
                }
            }
        }

        /*
         * ADG extension
         */
        Element adgExtension = null;
        {
            // As above, the last Extension whose service is adg and whose type is apc wins.
            NodeList extensions = document.getElementsByTagName("Extension");
            for (int i = 0; i < extensions.getLength(); i++) {
                Element extension = (Element) extensions.item(i);
                String service = extension.getAttribute("service");
                String type = extension.getAttribute("type");
                if ("adg".equals(service) && "apc".equals(type)) {
                    adgExtension = extension;
                }
            }
        }
        if (adgExtension != null) {
            String adnw = adgExtension.getAttribute("adnw");
            VampLog.debug("adg-apc-adnw=" + adnw);

            String endCardHtml = null;
            {
                NodeList endCards = adgExtension.getElementsByTagName("EndCard");
                if (endCards != null && endCards.getLength() > 0) {
                    Element endCard = (Element) endCards.item(0);
                    if (endCard != null) {
                        endCardHtml = endCard.getTextContent().trim();
                    }
                }
            }

            String lpUrl = null;
            {
                NodeList lpUrls = adgExtension.getElementsByTagName("LPURL");
                if (lpUrls != null && lpUrls.getLength() > 0) {
                    Element lpUrlElement = (Element) lpUrls.item(0);
                    if (lpUrlElement != null) {
                        lpUrl = lpUrlElement.getTextContent().trim();
                    }
                }
            }

            // Built from the first EndCard and LPURL texts, either of which may be null, and kept
            // only when hasResource reports a resource.
            VastCompanion comp = VastCompanion.createHtml(endCardHtml, lpUrl, adnw);
            if (comp.hasResource() == true) {
                this.response.getCompanions().add(comp);
            }
        }
    }

    /**
     * 広告再生用プレイヤーを呼び出す
     */
    public final void play() {

        // Any previous receiver is unregistered first, and the new one is registered before the
        // activity starts, so its first broadcasts have a receiver.
        this.stopPlayer();
        this.player = new AdBroadcastReceiver(this.broadcastId, this.playerListener);
        this.player.register(this.activity);

        // PLAYERを起動
        Intent intent = new Intent(this.activity, VAMPPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The configuration carries the response, settings and end-card URL as they are at this
        // moment; parse2 is what creates the first two.
        intent.putExtra("jp.obnotia.vamp.player.AdConfigurationKey", new AdConfiguration(response,
                settings, endCardUrl));
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", this.broadcastId);
        // setFlags replaces all flags with FLAG_ACTIVITY_NO_USER_ACTION, so the launching activity
        // does not get onUserLeaveHint.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        this.activity.startActivity(intent);
    }

    /**
     * VAST xmlをパースする
     *
     * @param xml
     */
    public final void parse2(String xml) {
        // Starts a new ad: the response, settings and end-card URL are replaced before parsing.
        // Parsing runs synchronously on the calling thread until a wrapper fetch or the posted
        // ResultNotifier takes over.
        this.response = new AdResponse();
        this.settings = new AdSettings();
        this.endCardUrl = null;
        this.handleResponse(null, xml);
    }

    final void stopPlayer() {
        // Further calls do nothing once the receiver is gone.
        if (this.player != null) {
            this.player.unregister();
            this.player = null;
        }
    }

    /**
     * セットするエンドカードのURLを設定する
     * <p>
     * parse2 clears it for the next ad, so a caller sets it after the load has started.
     *
     * @param url
     * @param overwrite 強制的に上書きするかどうか
     */
    public final void setEndCardUrl(String url, boolean overwrite) {

        // Without overwrite, only a null or empty current value is replaced. Example: after
        // setEndCardUrl("a", false), a call with "b" and false keeps "a", while "b" with true
        // stores "b".
        if (overwrite == true) {
            this.endCardUrl = url;
            return;
        }

        if (this.endCardUrl == null || this.endCardUrl.length() <= 0) {
            this.endCardUrl = url;
        }
    }

    /**
     * 動画広告の結果のリスナを設定する
     *
     * @param listener
     */
    public final void setListener(AdCallback listener) {
        this.listener = listener;
    }

    public final void release() {

        this.stopPlayer();

        // Clearing the listener makes posted tasks that read it at run time do nothing.
        // onCacheChecked keeps its own copy, so notices it has already posted can still arrive.
        if (this.response != null) {
            this.response.release();
            this.response = null;
        }

        this.settings = null;
        this.listener = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Point getDisplaySize(@NonNull Context context) {
        Integer w = null;
        Integer h = null;

        // On API 17 and later, getRealSize gives the full display size including system bars. API
        // 13 to 16 call getRawWidth and getRawHeight through ReflectionInvoker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point size = new Point();
                display.getRealSize(size);
                w = size.x;
                h = size.y;
            } else {
                try {
                    w = (Integer) new ReflectionInvoker(display, "getRawWidth").invoke();
                    h = (Integer) new ReflectionInvoker(display, "getRawHeight").invoke();
                } catch (Exception err) {
                    ErrorLog.warn("Display#getRawWidth/Height failed.", err);
                }
            }
        }

        // Older versions, or a failed reflective call, fall back to the DisplayMetrics pixel
        // sizes.
        if (w == null || h == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }

        return new Point(w, h);
    }
}
