package com.miterix.api.ads.sdk.data.types;

/**
 * The numeric codes are what gets sent. Reordering constants is harmless, but changing the numbers
 * is not.
 */
public enum MiterixSupportedApis implements IntegerEnumInterface {
  VPAID_1_0(1), VPAID_2_0(2), MRAID_1(3), ORMMA(4), MRAID_2(5);
  int numericValue;

  MiterixSupportedApis(int numericValue) {
    this.numericValue = numericValue;
  }

  @Override
  public int getValue() {
    return this.numericValue;
  }
}
