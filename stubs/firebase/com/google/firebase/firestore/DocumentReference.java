// Stand-in for the Firestore client (not served by any registry): a document of the in-memory replacement.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;

public class DocumentReference {
  private final FirebaseFirestore firestore;
  private final String path;

  DocumentReference(FirebaseFirestore firestore, String path) {
    if (path.isEmpty() || path.split("/").length % 2 != 0) throw new IllegalArgumentException("Invalid document reference: " + path);
    this.firestore = firestore;
    this.path = path;
  }

  @NonNull public FirebaseFirestore getFirestore() { return firestore; }

  @NonNull public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

  @NonNull public String getPath() { return path; }

  @NonNull public CollectionReference getParent() { return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/'))); }

  @NonNull public CollectionReference collection(@NonNull String collectionPath) { return new CollectionReference(firestore, path + "/" + collectionPath); }

  /**
   * Reads the in-memory store and returns an already completed task, unlike the Firebase client,
   * whose get completes asynchronously from server or cache.
   */
  @NonNull public Task<DocumentSnapshot> get() { return Tasks.forResult(snapshot()); }

  @NonNull public Task<Void> set(@NonNull Object data) { return set(data, null); }

  @NonNull public Task<Void> set(@NonNull Object data, SetOptions options) { return commit(Write.set(this, data, options)); }

  /** Fails with NOT_FOUND when the document doesn't exist; dotted keys reach into nested maps. */
  @NonNull public Task<Void> update(@NonNull Map<String, Object> data) { return commit(Write.update(this, data)); }

  @NonNull public Task<Void> update(@NonNull String field, Object value, Object... moreFieldsAndValues) {
    return commit(Write.update(this, field, value, moreFieldsAndValues));
  }

  @NonNull public Task<Void> delete() { return commit(Write.delete(this)); }

  /** The listener gets the document at once and again after every write that changes it. */
  @NonNull public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
    return firestore.listen(this::snapshot, listener);
  }

  DocumentSnapshot snapshot() { return new DocumentSnapshot(this, firestore.read(path)); }

  private Task<Void> commit(Write w) { return firestore.commit(Collections.singletonList(w)); }

  @Override public boolean equals(Object o) {
    return o instanceof DocumentReference && ((DocumentReference) o).firestore == firestore && ((DocumentReference) o).path.equals(path);
  }

  @Override public int hashCode() { return path.hashCode(); }

  @Override public String toString() { return "DocumentReference(" + path + ")"; }
}
