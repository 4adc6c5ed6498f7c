/*
 * Gives each supported API a fixed integer code from 1 to 5, returned by getValue.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixSupportedApis implements IntegerEnumInterface
{

  VPAID_1_0(1), VPAID_2_0(2), MRAID_1(3), ORMMA(4), MRAID_2(5);

  private int value;

  private MiterixSupportedApis(int value)
  {
    this.value = value;
  }

  @Override
  public int getValue()
  {
    return this.value;
  }

}
