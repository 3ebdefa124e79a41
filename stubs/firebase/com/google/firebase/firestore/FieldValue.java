// Stand-in for the Firestore client (not served by any registry): FieldValue sentinels of the in-memory
// replacement, resolved against the stored value when a write is applied.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FieldValue {
  enum Kind { SERVER_TIMESTAMP, INCREMENT, DELETE, ARRAY_UNION, ARRAY_REMOVE }

  final Kind kind;
  final Object operand;

  private FieldValue(Kind kind, Object operand) {
    this.kind = kind;
    this.operand = operand;
  }

  public static FieldValue serverTimestamp() { return new FieldValue(Kind.SERVER_TIMESTAMP, null); }

  public static FieldValue delete() { return new FieldValue(Kind.DELETE, null); }

  public static FieldValue increment(long l) { return new FieldValue(Kind.INCREMENT, l); }

  public static FieldValue increment(double d) { return new FieldValue(Kind.INCREMENT, d); }

  public static FieldValue arrayUnion(Object... elements) { return new FieldValue(Kind.ARRAY_UNION, Mapping.toStored(Arrays.asList(elements))); }

  public static FieldValue arrayRemove(Object... elements) { return new FieldValue(Kind.ARRAY_REMOVE, Mapping.toStored(Arrays.asList(elements))); }

  /** The new value of a field that held {@code old} (Mapping.MISSING if absent); Mapping.MISSING means remove it. */
  Object apply(Object old) {
    switch (kind) {
      case SERVER_TIMESTAMP: return FirebaseFirestore.serverTime();
      case DELETE: return Mapping.MISSING;
      case INCREMENT: {
        Number base = old instanceof Number ? (Number) old : 0L;
        if (base instanceof Long && operand instanceof Long) return (Long) base + (Long) operand;
        return base.doubleValue() + ((Number) operand).doubleValue();
      }
      default: {
        List<Object> out = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
        for (Object e : (List<?>) operand) {
          if (kind == Kind.ARRAY_REMOVE) while (out.remove(e)) { }
          else if (!out.contains(e)) out.add(e);
        }
        return out;
      }
    }
  }
}
