/*
 * Gives each expansion direction a fixed integer code from 1 to 5, returned by getValue.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixExpandableDirections implements IntegerEnumInterface
{

  LEFT(1), RIGHT(2), UP(3), DOWN(4), FULLSCREEN(5);

  private int value;

  private MiterixExpandableDirections(int value)
  {
    this.value = value;
  }

  @Override
  public int getValue()
  {
    return this.value;
  }

}
