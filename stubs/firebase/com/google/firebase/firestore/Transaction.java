// Stand-in for the Firestore client (not served by any registry): a transaction of the in-memory replacement.
// It runs under the database's lock, reads the stored state and commits its writes together at the end.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
  public interface Function<TResult> {
    @Nullable TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
  }

  final List<Write> writes = new ArrayList<>();

  Transaction() {}

  @NonNull public DocumentSnapshot get(@NonNull DocumentReference ref) throws FirebaseFirestoreException { return ref.snapshot(); }

  @NonNull public Transaction set(@NonNull DocumentReference ref, @NonNull Object data) { return add(Write.set(ref, data, null)); }

  @NonNull public Transaction set(@NonNull DocumentReference ref, @NonNull Object data, @NonNull SetOptions options) { return add(Write.set(ref, data, options)); }

  @NonNull public Transaction update(@NonNull DocumentReference ref, @NonNull Map<String, Object> data) { return add(Write.update(ref, data)); }

  @NonNull public Transaction update(@NonNull DocumentReference ref, @NonNull String field, Object value, Object... moreFieldsAndValues) {
    return add(Write.update(ref, field, value, moreFieldsAndValues));
  }

  @NonNull public Transaction delete(@NonNull DocumentReference ref) { return add(Write.delete(ref)); }

  private Transaction add(Write w) {
    writes.add(w);
    return this;
  }
}
