/*
 * Gives each native layout kind a fixed integer code from 1 to 7, read through getValue.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixNativeLayoutType implements IntegerEnumInterface
{
  CONTENT_WALL(1),APP_WALL(2),NEWS_FEED(3),CHAT_LIST(4),CAROUSEL(5),CONTENT_STREAM(6),GRID_ADJOINING_CONTENT(7);
  private int value;
  private MiterixNativeLayoutType(int value)
  {
    this.value = value;
  }
  
  public int getValue()
  {
    return this.value;
  }
}
