package com.miterix.api.ads.sdk.nativead.response;

import java.util.HashMap;
import java.util.Map;

/**
 * A single asset carrying an id plus at most one expected payload among title, img, video and
 * data; getAsset in OpenRtbNativeResponse looks assets up by that id.
 */
public class OpenRtbNativeResponseAsset {

    private Integer id;
    private Integer required;
    private OpenRtbNativeAssetTitle title;
    private OpenRtbNativeAssetImage img;
    private OpenRtbNativeAssetVideo video;
    private OpenRtbNativeAssetData data;
    private OpenRtbNativeResponseLink link;
    private Ext Ext;
    private Map<String, Object> additionalProperties = null;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getRequired() {
        return required;
    }

    public void setRequired(Integer required) {
        this.required = required;
    }

    public OpenRtbNativeAssetTitle getTitle() {
        return title;
    }

    public void setTitle(OpenRtbNativeAssetTitle title) {
        this.title = title;
    }

    public OpenRtbNativeAssetImage getImg() {
        return img;
    }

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
        return Ext;
    }

    public void setExt(Ext ext) {
        this.Ext = ext;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * The map is created lazily; getAdditionalProperties returns null until the first property is
     * set.
     */
    public void setAdditionalProperty(String name, Object value) {
        if (this.additionalProperties == null) {
            this.additionalProperties = new HashMap<String, Object>();
        }
        this.additionalProperties.put(name, value);
    }
}
