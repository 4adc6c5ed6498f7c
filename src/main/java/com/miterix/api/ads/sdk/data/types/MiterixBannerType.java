/*
 * Gives each banner kind a fixed integer code from 1 to 4, returned by getValue.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixBannerType implements IntegerEnumInterface
{

  XHTML_TEXT_AD(1), XHTML_BANNER_AD(2), JAVASCRIPT_AD(3), IFRAME(4);

  private int value;

  private MiterixBannerType(int value)
  {
    this.value = value;
  }

  @Override
  public int getValue()
  {
    return this.value;
  }

}
