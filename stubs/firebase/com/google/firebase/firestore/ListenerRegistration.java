// Stand-in for the Firestore client (not served by any registry): the handle of a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
  void remove();
}
