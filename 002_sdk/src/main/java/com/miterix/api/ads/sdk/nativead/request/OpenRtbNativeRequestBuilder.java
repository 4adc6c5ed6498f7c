package com.miterix.api.ads.sdk.nativead.request;

import android.util.Log;

import com.miterix.api.ads.sdk.IAGsonProxy;
import com.miterix.api.ads.sdk.IAreflectionHandler;
import com.miterix.api.ads.sdk.data.MiterixNativeAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeDataAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeImageAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeRequestData;
import com.miterix.api.ads.sdk.data.MiterixNativeTitleAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeVideoAsset;
import com.miterix.api.ads.sdk.data.types.EnumIntegerListConverter;
import com.miterix.api.ads.sdk.data.types.MiterixNativeAdUnitId;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeLayoutType;

import java.util.ArrayList;
import java.util.List;

public final class OpenRtbNativeRequestBuilder {

    private static final String TAG_OPEN_RTB_BUILDER = "NativeRequestBuilder";

    private MiterixNativeRequestData data;

    public OpenRtbNativeRequestBuilder(MiterixNativeRequestData data) {
        this.data = data;
    }

    /**
     * Builds the JSON request body. Returns null if serialization throws an Exception. A missing
     * Gson library surfaces as NoClassDefFoundError, which is logged and rethrown.
     */
    public String createBody() throws Exception {
        NativeSchemaRequestV10 schema = new NativeSchemaRequestV10();
        OpenRtbNativeRoot root = new OpenRtbNativeRoot();

        root.setVer("1.0");

        // Layout and ad unit are optional; when either is null, that field stays unset on the
        // root.
        MiterixNativeLayoutType layoutType = data.getLayoutType();
        if (layoutType != null) {
            root.setLayout(layoutType.getValue());
        }

        MiterixNativeAdUnitId adUnitId = data.getAdUnitId();
        if (adUnitId != null) {
            root.setAdunit(adUnitId.getValue());
        }

        root.setPlcmtcnt(data.getNumPlacements());
        root.setSeq(data.getSequence());

        addAssetsToNative(root);

        root.setExt(null);

        schema.setNative(root);

        // create the json body
        try {
            return getJsonFromRequest(schema);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG_OPEN_RTB_BUILDER, "In order to support Miterix native ads. please add the Gson library to your project");
            throw e;
        } catch (Exception e) {
            Log.w(TAG_OPEN_RTB_BUILDER, "Failed creating json from request object");
        }
        return null;
    }

    private String getJsonFromRequest(NativeSchemaRequestV10 schema) throws Exception {
    	
    	// native is a reserved word in Java, so the field is declared as _native and renamed to
    	// "native" here for the JSON output.
    	Object gson = IAGsonProxy.getGsonWithReplaceNamingStrategy(new IAGsonProxy.NamingStrategyHelper(OpenRtbNativeRoot.class, "_native", "native"));
    	return ((String) new IAreflectionHandler.MethodBuilder(gson,"toJson").addParam(Object.class, schema).execute());
    	
    }
    
    private void addAssetsToNative(OpenRtbNativeRoot nativeRoot) {
        // create and add the assets
        for (MiterixNativeAsset asset : data.getAssets()) {
            OpenRtbNativeAsset openRTBAsset = new OpenRtbNativeAsset();
            openRTBAsset.setId(asset.getId());

            // A true value becomes 1 and false becomes 0.
            openRTBAsset.setRequired(asset.isRequired() ? 1 : 0);

            // Only the first matching subtype branch runs. An asset of any other type is still
            // added, carrying just id and required.
            if (asset instanceof MiterixNativeTitleAsset) {
                OpenRtbNativeTitle title = new OpenRtbNativeTitle();
                title.setLen(((MiterixNativeTitleAsset) asset).getLength());
                title.setExt(null);
                openRTBAsset.setTitle(title);
            } else if (asset instanceof MiterixNativeImageAsset) {
                OpenRtbNativeImage image = new OpenRtbNativeImage();
                MiterixNativeImageAsset imageAsset = (MiterixNativeImageAsset) asset;
                MiterixNativeImageAssetType imageType = imageAsset.getType();
                // A null image type leaves type unset rather than failing.
                if (imageType != null) {
                    image.setType(imageType.getValue());
                }
                image.setWmin(imageAsset.getMinWidth());
                image.setHmin(imageAsset.getMinHeight());
                image.setMimes(MiterixNativeImageAsset.getSupportedMimeTypes());
                image.setExt(null);
                openRTBAsset.setImg(image);
            } else if (asset instanceof MiterixNativeVideoAsset) {
                OpenRtbNativeVideo video = new OpenRtbNativeVideo();
                MiterixNativeVideoAsset videoAsset = (MiterixNativeVideoAsset) asset;
                video.setMimes(MiterixNativeVideoAsset.getSupportedMimeTypes());
                List<?> supportedApis = MiterixNativeVideoAsset.getSupportedProtocols();
                // Every supported protocol must implement IntegerEnumInterface, or convertList
                // throws ClassCastException.
                List<Integer> int_api = EnumIntegerListConverter.convertList(supportedApis);
                video.setProtocols(int_api);
                video.setMinduration(videoAsset.getMinDuration());
                video.setMaxduration(videoAsset.getMaxDuration());
                video.setMinbitrate(videoAsset.getMinBitrate());
                video.setMaxbitrate(videoAsset.getMaxBitrate());
                // Linearity, delivery and pos are the same fixed values for every video asset and
                // are not read from the asset.
                video.setLinearity(1);
                List<Integer> delivery = new ArrayList<Integer>();
                delivery.add(2);
                video.setDelivery(delivery);
                video.setPos(7);
                video.setExt(null);
                openRTBAsset.setVideo(video);
            } else if (asset instanceof MiterixNativeDataAsset) {
                // This local shadows the request-data field named data for the rest of this
                // branch.
                OpenRtbNativeData data = new OpenRtbNativeData();
                MiterixNativeDataAsset dataAsset = (MiterixNativeDataAsset) asset;
                MiterixNativeDataAssetType dataType = dataAsset.getType();
                if (dataType != null) {
                    data.setType(dataType.getValue());
                }
                data.setLen(dataAsset.getLength());
                data.setExt(null);
                openRTBAsset.setData(data);
            }

            nativeRoot.addAsset(openRTBAsset);
        }
    }
}
