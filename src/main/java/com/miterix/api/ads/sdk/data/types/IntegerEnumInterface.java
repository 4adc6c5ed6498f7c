/*
 * Contract for types that expose a single integer through getValue().
 */
package com.miterix.api.ads.sdk.data.types;

public interface IntegerEnumInterface {
  int getValue();
}
