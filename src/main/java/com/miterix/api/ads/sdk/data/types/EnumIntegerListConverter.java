/*
 * Turns a list of enum constants implementing IntegerEnumInterface into a new list of their
 * integer codes in the same order; other element types fail with ClassCastException.
 */
package com.miterix.api.ads.sdk.data.types;

import java.util.ArrayList;
import java.util.List;

public class EnumIntegerListConverter
{
  public static <E> List<Integer> convertList(List<E> inputList)
  {
    List listToReturn = new ArrayList<Integer>();
    for (IntegerEnumInterface elem : (List<IntegerEnumInterface>) inputList)
    {
      listToReturn.add(elem.getValue());
    }
    return listToReturn;
  }
}
