package com.miterix.api.ads.sdk.data.types;

/**
 * getValue gives the sent code, not the ordinal: FULLSCREEN is ordinal 4 but has value 5.
 */
public enum MiterixExpandableDirections implements IntegerEnumInterface {
  LEFT(1), RIGHT(2), UP(3), DOWN(4), FULLSCREEN(5);
  int numericValue;

  MiterixExpandableDirections(int numericValue) {
    this.numericValue = numericValue;
  }

  @Override
  public int getValue() {
    return this.numericValue;
  }

}
