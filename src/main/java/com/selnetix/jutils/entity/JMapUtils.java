/*
 * Converts objects to JMap and pulls the display values out of a list of JMap for list-style
 * widgets.
 */
package com.selnetix.jutils.entity;

import java.util.List;
import java.util.Map;

/**
 * JMap工具类
 */
public class JMapUtils {

    /** 转为JMap：JMap原样返回，Map.Entry取其key和value，其它返回null */
    public static JMap getJMap(Object object) {
        if (object instanceof JMap) return (JMap) object;
        if (object instanceof Map.Entry) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
            // String.valueOf turns a null key or value into the text "null".
            return new JMap(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return null;
    }

    /** 所有JMap的value，为null的项显示为空串 */
    public static String[] valuesForString(List<JMap> maps) {
        String[] values = new String[maps.size()];
        for (int i = 0; i < maps.size(); i++) {
            JMap map = maps.get(i);
            // A null JMap becomes an empty string, but a JMap whose value is null leaves null in
            // the array.
            values[i] = map == null ? "" : map.value;
        }
        return values;
    }
}
