/*
 * Gives each native data asset kind an integer code and maps codes back to constants with
 * fromValue, which falls back to UNKNOWN for any code it does not match.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixNativeDataAssetType implements IntegerEnumInterface
{
  /**
   * UNKNOWN uses -1 as its code so it cannot collide with any listed positive code.
   */
  UNKNOWN(-1),SPONSORED_BY(1),DESCRIPTION(2),RATING(3),NUMBER_OF_LIKES(4),NUMBER_OF_DOWNLOADS(5),PRICE(6),SALE_PRICE(7),
  PHONE_NUMBER(8),ADDRESS(9),DESCRIPTION_2(10),DISPLAY_URL(11),CTA_TEXT(12),SOCIAL_CONTEXT(501);
  
  private int value;
  private MiterixNativeDataAssetType(int value)
  {
    this.value = value;
  }

  @Override
  public int getValue()
  {
    return this.value;
  }

  /**
   * Compares the code against each constant in turn and returns the first match. SOCIAL_CONTEXT
   * has no branch, so fromValue(501) returns UNKNOWN, as do -1, 0 and every other unlisted code;
   * adding a constant needs a matching branch here.
   */
  public static MiterixNativeDataAssetType fromValue(int type)
  {
    if(type == SPONSORED_BY.getValue())
    {
      return SPONSORED_BY;
    }
    else if(type == DESCRIPTION.getValue())
    {
      return DESCRIPTION;
    }
    else if(type == RATING.getValue())
    {
      return RATING;
    }
    else if(type == NUMBER_OF_LIKES.getValue())
    {
      return NUMBER_OF_LIKES;
    }
    else if(type == NUMBER_OF_DOWNLOADS.getValue())
    {
      return NUMBER_OF_DOWNLOADS;
    }
    else if(type == PRICE.getValue())
    {
      return PRICE;
    }
    else if(type == SALE_PRICE.getValue())
    {
      return SALE_PRICE;
    }
    else if(type == PHONE_NUMBER.getValue())
    {
      return PHONE_NUMBER;
    }
    else if(type == ADDRESS.getValue())
    {
      return ADDRESS;
    }
    else if(type == DESCRIPTION_2.getValue())
    {
      return DESCRIPTION_2;
    }
    else if(type == DISPLAY_URL.getValue())
    {
      return DISPLAY_URL;
    }
    else if(type == CTA_TEXT.getValue())
    {
      return CTA_TEXT;
    }
    else
    {
      return UNKNOWN;
    }
  }
}
