/*
 * Converts a bean to a map of its public instance fields for Flutter's codec, one level only.
 * Field values go in as they are, without conversion.
 */
package com.example.yingzi_flutter_ddlogin.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * bean 转 Map，供 flutter 的 StandardMessageCodec 传输
 */
public class MapUtil {

    /**
     * 对象的 public 实例字段：字段名 -> 值
     */
    public static Map<String, Object> deepToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        for (Field field : bean.getClass().getFields()) {
            // Skipping statics leaves out constants, so DDCallBackFlutterBean yields only type and
            // message.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                map.put(field.getName(), field.get(bean));
            } catch (IllegalAccessException ignored) {
                // public 字段可读
            }
        }
        return map;
    }
}
