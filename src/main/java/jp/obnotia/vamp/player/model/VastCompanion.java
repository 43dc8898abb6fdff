/*
 * Holds one VAST companion ad: its size, static image or HTML markup, click-through link and the
 * URL to display. Instances come from createStatic, createHtml, or parse on a Companion DOM
 * element. Each path ends with resolveResourceUrl, which decides the image URL from the resource
 * type and creative type. Callers then check hasResource and isHtml or isStatic before reading the
 * getters. Being Serializable, an instance can be written out with all of these fields.
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;

import org.w3c.dom.Element;

import jp.obnotia.vamp.VampLog;

public final class VastCompanion implements Serializable {

    public enum ResourceType {
        UNKNOWN,
        STATIC,
        HTML
    }

    /**
     * Stays UNKNOWN after parse, since parse never sets it; only the factory methods set STATIC or
     * HTML.
     */
    private ResourceType type = ResourceType.UNKNOWN;
    private int width;
    private int height;
    private String creativeType;
    private String staticResource;
    private String htmlResource;
    private String clickThrough;
    private String resourceUrl;
    /**
     * Starts as an empty string and parse resets it to that; only createHtml sets another value.
     */
    private String altText = "";

    public static VastCompanion createStatic(String url) {
        final VastCompanion instance = new VastCompanion();
        instance.type = ResourceType.STATIC;
        instance.staticResource = url;
        instance.resolveResourceUrl();
        return instance;
    }

    /**
     * The static resource serves as the image URL only when the HTML resource is null or empty.
     */
    public static VastCompanion createHtml(String staticResource, String htmlResource, String altText) {
        final VastCompanion instance = new VastCompanion();
        instance.type = ResourceType.HTML;
        instance.staticResource = staticResource;
        instance.htmlResource = htmlResource;
        instance.altText = altText;
        instance.resolveResourceUrl();
        return instance;
    }

    /**
     * HTML content wins: with non-empty HTML no URL is set. Otherwise a non-empty static resource
     * becomes the URL when the type is STATIC or HTML. For UNKNOWN, it becomes the URL when the
     * creative type is GIF, JPEG or PNG in any letter case. Any other creative type clears the
     * static resource, so hasResource then depends on HTML alone. For example, a parsed element
     * with creativeType "IMAGE/PNG" gets its static resource as the URL, while "image/bmp" leaves
     * none.
     */
    private void resolveResourceUrl() {

        // HTMLリソースがある場合はURLを設定しない
        if (htmlResource != null && htmlResource.length() > 0) {

        } else if (staticResource != null && staticResource.length() > 0) {
            if (type == ResourceType.STATIC) {
                resourceUrl = staticResource;
            } else if (type == ResourceType.HTML) {
                resourceUrl = staticResource;
            } else if ("image/gif".equalsIgnoreCase(creativeType)) {
                resourceUrl = staticResource;
            } else if ("image/jpeg".equalsIgnoreCase(creativeType)) {
                resourceUrl = staticResource;
            } else if ("image/png".equalsIgnoreCase(creativeType)) {
                resourceUrl = staticResource;
            } else {
                // 無効なリーソース
                staticResource = null;
            }
        }
    }

    /**
     * CompanionElementをパース
     */
    public final void parse(Element companion) {
        // All fields are reset first, so reusing an instance leaves nothing from a previous parse.
        width = 0;
        height = 0;
        creativeType = null;
        staticResource = null;
        htmlResource = null;
        clickThrough = null;

        type = ResourceType.UNKNOWN;
        this.resourceUrl = null;
        this.altText = "";

        try {
            // A missing or non-numeric attribute leaves the size at 0 and only logs a warning.
            width = Integer.valueOf(companion.getAttribute("width"));
        } catch (NumberFormatException e) {
            VampLog.warn(e.getMessage());
        }
        try {
            height = Integer.valueOf(companion.getAttribute("height"));
        } catch (NumberFormatException e) {
            VampLog.warn(e.getMessage());
        }

        // Only the first matching descendant of each tag is read; a missing tag leaves the field
        // null.
        final Element staticRes =
                (Element) companion.getElementsByTagName("StaticResource").item(0);
        if (staticRes != null) {
            creativeType = staticRes.getAttribute("creativeType");
            staticResource = staticRes.getTextContent();
        }

        final Element htmlRes =
                (Element) companion.getElementsByTagName("HTMLResource").item(0);
        if (htmlRes != null) {
            htmlResource = htmlRes.getTextContent();
        }

        final Element trackingLink =
                (Element) companion.getElementsByTagName("CompanionClickThrough").item(0);
        if (trackingLink != null) {
            clickThrough = trackingLink.getTextContent();
        }

        final Element clickTrackingElement =
                (Element) companion.getElementsByTagName("CompanionClickTracking").item(0);
        if (clickTrackingElement != null) {
            clickTrackingElement.getTextContent();
        }

        resolveResourceUrl();

    }

    /**
     * 広告情報が存在するかどうかを確認
     *
     * @return 広告情報が存在すればtrue
     */
    public final boolean hasResource() {
        // True when either resource has text, whether or not an image URL was resolved.
        return (staticResource != null && staticResource.length() > 0) ||
                (htmlResource != null && htmlResource.length() > 0);
    }

    public final boolean isHtml() {
        return type == ResourceType.HTML;
    }

    public final boolean isStatic() {
        return type == ResourceType.STATIC;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final String getHtml() {
        return htmlResource;
    }

    public final String getClickThroughUrl() {
        return clickThrough;
    }

    /**
     * Null when HTML content exists or no usable static resource was found.
     */
    public final String getImageUrl() {
        return resourceUrl;
    }

    public final String getAltText() {
        return altText;
    }

}
