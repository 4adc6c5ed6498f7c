/*
 * Mutable holder for one native-ad asset in a request: an id, a required marker, one slot each for
 * title, image, video and data parts, and an extension object. Each field is a boxed or object
 * type, so anything never set stays null rather than zero. Setters store values without checks, so
 * nothing stops several asset slots from being filled at once.
 */
package com.miterix.api.ads.sdk.nativead.request;

public class OpenRtbNativeAsset {

    private Integer id;
    /**
     * Kept as an Integer rather than a boolean, so it can be unset (null) as well as hold a
     * number.
     */
    private Integer required;
    private OpenRtbNativeTitle title;
    private OpenRtbNativeImage img;
    private OpenRtbNativeVideo video;
    private OpenRtbNativeData data;
    private OpenRtbNativeExt ext;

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

    public OpenRtbNativeTitle getTitle() {
        return title;
    }

    public void setTitle(OpenRtbNativeTitle title) {
        this.title = title;
    }

    public OpenRtbNativeImage getImg() {
        return img;
    }

    public void setImg(OpenRtbNativeImage img) {
        this.img = img;
    }

    public OpenRtbNativeVideo getVideo() {
        return video;
    }

    public void setVideo(OpenRtbNativeVideo video) {
        this.video = video;
    }

    public OpenRtbNativeData getData() {
        return data;
    }

    public void setData(OpenRtbNativeData data) {
        this.data = data;
    }

    public OpenRtbNativeExt getExt() {
        return ext;
    }

    public void setExt(OpenRtbNativeExt ext) {
        this.ext = ext;
    }
}
