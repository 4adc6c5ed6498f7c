/*
 * Gives each creative attribute a fixed integer code, returned by getValue through
 * IntegerEnumInterface.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixCreativeType implements IntegerEnumInterface
{

  /**
   * Codes run 1 to 16 in declaration order; changing a number changes the code any caller sends.
   */
  AUDIO_AD_AUTO_PLAY(1), AUDIO_AD_USER_INITIATED(2), EXPANDABLE_AUTOMATIC(3), EXPANDABLE_ON_CLICK(4), EXPANDABLE_ON_ROLLOVER(5), IN_BANNER_VIDEO_AUTOPLAY(6), IN_BANNER_VIDEO_USER_INITIATED(7), POP_OVER_UNDER_UPONEXIT(8), PROVOCATIVE_OR_SUGGESTIVE_IMAGERY(9), SHAKY_FLASHING_FLICKERING_SMILIES(10), SURVEYS(11), TEXT_ONLY(12), USER_INTERACTIVE(13), WINDOW_DIALOG_OR_ALERT_STYLE(14), HAS_AUDIO_ONOFF_BUTTON(15), AD_CAN_BE_SKIPPED(16);

  private int value;

  private MiterixCreativeType(int value)
  {
    this.value = value;
  }

  @Override
  public int getValue()
  {
    return this.value;
  }

}
