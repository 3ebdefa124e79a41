// Stand-in for the Firestore client (not served by any registry): writes committed together, all or none.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
  private final FirebaseFirestore firestore;
  private final List<Write> writes = new ArrayList<>();

  WriteBatch(FirebaseFirestore firestore) { this.firestore = firestore; }

  @NonNull public WriteBatch set(@NonNull DocumentReference ref, @NonNull Object data) { return add(Write.set(ref, data, null)); }

  @NonNull public WriteBatch set(@NonNull DocumentReference ref, @NonNull Object data, @NonNull SetOptions options) { return add(Write.set(ref, data, options)); }

  @NonNull public WriteBatch update(@NonNull DocumentReference ref, @NonNull Map<String, Object> data) { return add(Write.update(ref, data)); }

  @NonNull public WriteBatch update(@NonNull DocumentReference ref, @NonNull String field, Object value, Object... moreFieldsAndValues) {
    return add(Write.update(ref, field, value, moreFieldsAndValues));
  }

  @NonNull public WriteBatch delete(@NonNull DocumentReference ref) { return add(Write.delete(ref)); }

  /**
   * The batch stays usable and can be committed again after commit here, whereas Firestore throws
   * when a committed batch is changed or committed again.
   */
  @NonNull public Task<Void> commit() { return firestore.commit(new ArrayList<>(writes)); }

  private WriteBatch add(Write w) {
    writes.add(w);
    return this;
  }
}
