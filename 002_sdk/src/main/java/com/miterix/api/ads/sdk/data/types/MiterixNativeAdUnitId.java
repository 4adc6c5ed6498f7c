package com.miterix.api.ads.sdk.data.types;

/**
 * The builder sends getValue as the adunit field, so CUSTOM sends 5, not its ordinal 4.
 */
public enum MiterixNativeAdUnitId implements IntegerEnumInterface {
  PAID_SEARCH(1), RECOMMENDED_WIDGET(2), PROMOTED_LISTINGS(3), IN_AD(4), CUSTOM(5);

  int numericValue;

  MiterixNativeAdUnitId(int numericValue) {
    this.numericValue = numericValue;
  }

  @Override
  public int getValue() {
    return this.numericValue;
  }
}
