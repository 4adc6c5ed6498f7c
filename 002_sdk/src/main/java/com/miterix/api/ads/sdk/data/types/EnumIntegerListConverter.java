package com.miterix.api.ads.sdk.data.types;

import java.util.ArrayList;
import java.util.List;

public class EnumIntegerListConverter {

    /**
     * The cast is unchecked, so every element must implement IntegerEnumInterface or the loop
     * throws ClassCastException. Order is kept, and an empty list gives an empty list.
     */
    public static <E> List<Integer> convertList(List<E> inList) {
        List<Integer> outList = new ArrayList<Integer>();
        for (IntegerEnumInterface ei : (List<IntegerEnumInterface>) inList) {
            outList.add(ei.getValue());
        }
        return outList;
    }
}
