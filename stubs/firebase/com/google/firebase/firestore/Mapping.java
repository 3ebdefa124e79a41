// Stand-in for the Firestore client (not served by any registry): the object mapping of the in-memory
// replacement (classes <-> stored maps by property name, number coercion, @DocumentId, @ServerTimestamp).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mapping {
  private Mapping() {}

  /** A value as stored: Long, Double, String, Boolean, Timestamp, List, Map, DocumentReference, FieldValue or null. */
  static Object toStored(Object v) {
    if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double
        || v instanceof Timestamp || v instanceof FieldValue || v instanceof DocumentReference) return v;
    if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v instanceof Date) return new Timestamp((Date) v);
    if (v instanceof Enum) return ((Enum<?>) v).name();
    // A Character is stored here as a one-letter string, unlike Firestore's mapper, which refuses
    // Character values with an exception.
    if (v instanceof Character) return v.toString();
    if (v instanceof Map) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), toStored(e.getValue()));
      return out;
    }
    if (v instanceof Collection) {
      List<Object> out = new ArrayList<>();
      for (Object o : (Collection<?>) v) out.add(toStored(o));
      return out;
    }
    if (v instanceof Object[]) return toStored(java.util.Arrays.asList((Object[]) v));
    return objectToMap(v);
  }

  /** A custom object as a map of its properties; a null @ServerTimestamp becomes the server's time. */
  static Map<String, Object> objectToMap(Object obj) {
    if (obj instanceof Map) return asMap(toStored(obj));
    Map<String, Object> out = new LinkedHashMap<>();
    for (Field f : fields(obj.getClass())) {
      if (has(f, DocumentId.class)) continue;
      try {
        Object value = f.get(obj);
        out.put(f.getName(), value == null && has(f, ServerTimestamp.class) ? FieldValue.serverTimestamp() : toStored(value));
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> asMap(Object o) {
    return (Map<String, Object>) o;
  }

  static <T> T toObject(Map<String, Object> data, Class<T> cls, DocumentReference ref) {
    return cls.cast(convert(data, cls, ref));
  }

  private static Object newInstance(Class<?> cls, Map<String, Object> data, DocumentReference ref) {
    try {
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      Object obj = c.newInstance();
      for (Field f : fields(cls)) {
        if (has(f, DocumentId.class)) {
          if (ref != null) f.set(obj, f.getType() == DocumentReference.class ? ref : ref.getId());
        } else if (data.containsKey(f.getName())) {
          Object v = convert(data.get(f.getName()), f.getGenericType(), null);
          if (v != null || !f.getType().isPrimitive()) f.set(obj, v);
        }
      }
      return obj;
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Could not deserialize object. Class " + cls.getName() + " does not define a no-argument constructor.");
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Could not deserialize object of class " + cls.getName(), e);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Object v, Type type, DocumentReference ref) {
    if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
    if (v == null) return null;
    if (type instanceof ParameterizedType) {
      ParameterizedType p = (ParameterizedType) type;
      Class<?> raw = (Class<?>) p.getRawType();
      Type[] args = p.getActualTypeArguments();
      if (Collection.class.isAssignableFrom(raw) && v instanceof List) {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) v) out.add(convert(o, args[0], null));
        return raw.isAssignableFrom(ArrayList.class) ? out : new java.util.LinkedHashSet<>(out);
      }
      if (Map.class.isAssignableFrom(raw) && v instanceof Map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : asMap(v).entrySet()) out.put(e.getKey(), convert(e.getValue(), args[1], null));
        return out;
      }
      type = raw;
    }
    Class<?> c = type instanceof Class ? (Class<?>) type : Object.class;
    if (c == Object.class || c.isInstance(v)) return copy(v);
    // Any stored value becomes a String here through toString, so a stored 42 gives "42";
    // Firestore's mapper throws instead when the stored value is not a string.
    if (c == String.class) return v.toString();
    if (v instanceof Number) {
      Number n = (Number) v;
      if (c == Long.class || c == long.class) return n.longValue();
      // intValue truncates without a check, so a stored 3000000000 turns into a wrong int here,
      // while Firestore throws for a number outside the 32-bit range.
      if (c == Integer.class || c == int.class) return n.intValue();
      if (c == Double.class || c == double.class) return n.doubleValue();
      if (c == Float.class || c == float.class) return n.floatValue();
      if (c == Short.class || c == short.class) return n.shortValue();
    }
    if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
    if (c == Date.class && v instanceof Timestamp) return ((Timestamp) v).toDate();
    if (c == Timestamp.class && v instanceof Date) return new Timestamp((Date) v);
    if (c.isEnum() && v instanceof String) return Enum.valueOf((Class<Enum>) c, (String) v);
    if (v instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.")) return newInstance(c, asMap(v), ref);
    throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
        + v.getClass().getName() + " to " + c.getName());
  }

  /** A deep, mutable copy of stored data. */
  static Object copy(Object v) {
    if (v instanceof Map) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<String, Object> e : asMap(v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
      return out;
    }
    if (v instanceof List) {
      List<Object> out = new ArrayList<>();
      for (Object o : (List<?>) v) out.add(copy(o));
      return out;
    }
    return v;
  }

  /** Instance properties of a class and its superclasses (Kotlin backing fields), accessible. */
  private static List<Field> fields(Class<?> cls) {
    List<Field> out = new ArrayList<>();
    // Every non-static, non-transient declared field is read and written here, private ones
    // included, while Firestore maps only public fields and public getters and setters.
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().contains("$")) continue;
        f.setAccessible(true);
        out.add(f);
      }
    }
    return out;
  }

  /** An annotation on the property's field or on its getter (Kotlin puts it on one or the other). */
  private static boolean has(Field f, Class<? extends java.lang.annotation.Annotation> a) {
    if (f.isAnnotationPresent(a)) return true;
    String n = f.getName();
    String getter = n.startsWith("is") ? n : "get" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
    try {
      AnnotatedElement m = f.getDeclaringClass().getDeclaredMethod(getter);
      return m.isAnnotationPresent(a);
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /** Order of stored values as Firestore sorts them: null, booleans, numbers, timestamps, strings, then the rest. */
  static int compare(Object a, Object b) {
    int ra = rank(a), rb = rank(b);
    if (ra != rb) return Integer.compare(ra, rb);
    if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
    if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
    if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
    if (a instanceof String) return ((String) a).compareTo((String) b);
    // Lists, maps and references all share the last rank here and are ordered by their toString
    // text, while Firestore ranks references, arrays and maps as separate groups and compares them
    // by content.
    return String.valueOf(a).compareTo(String.valueOf(b));
  }

  private static int rank(Object v) {
    if (v == null) return 0;
    if (v instanceof Boolean) return 1;
    if (v instanceof Number) return 2;
    if (v instanceof Timestamp) return 3;
    if (v instanceof String) return 4;
    return 5;
  }

  static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
    return a == null ? b == null : a.equals(b);
  }

  /** The value at a dotted field path, or MISSING. */
  static final Object MISSING = new Object();

  static Object at(Map<String, Object> data, String path) {
    Object cur = data;
    for (String part : path.split("\\.")) {
      if (!(cur instanceof Map) || !asMap(cur).containsKey(part)) return MISSING;
      cur = asMap(cur).get(part);
    }
    return cur;
  }
}
