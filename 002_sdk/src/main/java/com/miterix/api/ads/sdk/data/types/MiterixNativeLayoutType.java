package com.miterix.api.ads.sdk.data.types;

/**
 * The builder sends this as the layout field. Codes run 1 to 7 in declaration order.
 */
public enum MiterixNativeLayoutType implements IntegerEnumInterface {
  CONTENT_WALL(1), APP_WALL(2), NEWS_FEED(3), CHAT_LIST(4), CAROUSEL(5), CONTENT_STREAM(6), GRID_ADJOINING_CONTENT(7);
  int numericValue;

  MiterixNativeLayoutType(int numericValue) {
    this.numericValue = numericValue;
  }

  @Override
  public int getValue() {
    return this.numericValue;
  }

}
