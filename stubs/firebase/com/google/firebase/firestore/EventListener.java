// Stand-in for the Firestore client (not served by any registry): a snapshot listener of the in-memory replacement.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
  void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
