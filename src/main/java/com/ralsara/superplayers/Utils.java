/*
 * Wraps the whole string, unsplit, in a mutable one-element list: "a,b" gives ["a,b"].
 */
package com.ralsara.superplayers;

import java.util.ArrayList;
import java.util.Arrays;

public class Utils {
    public static ArrayList<String> stringToArrayList(String str) {
        String[] strArray = {str};
        return new ArrayList<>(Arrays.asList(strArray));
    }
}
