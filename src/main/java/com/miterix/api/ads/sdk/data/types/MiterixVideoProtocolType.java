package com.miterix.api.ads.sdk.data.types;

/**
 * The OpenRTB video protocol codes that a native video asset accepts.
 */
public enum MiterixVideoProtocolType implements IntegerEnumInterface {
  /**
   * The numbers are the protocol codes written into the request; getValue returns them, not the
   * ordinal.
   */
  VAST_2_0(2), VAST_2_0_WRAPPER(5);

  private int value;

  private MiterixVideoProtocolType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return this.value;
  }
}
