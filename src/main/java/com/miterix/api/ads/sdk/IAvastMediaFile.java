/*
 * Value holder for one media file entry: URL, MIME type, delivery mode and dimensions, with
 * bitrate and API framework set after construction. getMediaTypeRank turns the MIME type into a
 * numeric rank for comparing files.
 */
package com.miterix.api.ads.sdk;

final class IAvastMediaFile {
   private String url;
   private IAvastMediaFile.Delivery delivery;
   /**
    * Stays 0 until setBitrate is called; getBitrate returns it boxed as an Integer.
    */
   private int bitrate;
   private int width;
   private int height;
   private String mimeType;
   private String apiFramework;

   IAvastMediaFile(String url, String mimeType, IAvastMediaFile.Delivery delivery, int width, int height) {
      this.url = url;
      this.delivery = delivery;
      this.width = width;
      this.height = height;
      this.mimeType = mimeType;
   }

   final void setBitrate(int bitrate) {
      this.bitrate = bitrate;
   }

   final Integer getBitrate() {
      return this.bitrate;
   }

   final String getUrl() {
      return this.url;
   }

   final IAvastMediaFile.Delivery getDelivery() {
      return this.delivery;
   }

   final int getWidth() {
      return this.width;
   }

   final int getHeight() {
      return this.height;
   }

   final String getMimeType() {
      return this.mimeType;
   }

   /**
    * The comparison ignores case, so "VIDEO/MP4" ranks 3, 3GPP ranks 2, WebM ranks 1 and any other
    * type ranks -1; mimeType must not be null.
    */
   final Integer getMediaTypeRank() {
      return this.mimeType.compareToIgnoreCase(IAvastMediaFile.MediaTypes.MEDIA_TYPE_MP4.mimeType) == 0?Integer.valueOf(3):(this.mimeType.compareToIgnoreCase(IAvastMediaFile.MediaTypes.MEDIA_TYPE_3GPP.mimeType) == 0?Integer.valueOf(2):(this.mimeType.compareToIgnoreCase(IAvastMediaFile.MediaTypes.MEDIA_TYPE_WEBM.mimeType) == 0?Integer.valueOf(1):Integer.valueOf(-1)));
   }

   final void setApiFramework(String apiFramework) {
      this.apiFramework = apiFramework;
   }

   final String getApiFramework() {
      return this.apiFramework;
   }

   static enum MediaTypes {
      MEDIA_TYPE_MP4("video/mp4"),
      MEDIA_TYPE_3GPP("video/3gpp"),
      MEDIA_TYPE_WEBM("video/webm");

      final String mimeType;

      private MediaTypes(String mimeType) {
         this.mimeType = mimeType;
      }
   }

   /**
    * The constant names are lowercase, so Delivery.valueOf only matches lowercase text.
    */
   static enum Delivery {
      streaming,
      progressive;
   }
}
