package com.miterix.api.ads.sdk.data.types;

/**
 * The sent code is not the ordinal: XHTML_TEXT_AD is ordinal 0 but sends 1.
 */
public enum MiterixBannerType implements IntegerEnumInterface {
  XHTML_TEXT_AD(1), XHTML_BANNER_AD(2), JAVASCRIPT_AD(3), IFRAME(4);
  int numericValue;

  MiterixBannerType(int numericValue) {
    this.numericValue = numericValue;
  }

  @Override
  public int getValue() {
    return this.numericValue;
  }
}
