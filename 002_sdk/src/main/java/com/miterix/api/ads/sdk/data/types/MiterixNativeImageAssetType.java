package com.miterix.api.ads.sdk.data.types;

public enum MiterixNativeImageAssetType implements IntegerEnumInterface {
  UNKNOWN(-1), ICON(1), LOGO(2), LARGE_MAIN(3);
  int numericValue;

  MiterixNativeImageAssetType(int numericValue) {
    this.numericValue = numericValue;
  }

  @Override
  public int getValue() {
    return this.numericValue;
  }

  /**
   * This is the reverse of getValue for 1 to 3. Every other int, including -1, returns UNKNOWN, so
   * the result is never null.
   */
  public static MiterixNativeImageAssetType fromValue(int value) {
    if (value == 1) {
      return ICON;
    } else if (value == 2) {
      return LOGO;
    } else if (value == 3) {
      return LARGE_MAIN;
    }

    return UNKNOWN;
  }
}
