/*
 * Builds one native request with a title, an image, a video and a call-to-action data asset, and
 * turns it into JSON with OpenRtbNativeRequestBuilder.createBody. It then parses that JSON with
 * Gson and checks the fields under "native": the version, the layout, that there is no adunit, and
 * for each asset its id, required flag and type-specific values. The assets are read by index, so
 * the test expects them in the order of the addAsset calls.
 */
package com.miterix.api.ads.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterix.api.ads.sdk.data.MiterixNativeDataAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeImageAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeRequestData;
import com.miterix.api.ads.sdk.data.MiterixNativeTitleAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeVideoAsset;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeLayoutType;
import com.miterix.api.ads.sdk.nativead.request.OpenRtbNativeRequestBuilder;
import org.junit.Test;

public class OpenRtbNativeTest {

    @Test
    public void requestCarriesEachAssetWithItsIdFlagSizesAndProtocols() throws Exception {
        MiterixNativeRequestData data = new MiterixNativeRequestData().setLayoutType(MiterixNativeLayoutType.NEWS_FEED).setNumPlacements(1).setSequence(0)
                .addAsset(new MiterixNativeTitleAsset(true, 25))
                .addAsset(new MiterixNativeImageAsset(false).setType(MiterixNativeImageAssetType.LARGE_MAIN).setMinWidth(300).setMinHeight(200))
                .addAsset(new MiterixNativeVideoAsset(false).setMaxBitrate(1500))
                .addAsset(new MiterixNativeDataAsset(true).setType(MiterixNativeDataAssetType.CTA_TEXT).setLength(25));

        // createBody returns a JSON string, and every field checked below sits under its top-level
        // "native" object.
        JsonObject root = JsonParser.parseString(new OpenRtbNativeRequestBuilder(data).createBody()).getAsJsonObject().getAsJsonObject("native");
        assertEquals("1.0", root.get("ver").getAsString());
        assertEquals(MiterixNativeLayoutType.NEWS_FEED.getValue(), root.get("layout").getAsInt());
        assertFalse(root.has("adunit"));
        JsonArray assets = root.getAsJsonArray("assets");
        assertEquals(4, assets.size());

        // The asset ids are not the positions 1 to 4. The test expects 1, 6, 2 and 22 for the
        // title, the large main image, the video and the call to action, while the request data
        // sets no id.
        JsonObject title = assets.get(0).getAsJsonObject();
        assertEquals(1, title.get("id").getAsInt());
        assertEquals(1, title.get("required").getAsInt());
        assertEquals(25, title.getAsJsonObject("title").get("len").getAsInt());

        JsonObject image = assets.get(1).getAsJsonObject();
        assertEquals(6, image.get("id").getAsInt());
        assertEquals(0, image.get("required").getAsInt());
        assertEquals(3, image.getAsJsonObject("img").get("type").getAsInt());
        assertEquals(300, image.getAsJsonObject("img").get("wmin").getAsInt());
        assertEquals(200, image.getAsJsonObject("img").get("hmin").getAsInt());

        JsonObject video = assets.get(2).getAsJsonObject().getAsJsonObject("video");
        assertEquals(2, assets.get(2).getAsJsonObject().get("id").getAsInt());
        // The video asset sets only maxBitrate 1500, so protocols [2,5] and delivery [2] are
        // supplied by the code without being set here. Comparing toString means each array must
        // match exactly, in order and in Gson's compact form.
        assertEquals("[2,5]", video.get("protocols").toString());
        assertEquals(1500, video.get("maxbitrate").getAsInt());
        assertEquals("[2]", video.get("delivery").toString());

        JsonObject cta = assets.get(3).getAsJsonObject();
        assertEquals(22, cta.get("id").getAsInt());
        assertEquals(12, cta.getAsJsonObject("data").get("type").getAsInt());
        assertEquals(25, cta.getAsJsonObject("data").get("len").getAsInt());
    }
}
