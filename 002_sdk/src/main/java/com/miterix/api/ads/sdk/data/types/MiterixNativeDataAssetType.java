package com.miterix.api.ads.sdk.data.types;

public enum MiterixNativeDataAssetType implements IntegerEnumInterface {
  /**
   * UNKNOWN(-1) is the fallback that fromValue returns and sits outside the positive codes.
   */
  UNKNOWN(-1), SPONSORED_BY(1), DESCRIPTION(2), RATING(3), NUMBER_OF_LIKES(4), NUMBER_OF_DOWNLOADS(5), PRICE(6), SALE_PRICE(7), PHONE_NUMBER(
      8), ADDRESS(9), DESCRIPTION_2(10), DISPLAY_URL(11), CTA_TEXT(12), SOCIAL_CONTEXT(501);
  int numericValue;

  MiterixNativeDataAssetType(int numericValue) {
    this.numericValue = numericValue;
  }

  @Override
  public int getValue() {
    return this.numericValue;
  }

  /**
   * Maps a code back to its constant. Any code not tested below, including 0 and negatives, yields
   * UNKNOWN, never null or an exception.
   */
  public static MiterixNativeDataAssetType fromValue(int value) {
    if (value == 1) {
      return SPONSORED_BY;
    } else if (value == 2) {
      return DESCRIPTION;
    } else if (value == 3) {
      return RATING;
    } else if (value == 4) {
      return NUMBER_OF_LIKES;
    } else if (value == 5) {
      return NUMBER_OF_DOWNLOADS;
    } else if (value == 6) {
      return PRICE;
    } else if (value == 7) {
      return SALE_PRICE;
    } else if (value == 8) {
      return PHONE_NUMBER;
    } else if (value == 9) {
      return ADDRESS;
    } else if (value == 10) {
      return DESCRIPTION_2;
    } else if (value == 11) {
      return DISPLAY_URL;
    } else if (value == 12) {
      return CTA_TEXT;
    }

    return UNKNOWN;
  }

}
