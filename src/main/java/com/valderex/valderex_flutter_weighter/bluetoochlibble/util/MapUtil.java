package com.valderex.valderex_flutter_weighter.bluetoochlibble.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/** Turns a bean into the Map that goes to Flutter: each instance field by its name. */
public class MapUtil {

    private MapUtil() {
    }

    /** Nested beans become Maps too; strings, numbers, booleans and null stay as they are. */
    public static Map<String, Object> deepToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object value = field.get(bean);
                    boolean plain = value == null || value instanceof String || value instanceof Number
                            || value instanceof Boolean;
                    map.put(field.getName(), plain ? value : deepToMap(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
