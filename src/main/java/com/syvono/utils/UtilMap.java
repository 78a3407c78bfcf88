/*
 * Builds an insertion-ordered map from a comma-separated key list and the values in the same
 * order: map("a, b", 1, 2) gives {a=1, b=2}.
 */
package com.syvono.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class UtilMap {

    /**
     * 按顺序组装Map, keys以逗号分隔: "a, b, c"
     */
    public static Map<String, Object> map(String keys, Object... values){
        Map<String, Object> map = new LinkedHashMap<>();
        String[] names = keys.split(",");
        for (int i = 0; i < names.length; i++){
            map.put(names[i].trim(), values[i]);
        }
        return map;
    }
}
