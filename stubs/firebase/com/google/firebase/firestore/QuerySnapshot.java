// Stand-in for the Firestore client (not served by any registry): the result of a query of the in-memory replacement.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
  private final List<DocumentSnapshot> documents;

  QuerySnapshot(List<DocumentSnapshot> documents) { this.documents = documents; }

  @NonNull public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(documents); }

  public boolean isEmpty() { return documents.isEmpty(); }

  public int size() { return documents.size(); }

  @NonNull @Override public Iterator<QueryDocumentSnapshot> iterator() {
    List<QueryDocumentSnapshot> out = new ArrayList<>();
    for (DocumentSnapshot d : documents) out.add((QueryDocumentSnapshot) d);
    return out.iterator();
  }

  @NonNull public <T> List<T> toObjects(@NonNull Class<T> clazz) {
    List<T> out = new ArrayList<>();
    for (DocumentSnapshot d : documents) out.add(d.toObject(clazz));
    return out;
  }

  /**
   * The behavior argument is ignored here, unlike Firestore, which uses it to decide how pending
   * server timestamps are read.
   */
  @NonNull public <T> List<T> toObjects(@NonNull Class<T> clazz, @NonNull DocumentSnapshot.ServerTimestampBehavior behavior) { return toObjects(clazz); }

  @Override public boolean equals(Object o) { return o instanceof QuerySnapshot && ((QuerySnapshot) o).documents.equals(documents); }

  @Override public int hashCode() { return documents.hashCode(); }
}
