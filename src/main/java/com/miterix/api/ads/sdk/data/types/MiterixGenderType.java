/*
 * Gender codes as one-letter strings; UNKNOWN holds null instead of a letter.
 */
package com.miterix.api.ads.sdk.data.types;

public enum MiterixGenderType {
  MALE("M"), FEMALE("F"), KNOWN_TO_BE_OTHER("O"), UNKNOWN(null);

  public String value;

  MiterixGenderType(String value) {
    this.value = value;
  }

}
