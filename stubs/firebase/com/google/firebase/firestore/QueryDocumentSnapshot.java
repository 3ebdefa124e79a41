// Stand-in for the Firestore client (not served by any registry): a document in a query result (always exists).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
  QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) { super(reference, data); }

  @NonNull @Override public Map<String, Object> getData() { return super.getData(); }

  @NonNull @Override public <T> T toObject(@NonNull Class<T> valueType) { return super.toObject(valueType); }

  @NonNull @Override public <T> T toObject(@NonNull Class<T> valueType, @NonNull ServerTimestampBehavior behavior) { return super.toObject(valueType); }
}
