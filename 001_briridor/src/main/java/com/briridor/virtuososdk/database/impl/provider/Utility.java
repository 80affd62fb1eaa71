package com.briridor.virtuososdk.database.impl.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small helpers for values stored in the provider tables.
 */
public final class Utility {

    private Utility() {}

    /**
     * Splits a comma separated value into its entries. Empty entries keep their slot; a null
     * value gives an empty list.
     */
    public static List<String> csvToList(String value) {
        if (value == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split(",", -1)));
    }
}
