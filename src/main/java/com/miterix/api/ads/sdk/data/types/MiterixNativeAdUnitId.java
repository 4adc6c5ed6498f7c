/*
 * Gives each native ad unit kind a fixed integer code; the request builder writes it as the adunit
 * value.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixNativeAdUnitId implements IntegerEnumInterface
{
  PAID_SEARCH (1), RECOMMENDED_WIDGET (2), PROMOTED_LISTINGS (3), IN_AD (4), CUSTOM (5);
  
  private int value;
  private MiterixNativeAdUnitId(int value)
  {
    this.value  = value;
  }
  
  @Override
  public int getValue()
  {
    return this.value;
  }
}
