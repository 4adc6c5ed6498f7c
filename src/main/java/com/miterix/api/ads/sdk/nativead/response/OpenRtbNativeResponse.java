/*
 * Holds a native ad response as a mutable bean: a version, an ordered list of assets, a link,
 * impression tracker URLs, a JavaScript tracker and an extension object. The add*Asset helpers
 * each build a fresh asset that carries only an id and one element, then pass it to addAsset,
 * which drops nulls. getAsset later finds an asset by id with a linear scan. The assets and
 * imptrackers lists start empty, and their setters accept any list; getAsset and removeAsset check
 * for a null list, while addAsset and addImpTracker require a non-null one.
 */
package com.miterix.api.ads.sdk.nativead.response;

import java.util.ArrayList;
import java.util.List;

public class OpenRtbNativeResponse {

    private Integer ver;
    private List<OpenRtbNativeResponseAsset> assets = new ArrayList<OpenRtbNativeResponseAsset>();
    private OpenRtbNativeResponseLink link;
    private List<String> imptrackers = new ArrayList<String>();
    private String jstracker;
    private Ext ext;

    /**
     * Version of the Native Subordinate Ad Markup in use.
     *
     * @return ver
     */
    public Integer getVer() {
        return ver;
    }

    public void setVer(Integer ver) {
        this.ver = ver;
    }

    public List<OpenRtbNativeResponseAsset> getAssets() {
        return assets;
    }


    /**
     * Returns the first asset whose Integer id equals the given int, which is boxed for equals.
     * Null assets and null ids are skipped, and null is returned when the list is null, empty or
     * has no match. For example, ids [3, null, 5, 5] with id 5 yield the third element.
     */
    public OpenRtbNativeResponseAsset getAsset(int id) {
        if (assets != null && assets.size() > 0) {
            for (OpenRtbNativeResponseAsset openRtbNativeResponseAsset : assets) {
                if (openRtbNativeResponseAsset != null && openRtbNativeResponseAsset.getId() != null) {
                    if (openRtbNativeResponseAsset.getId().equals(id)) {
                        return openRtbNativeResponseAsset;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The new asset holds only the id and a title with the text, and its other fields stay null.
     * Duplicate ids are not checked, so getAsset keeps returning the earlier one.
     */
    public void addTitleAsset(int id, String text) {
        OpenRtbNativeResponseAsset asset = new OpenRtbNativeResponseAsset();
        OpenRtbNativeAssetTitle title = new OpenRtbNativeAssetTitle();

        asset.setId(id);
        title.setText(text);
        asset.setTitle(title);

        addAsset(asset);
    }

    public void addDataAsset(int id, String value) {
        OpenRtbNativeResponseAsset asset = new OpenRtbNativeResponseAsset();

        asset.setId(id);

        OpenRtbNativeAssetData data = new OpenRtbNativeAssetData();
        data.setValue(value);

        asset.setData(data);

        addAsset(asset);
    }

    /**
     * Delegates with null width and height, which leaves the image size unset.
     */
    public void addImageAsset(int id, String url) {
        addImageAsset(id, url, null, null);
    }

    public void addImageAsset(int id, String url, Integer width, Integer height) {
        OpenRtbNativeResponseAsset asset = new OpenRtbNativeResponseAsset();

        asset.setId(id);

        OpenRtbNativeAssetImage image = new OpenRtbNativeAssetImage();

        image.setW(width);
        image.setH(height);
        image.setUrl(url);

        asset.setImg(image);

        addAsset(asset);
    }

    /**
     * Null assets are ignored silently. A non-null asset is appended, so the assets list must not
     * have been replaced with null.
     */
    public void addAsset(OpenRtbNativeResponseAsset asset) {
        if (asset != null) {
            assets.add(asset);
        }
    }

    /**
     * The asset class does not override equals, so contains and remove match by identity. Only the
     * first occurrence is removed, and true means an element was removed.
     */
    public boolean removeAsset(OpenRtbNativeResponseAsset asset) {
        if (assets != null && assets.contains(asset)) {
            assets.remove(asset);
            return true;
        }

        return false;
    }

    /**
     * A collection of Elements (assets) offered by the bid.
     *
     * @param assets Assets array
     */
    public void setAssets(List<OpenRtbNativeResponseAsset> assets) {
        // Keeps the caller's list itself rather than a copy, so later changes through either
        // reference are shared.
        this.assets = assets;
    }

    public OpenRtbNativeResponseLink getLink() {
        return link;
    }

    /**
     * Platform response link object
     *
     * @param link link
     */
    public void setLink(OpenRtbNativeResponseLink link) {
        this.link = link;
    }

    /**
     * Returns the live list, so adding to it has the same effect as addImpTracker.
     */
    public List<String> getImptrackers() {
        return imptrackers;
    }

    /**
     * Impression tracking URLs.
     *
     * @param URL impTracker
     */
    public void addImpTracker(String URL) {
        // Appends the URL as given, including null or duplicate values, and requires a non-null
        // list.
        imptrackers.add(URL);
    }

    public void setImptrackers(List<String> imptrackers) {
        this.imptrackers = imptrackers;
    }

    public String getJstracker() {
        return jstracker;
    }

    /**
     * Javascript impression tracker.
     *
     * @param jstracker str
     */
    public void setJstracker(String jstracker) {
        this.jstracker = jstracker;
    }

    public Ext getExt() {
        return ext;
    }

    public void setExt(Ext ext) {
        this.ext = ext;
    }

}
