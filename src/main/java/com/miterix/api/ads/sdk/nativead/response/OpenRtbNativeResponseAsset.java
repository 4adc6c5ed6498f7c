/*
 * Represents one asset of a native response: an id, a required flag, slots for a title, image,
 * video or data element, plus a link and an extension. All fields start null and are set
 * independently, and nothing prevents several element slots from being filled at once. Extra named
 * properties go into a map that is created only when first needed. hasValidImage and getImageUrl
 * both read the image slot: the first checks that its URL has non-blank text, and the second
 * returns the URL unchecked.
 */
package com.miterix.api.ads.sdk.nativead.response;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class OpenRtbNativeResponseAsset {

    private Integer id;
    private Integer required;
    private OpenRtbNativeAssetTitle title;
    private OpenRtbNativeAssetImage img;
    private OpenRtbNativeAssetVideo video;
    private OpenRtbNativeAssetData data;
    private OpenRtbNativeResponseLink link;
    private Ext ext;
    /**
     * Stays null until the first setAdditionalProperty call, so before then
     * getAdditionalProperties returns null rather than an empty map.
     */
    private Map<String, Object> additionalProperties = null;

    /**
     * Unique asset ID.
     *
     * @return id
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getRequired() {
        return required;
    }

    /**
     * Set to 1 if asset is required
     *
     * @param required flag
     */
    public void setRequired(Integer required) {
        this.required = required;
    }

    public OpenRtbNativeAssetTitle getTitle() {
        return title;
    }

    /**
     * Title object for title assets
     */
    public void setTitle(OpenRtbNativeAssetTitle title) {
        this.title = title;
    }

    public OpenRtbNativeAssetImage getImg() {
        return img;
    }

    /**
     * Image object for image, icon or sponsored 'Logo'  assets.
     */
    public void setImg(OpenRtbNativeAssetImage img) {
        this.img = img;
    }

    public OpenRtbNativeAssetVideo getVideo() {
        return video;
    }

    public void setVideo(OpenRtbNativeAssetVideo video) {
        this.video = video;
    }

    public OpenRtbNativeAssetData getData() {
        return data;
    }

    /**
     * Data object for ratings, prices etc.
     */
    public void setData(OpenRtbNativeAssetData data) {
        this.data = data;
    }

    public OpenRtbNativeResponseLink getLink() {
        return link;
    }

    public void setLink(OpenRtbNativeResponseLink link) {
        this.link = link;
    }

    public Ext getExt() {
        return ext;
    }

    public void setExt(Ext ext) {
        this.ext = ext;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Creates the map on first use. Putting an existing name again replaces its earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        if (this.additionalProperties == null) {
            this.additionalProperties = new HashMap<String, Object>();
        }
        this.additionalProperties.put(name, value);
    }


    /**
     * The URL is trimmed before the emptiness test, so "  " counts as invalid while " x " is
     * valid. The null check comes first because trim would throw on a null URL.
     */
    public boolean hasValidImage() {
        OpenRtbNativeAssetImage img = getImg();

        if (img != null && img.getUrl() != null && !TextUtils.isEmpty(img.getUrl().trim())) {
            return true;
        }

        return false;
    }

    /**
     * Returns the URL as stored, without the trim or blank check done by hasValidImage, so the
     * result may be null, empty or padded with spaces.
     */
    public String getImageUrl() {

        OpenRtbNativeAssetImage img = getImg();

        if (img != null) {
            return img.getUrl();
        }

        return null;
    }
}
