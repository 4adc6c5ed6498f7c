/*
 * Builds the JSON body of a native ad request from a MiterixNativeRequestData. createBody fills an
 * OpenRtbNativeRoot with version "1.0", the optional layout and ad unit codes, the placement
 * count, the sequence and one OpenRtbNativeAsset per input asset. It then wraps the root in a
 * NativeSchemaRequestV10 and serializes it with Gson. addAssetsToNative turns each asset subtype
 * into the matching title, image, video or data object.
 */
package com.miterix.api.ads.sdk.nativead.request;

import android.util.Log;

import com.google.gson.Gson;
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

public final class OpenRtbNativeRequestBuilder
{
	/**
	 * Read on every createBody call; a null value makes createBody throw NullPointerException at
	 * the first getter.
	 */
	private MiterixNativeRequestData data;
	/**
	 * Replaced with a fresh object on each createBody call, so nothing carries over between calls.
	 */
	private NativeSchemaRequestV10 request;

	public OpenRtbNativeRequestBuilder(MiterixNativeRequestData data)
	{
		this.data = data;
	}

	/**
	 * Returns the JSON text, or null when Gson throws an ordinary Exception. A missing Gson class
	 * is logged and rethrown. Ext fields are set to null, and Gson leaves null fields out by
	 * default.
	 */
	public final String createBody() throws Exception
	{
	  String json = null;
	  request = new NativeSchemaRequestV10();
	  OpenRtbNativeRoot nativeRoot = new OpenRtbNativeRoot();
	  nativeRoot.setVer("1.0");
	  // Add layout type
	  MiterixNativeLayoutType layoutType = data.getLayoutType();
	  // Layout and ad unit are optional: when null, the setter is skipped and the root keeps its
	  // own default.
	  if(layoutType != null)
	  {
	    nativeRoot.setLayout(layoutType.getValue());
	  }
	  // Add AdUnit Id
	  MiterixNativeAdUnitId miterixNativeAdUnitId = data.getAdUnitId();
	  if(miterixNativeAdUnitId != null)
	  {
	    nativeRoot.setAdunit(miterixNativeAdUnitId.getValue());
	  }
	  // Add Placements number
	  nativeRoot.setPlcmtcnt(data.getNumPlacements());
	  // Add sequence
	  nativeRoot.setSeq(data.getSequence());
	  // Add assets
	  this.addAssetsToNative(nativeRoot);
	  // Add extensions
	  nativeRoot.setExt(null);
	  // Add native root to request
	  request.setNative(nativeRoot);
    // Creating Gson inside the try lets a NoClassDefFoundError from an absent Gson library be
    // caught, logged and rethrown. Any other exception is only logged and leaves json null.
    try
    {
      Gson gson = new Gson();
      json = gson.toJson(request);
    }
    catch (NoClassDefFoundError noClassDefFoundError)
    {
      Log.e("OpenRtbNativeRequestBuilder",
          "In order to support Miterix native ads. please add the Gson library to your project");
      throw noClassDefFoundError;
    }
    catch (Exception exception)
    {
      Log.w("OpenRtbRequestCreator", "Failed creating json from request object");
    }

    return json;
	}
	
	/**
	 * Walks data.getAssets() in order, so a null list throws NullPointerException. Every asset
	 * gets its id and a required flag of 1 or 0. The subtype is then tested in the order title,
	 * image, video, data.
	 */
	private void addAssetsToNative(OpenRtbNativeRoot nativeRoot)
	{
	  List<MiterixNativeAsset> assets = data.getAssets();
	  for(MiterixNativeAsset asset : assets)
	  {
	    OpenRtbNativeAsset nativeAsset = new OpenRtbNativeAsset();
	    // Add id to asset
	    int id = asset.getId();
	    nativeAsset.setId(id);
	    // Add required flag
	    boolean required = asset.isRequired();
	    // For example, isRequired() true gives requiredFlag 1 and false gives 0.
	    int requiredFlag = required ? 1 : 0;
	    nativeAsset.setRequired(requiredFlag);
	    if(asset instanceof MiterixNativeTitleAsset)
	    {
	      // Flatten asset into title
	      MiterixNativeTitleAsset titleAsset = (MiterixNativeTitleAsset) asset;
	      OpenRtbNativeTitle title = new OpenRtbNativeTitle();
	      title.setLen(titleAsset.getLength());
	      title.setExt(null);
	      
	      nativeAsset.setTitle(title);
	    }
	    else if (asset instanceof MiterixNativeImageAsset)
	    {
	      OpenRtbNativeImage image = new OpenRtbNativeImage();
	      MiterixNativeImageAsset imageAsset = (MiterixNativeImageAsset)asset;
	      // Add image type
	      MiterixNativeImageAssetType type = imageAsset.getType();
        // A null image type skips setType and leaves the image's type unset.
        if (type != null)
        {
          image.setType(type.getValue());
        }
        // Add min width
        image.setWmin(imageAsset.getMinWidth());
        // Add min height
        image.setHmin(imageAsset.getMinHeight());
        // Add mime types
        image.setMimes(MiterixNativeImageAsset.getSupportedMimeTypes());
        // Add extensions
        image.setExt(null);
        
        nativeAsset.setImg(image);
	    }
	    else if (asset instanceof MiterixNativeVideoAsset)
      {
        OpenRtbNativeVideo video = new OpenRtbNativeVideo();
        MiterixNativeVideoAsset videoAsset = (MiterixNativeVideoAsset) asset;
        // Add mime types
        video.setMimes(MiterixNativeVideoAsset.getSupportedMimeTypes());
        // Add protocols
        video.setProtocols(EnumIntegerListConverter.convertList(MiterixNativeVideoAsset.getSupportedProtocols()));
        // Add min duration
        video.setMinduration(videoAsset.getMinDuration());
        // Add max duration
        video.setMaxduration(videoAsset.getMaxDuration());
        //Add min bitrate
        video.setMinbitrate(videoAsset.getMinBitrate());
        //Add max bitrate
        video.setMaxbitrate(videoAsset.getMaxBitrate());
        // Add linearity
        video.setLinearity(1);
        // Add delivery
        List<Integer> deliveryList = new ArrayList<Integer>();
        deliveryList.add(2);
        video.setDelivery(deliveryList);
        // Add position
        video.setPos(7);
        // Add extension
        video.setExt(null);
        
        nativeAsset.setVideo(video);
      }
      else if(asset instanceof MiterixNativeDataAsset)
      {
        OpenRtbNativeData nativeData = new OpenRtbNativeData();
        MiterixNativeDataAsset dataAsset = (MiterixNativeDataAsset) asset;
        // Add native data type
        MiterixNativeDataAssetType type = dataAsset.getType();
        // A null data type skips setType and leaves the data object's type unset.
        if (type != null)
        {
          nativeData.setType(type.getValue());
        }
        // Add length
        nativeData.setLen(dataAsset.getLength());
        // Add extensions
        nativeData.setExt(null);
        
        nativeAsset.setData(nativeData);
      }
      // Added even when the asset matched none of the four subtypes, in which case it carries only
      // id and required.
      nativeRoot.addAsset(nativeAsset);
	  }
	}
}
