package com.miterix.api.ads.sdk.nativead.response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OpenRtbNativeResponse {

    private Integer ver;
    private List<OpenRtbNativeResponseAsset> assets = new ArrayList<OpenRtbNativeResponseAsset>();
    private OpenRtbNativeResponseLink link;
    private List<String> imptrackers = new ArrayList<String>();
    private String jstracker;
    private Ext Ext;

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
     * returns the asset with specified id
     *
     * @param id the asset id
     * @return null if not found an asset with specified id
     */
    public OpenRtbNativeResponseAsset getAsset(int id) {
        OpenRtbNativeResponseAsset asset;
        OpenRtbNativeResponseAsset foundAsset = null;

        // Returns null when the list is null, empty or holds no asset with this id; null entries
        // and entries without an id are skipped.
        if (assets != null && assets.size() > 0) {
            for (Iterator<OpenRtbNativeResponseAsset> iterator = assets.iterator(); iterator.hasNext(); ) {
                asset = iterator.next();
                // Compares as Integer objects via equals, so the int id is boxed and never matched
                // by reference.
                if (asset != null && asset.getId() != null && asset.getId().equals(id)) {
                    foundAsset = asset;
                    // Stops at the first match, so with duplicate ids the earliest added asset
                    // wins.
                    break;
                }
            }
        }
        return foundAsset;
    }

    public void addTitleAsset(int id, String title) {
        OpenRtbNativeResponseAsset asset = new OpenRtbNativeResponseAsset();
        OpenRtbNativeAssetTitle assetTitle = new OpenRtbNativeAssetTitle();
        asset.setId(id);
        assetTitle.setText(title);
        asset.setTitle(assetTitle);
        addAsset(asset);
    }

    public void addDataAsset(int id, String data) {
        OpenRtbNativeResponseAsset asset = new OpenRtbNativeResponseAsset();
        asset.setId(id);
        OpenRtbNativeAssetData assetData = new OpenRtbNativeAssetData();
        assetData.setValue(data);
        asset.setData(assetData);
        addAsset(asset);
    }

    /**
     * Leaves width and height null so they stay unset rather than zero.
     */
    public void addImageAsset(int id, String url) {
        addImageAsset(id, url, null, null);
    }

    public void addImageAsset(int id, String url, Integer width, Integer height) {
        OpenRtbNativeResponseAsset asset = new OpenRtbNativeResponseAsset();
        asset.setId(id);
        OpenRtbNativeAssetImage assetImage = new OpenRtbNativeAssetImage();
        assetImage.setW(width);
        assetImage.setH(height);
        assetImage.setUrl(url);
        asset.setImg(assetImage);
        addAsset(asset);
    }

    /**
     * Null assets are dropped silently, so callers cannot insert null entries through this path.
     */
    public void addAsset(OpenRtbNativeResponseAsset newAsset) {
        if (newAsset != null) {
            assets.add(newAsset);
        }
    }

    /**
     * Replaces the list outright; passing null makes later addAsset and add*Asset calls throw
     * NullPointerException.
     */
    public void setAssets(List<OpenRtbNativeResponseAsset> assets) {
        this.assets = assets;
    }

    public OpenRtbNativeResponseLink getLink() {
        return link;
    }

    public void setLink(OpenRtbNativeResponseLink link) {
        this.link = link;
    }

    public List<String> getImptrackers() {
        return imptrackers;
    }

    /**
     * Does not check for null or duplicates; a null tracker is stored as is.
     */
    public void addImpTracker(String impTracker) {
        imptrackers.add(impTracker);
    }

    /**
     * Passing null here makes a later addImpTracker throw NullPointerException.
     */
    public void setImptrackers(List<String> imptrackers) {
        this.imptrackers = imptrackers;
    }

    public String getJstracker() {
        return jstracker;
    }

    public void setJstracker(String jstracker) {
        this.jstracker = jstracker;
    }

    public Ext getExt() {
        return Ext;
    }

    public void setExt(Ext ext) {
        this.Ext = ext;
    }
}
