/*
 * Gives each native image asset kind an integer code and maps codes back with fromValue.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixNativeImageAssetType implements IntegerEnumInterface
{
  UNKNOWN(-1),ICON(1),LOGO(2),LARGE_MAIN(3);
  
  private int value;
  private MiterixNativeImageAssetType(int imageType)
  {
    this.value = imageType;
  }

  @Override
  public int getValue()
  {
    return value;
  }
  
  /**
   * Checks ICON, LOGO and LARGE_MAIN in turn; any other code, including -1 or 0, returns UNKNOWN.
   */
  public static MiterixNativeImageAssetType fromValue(int value)
  {
    if(value == ICON.getValue())
    {
      return ICON;
    }
    else if(value == LOGO.getValue())
    {
      return LOGO;
    }
    else if(value == LARGE_MAIN.getValue())
    {
      return LARGE_MAIN;
    }
    else
    {
      return UNKNOWN;
    }
  }
}
