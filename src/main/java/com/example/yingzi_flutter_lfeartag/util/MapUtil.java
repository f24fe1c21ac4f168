/*
 * Converts a bean, recursively, into values that Flutter's standard codec can send. deepToMap maps
 * each public instance field's name to toValue of that field's value. toValue passes through null,
 * strings, numbers, booleans and byte arrays, and copies lists and maps with their elements
 * converted. Any other object is treated as a further bean.
 */
package com.example.yingzi_flutter_lfeartag.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a bean into what Flutter's standard codec sends: its public instance fields as a map, nested
 * beans, lists and maps converted the same way.
 */
public class MapUtil {

  public static Map<String, Object> deepToMap(Object bean) {
    Map<String, Object> map = new HashMap<>();
    for (Field field : bean.getClass().getFields()) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      try {
        map.put(field.getName(), toValue(field.get(bean)));
      } catch (IllegalAccessException e) {
        // A failed read is rethrown unchecked instead of being ignored as in the other MapUtil.
        throw new IllegalStateException(e);
      }
    }
    return map;
  }

  private static Object toValue(Object value) {
    if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof byte[]) {
      return value;
    } else if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) {
        list.add(toValue(item));
      }
      return list;
    } else if (value instanceof Map) {
      Map<Object, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // Only map values are converted; keys are kept as they are.
        map.put(entry.getKey(), toValue(entry.getValue()));
      }
      return map;
    }
    return deepToMap(value);
  }
}
