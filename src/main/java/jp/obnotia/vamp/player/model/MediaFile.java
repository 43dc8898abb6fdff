/*
 * Carries one MediaFile entry of an ad's response as plain settable fields (type, URL, pixel width
 * and height, bitrate), Serializable so it can travel inside AdResponse.
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;
import java.net.URL;

/**
 * VASTのMediaFile要素
 */
public final class MediaFile implements Serializable {

    private String type;
    private URL url;
    /**
     * Width and height stay 0 until set.
     */
    private int width;
    private int height;
    private int bitrate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
