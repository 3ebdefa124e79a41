// Stand-in for the Firestore client (not served by any registry): a read of one document of the in-memory
// replacement, with typed getters and mapping to the app's classes.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.firebase.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
  /** Server timestamps resolve when written here, so every behaviour reads the same value. */
  public enum ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

  private final DocumentReference reference;
  private final Map<String, Object> data;

  DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
    this.reference = reference;
    this.data = data;
  }

  @NonNull public String getId() { return reference.getId(); }

  @NonNull public DocumentReference getReference() { return reference; }

  public boolean exists() { return data != null; }

  @Nullable public Map<String, Object> getData() { return data == null ? null : Mapping.asMap(Mapping.copy(data)); }

  public boolean contains(@NonNull String field) { return data != null && Mapping.at(data, field) != Mapping.MISSING; }

  /** The value at a (dotted) field path, or null. */
  @Nullable public Object get(@NonNull String field) {
    Object v = data == null ? null : Mapping.at(data, field);
    return v == Mapping.MISSING ? null : Mapping.copy(v);
  }

  @Nullable public String getString(@NonNull String field) { return (String) get(field); }

  @Nullable public Long getLong(@NonNull String field) {
    Number n = (Number) get(field);
    return n == null ? null : n.longValue();
  }

  @Nullable public Double getDouble(@NonNull String field) {
    Number n = (Number) get(field);
    return n == null ? null : n.doubleValue();
  }

  @Nullable public Boolean getBoolean(@NonNull String field) { return (Boolean) get(field); }

  @Nullable public Timestamp getTimestamp(@NonNull String field) { return (Timestamp) get(field); }

  @Nullable public Date getDate(@NonNull String field) {
    Timestamp t = getTimestamp(field);
    return t == null ? null : t.toDate();
  }

  /** The document as an object of the class, or null if it doesn't exist. */
  @Nullable public <T> T toObject(@NonNull Class<T> valueType) {
    return data == null ? null : Mapping.toObject(data, valueType, reference);
  }

  @Nullable public <T> T toObject(@NonNull Class<T> valueType, @NonNull ServerTimestampBehavior behavior) { return toObject(valueType); }

  @Override public boolean equals(Object o) {
    return o instanceof DocumentSnapshot && ((DocumentSnapshot) o).reference.equals(reference) && Objects.equals(((DocumentSnapshot) o).data, data);
  }

  @Override public int hashCode() { return reference.hashCode(); }
}
