// Stand-in for the Firestore client (not served by any registry): one pending write (set, merge, update or
// delete) of the in-memory replacement, applied to a document's stored map.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

final class Write {
  private enum Kind { SET, MERGE, UPDATE, DELETE }

  final String path;
  private final Kind kind;
  private final Map<String, Object> data;

  private Write(DocumentReference ref, Kind kind, Map<String, Object> data) {
    this.path = ref.getPath();
    this.kind = kind;
    this.data = data;
  }

  static Write set(DocumentReference ref, Object data, SetOptions options) {
    return new Write(ref, options != null && options.merge ? Kind.MERGE : Kind.SET, Mapping.objectToMap(data));
  }

  static Write update(DocumentReference ref, Map<String, Object> fields) {
    return new Write(ref, Kind.UPDATE, Mapping.asMap(Mapping.toStored(fields)));
  }

  static Write update(DocumentReference ref, String field, Object value, Object... moreFieldsAndValues) {
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put(field, value);
    // A trailing field name with no value after it is silently dropped here, while Firestore
    // throws when the field and value arguments do not pair up.
    for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
    return update(ref, fields);
  }

  static Write delete(DocumentReference ref) { return new Write(ref, Kind.DELETE, null); }

  /** The document after this write (null: deleted). */
  Map<String, Object> applyTo(Map<String, Object> old) throws FirebaseFirestoreException {
    if (kind == Kind.DELETE) return null;
    if (kind == Kind.UPDATE && old == null) {
      throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
    }
    Map<String, Object> doc = kind == Kind.SET || old == null ? new LinkedHashMap<>() : Mapping.asMap(Mapping.copy(old));
    if (kind == Kind.UPDATE) {
      for (Map.Entry<String, Object> e : data.entrySet()) put(doc, e.getKey().split("\\."), e.getValue());
    } else {
      putLeaves(doc, data, new String[0]);
    }
    return doc;
  }

  /** set() writes nested maps leaf by leaf, so that a merge keeps the stored siblings. */
  private static void putLeaves(Map<String, Object> doc, Map<String, Object> data, String[] prefix) {
    for (Map.Entry<String, Object> e : data.entrySet()) {
      String[] path = java.util.Arrays.copyOf(prefix, prefix.length + 1);
      path[prefix.length] = e.getKey();
      if (e.getValue() instanceof Map && !Mapping.asMap(e.getValue()).isEmpty()) putLeaves(doc, Mapping.asMap(e.getValue()), path);
      else put(doc, path, e.getValue());
    }
  }

  private static void put(Map<String, Object> doc, String[] path, Object value) {
    Map<String, Object> cur = doc;
    for (int i = 0; i < path.length - 1; i++) {
      Object next = cur.get(path[i]);
      if (!(next instanceof Map)) cur.put(path[i], next = new LinkedHashMap<String, Object>());
      cur = Mapping.asMap(next);
    }
    String last = path[path.length - 1];
    Object resolved = resolve(value, cur.containsKey(last) ? cur.get(last) : Mapping.MISSING);
    if (resolved == Mapping.MISSING) cur.remove(last);
    else cur.put(last, resolved);
  }

  /** Resolves FieldValue sentinels (also inside maps written whole) against the stored value. */
  private static Object resolve(Object value, Object old) {
    if (value instanceof FieldValue) return ((FieldValue) value).apply(old);
    if (value instanceof Map) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<String, Object> e : Mapping.asMap(value).entrySet()) {
        Object v = resolve(e.getValue(), Mapping.MISSING);
        if (v != Mapping.MISSING) out.put(e.getKey(), v);
      }
      return out;
    }
    return Mapping.copy(value);
  }
}
