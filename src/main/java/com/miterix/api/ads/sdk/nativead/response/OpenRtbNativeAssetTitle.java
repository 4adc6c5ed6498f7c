package com.miterix.api.ads.sdk.nativead.response;

public class OpenRtbNativeAssetTitle {

    /**
     * Both fields may be null; no default is set, so callers must check before use.
     */
    private String text;
    private Ext ext;

    /**
     * The text associated with the text element.
     *
     * @return text
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Ext getExt() {
        return ext;
    }

    public void setExt(Ext ext) {
        this.ext = ext;
    }

}
