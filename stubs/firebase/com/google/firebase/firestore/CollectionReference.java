// Stand-in for the Firestore client (not served by any registry): a collection of the in-memory replacement.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;

public class CollectionReference extends Query {
  private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();
  private final String path;

  CollectionReference(FirebaseFirestore firestore, String path) {
    super(firestore, path);
    if (path.isEmpty() || path.split("/").length % 2 != 1) throw new IllegalArgumentException("Invalid collection reference: " + path);
    this.path = path;
  }

  @NonNull public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

  @NonNull public String getPath() { return path; }

  @Nullable public DocumentReference getParent() {
    int slash = path.lastIndexOf('/');
    return slash < 0 ? null : new DocumentReference(getFirestore(), path.substring(0, slash));
  }

  /** A new document with a random 20-character id. */
  @NonNull public DocumentReference document() {
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
    return document(id.toString());
  }

  @NonNull public DocumentReference document(@NonNull String documentPath) { return new DocumentReference(getFirestore(), path + "/" + documentPath); }

  /**
   * add completes its task before returning because the write is applied at once in memory; the
   * Firebase client's task completes later.
   */
  @NonNull public Task<DocumentReference> add(@NonNull Object data) {
    DocumentReference ref = document();
    Task<Void> written = ref.set(data);
    return written.isSuccessful() ? Tasks.forResult(ref) : Tasks.forException(written.getException());
  }
}
