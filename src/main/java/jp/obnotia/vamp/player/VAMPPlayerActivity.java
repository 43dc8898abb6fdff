/*
 * Full-screen player for one cached ad: onCreate reads the loader's broadcast identifier and an
 * AdConfiguration from the intent, fails with FILE_NOT_FOUND when no media file is on disk, and
 * otherwise plays it in a VideoView. The prepared, completion and error listeners drive the rest:
 * they send play, completed or failure broadcasts, fire the matching tracking URLs and, after
 * completion, replace the video with the end card and a Close button. The back key sends cancel
 * before completion and acts as Close after it.
 */
package jp.obnotia.vamp.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.log.ErrorLog;
import jp.obnotia.vamp.player.broadcast.AdBroadcastReceiver;
import jp.obnotia.vamp.player.broadcast.AdConfiguration;
import jp.obnotia.vamp.player.broadcast.AdSettings;
import jp.obnotia.vamp.player.model.AdResponse;

/**
 * 動画広告プレイヤー
 * <p>
 * Plays the cached media file, then shows the end card. Every event goes back to the loader as a
 * local broadcast tagged with the loader's identifier.
 */
public final class VAMPPlayerActivity extends Activity {

    /**
     * Prefix of each broadcast action; ACTION + "play" gives "jp.obnotia.vamp.player.action.play".
     */
    private static final String ACTION = "jp.obnotia.vamp.player.action.";

    private long broadcastId;
    private AdResponse response;
    private AdSettings settings;
    private String endCardUrl;
    /* 動画の再生が終わったかどうか */
    private boolean ended = false;

    FrameLayout layout;
    VideoView videoView;
    View endCardView;
    Button linkButton;
    Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // -1 when the intent carries no identifier.
        broadcastId = intent.getLongExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", -1);
        AdConfiguration configuration = (AdConfiguration) intent.getSerializableExtra(
                "jp.obnotia.vamp.player.AdConfigurationKey");

        layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        String path = null;
        if (configuration != null && configuration.getResponse() != null) {
            response = configuration.getResponse();
            settings = configuration.getSettings();
            endCardUrl = configuration.getEndCardUrl();
            path = response.getMediaFilePath();
        }
        // Without a response path, or with the file gone, the player reports FILE_NOT_FOUND and
        // finishes before any view is built.
        if (path == null || new File(path).exists() == false) {
            fail(VAMPPlayerError.FILE_NOT_FOUND);
            return;
        }

        videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // サウンドは設定で有効な場合のみ
                if (settings == null || settings.isSoundEnabled() == false) {
                    // A missing AdSettings also mutes.
                    mp.setVolume(0f, 0f);
                }
                videoView.start();
                AdBroadcastReceiver.sendAction(VAMPPlayerActivity.this, broadcastId, ACTION + "play");
                // request returns at once on a null or empty list, so a response without
                // impressions or a start event is fine.
                request(response.getImpressionUrls());
                request(response.getTrackingEvents().get("start"));
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Switches the back key from cancel to close.
                ended = true;
                AdBroadcastReceiver.sendAction(VAMPPlayerActivity.this, broadcastId, ACTION + "completed");
                request(response.getTrackingEvents().get("complete"));
                showEndCard();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(VAMPPlayerError.UNSPECIFIED);
                // Returning true marks the error handled, so the player does not go on to call the
                // completion listener and no end card appears.
                return true;
            }
        });
        videoView.setVideoPath(path);

        String clickThroughUrl = response.getClickThroughUrl();
        // The link button appears only for a non-empty click-through URL, labelled with the link
        // text, or "Open" when that is empty.
        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
            String text = response.getLinkText();
            linkButton = addButton(text != null && text.length() > 0 ? text : "Open",
                    Gravity.BOTTOM | Gravity.RIGHT, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink();
                        }
                    });
        }
    }

    /* エンドカードを表示する */
    private void showEndCard() {
        // The video is removed first; a non-empty endCardUrl wins over a cached end card file, and
        // with neither only the buttons remain on black.
        layout.removeView(videoView);
        if (endCardUrl != null && endCardUrl.length() > 0) {
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(endCardUrl);
            endCardView = webView;
        } else if (response.getEndCardFilePath() != null) {
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(BitmapFactory.decodeFile(response.getEndCardFilePath()));
            if (linkButton != null) {
                // The image opens the link only when a link button exists, that is when there is a
                // click-through URL.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink();
                    }
                });
            }
            endCardView = imageView;
        }
        if (endCardView != null) {
            // Index 0 puts the card beneath the buttons already in the layout, since a FrameLayout
            // draws later children on top.
            layout.addView(endCardView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        closeButton = addButton("Close", Gravity.TOP | Gravity.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private Button addButton(String text, int gravity, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    private void openLink() {
        // Click trackers are sent before the browser intent, so they go out even when no app can
        // open the link.
        request(response.getClickTrackingUrls());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getClickThroughUrl())));
        } catch (ActivityNotFoundException err) {
            ErrorLog.warn(VAMPPlayerError.UNSPECIFIED.toString(), err);
        }
    }

    private void close() {
        AdBroadcastReceiver.sendAction(this, broadcastId, ACTION + "close");
        finish();
    }

    private void fail(VAMPPlayerError error) {
        // response is null when the configuration lacked one, so no error URLs exist to call.
        if (response != null) {
            request(response.getErrorUrls());
        }
        AdBroadcastReceiver.sendFailure(this, broadcastId, error);
        finish();
    }

    @Override
    public void onBackPressed() {
        // 再生終了後は閉じるボタンと同じ
        if (ended == true) {
            close();
            return;
        }
        // Before completion, back sends cancel instead of close and finishes directly without
        // calling super.
        AdBroadcastReceiver.sendAction(this, broadcastId, ACTION + "cancel");
        finish();
    }

    /**
     * トラッキングURLをバックグラウンドでGETする（応答は無視）
     */
    private static void request(List<URL> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // The list is copied so the background thread does not see later changes to the caller's
        // list.
        final List<URL> targets = new ArrayList<URL>(urls);
        // Each call starts one thread that requests its URLs in order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (URL url : targets) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(5 * 1000);
                        connection.setReadTimeout(5 * 1000);
                        // Reading the response code sends the request and waits for the status;
                        // the body is never read.
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (IOException err) {
                        // A failed URL is logged and the loop moves on to the next.
                        ErrorLog.warn("Tracking request failed: " + url, err);
                    }
                }
            }
        }).start();
    }
}
