// Stand-in for the Firestore client (not served by any registry): a query of the in-memory replacement
// (filters, order, limit) over one collection, evaluated against the stored documents on each read.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
  public enum Direction { ASCENDING, DESCENDING }

  private final FirebaseFirestore firestore;
  private final String collectionPath;
  private final List<Predicate<Map<String, Object>>> filters;
  private final List<String> orderFields;
  private final List<Direction> orderDirections;
  private final long limit;

  Query(FirebaseFirestore firestore, String collectionPath) {
    this(firestore, collectionPath, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), -1);
  }

  private Query(FirebaseFirestore firestore, String collectionPath, List<Predicate<Map<String, Object>>> filters,
      List<String> orderFields, List<Direction> orderDirections, long limit) {
    this.firestore = firestore;
    this.collectionPath = collectionPath;
    this.filters = filters;
    this.orderFields = orderFields;
    this.orderDirections = orderDirections;
    this.limit = limit;
  }

  @NonNull public FirebaseFirestore getFirestore() { return firestore; }

  /** A document lacking the field never matches. */
  private Query where(String field, Predicate<Object> test) {
    List<Predicate<Map<String, Object>>> f = new ArrayList<>(filters);
    f.add(doc -> {
      Object v = Mapping.at(doc, field);
      return v != Mapping.MISSING && test.test(v);
    });
    return new Query(firestore, collectionPath, f, orderFields, orderDirections, limit);
  }

  @NonNull public Query whereEqualTo(@NonNull String field, Object value) {
    Object want = Mapping.toStored(value);
    return where(field, v -> Mapping.same(v, want));
  }

  @NonNull public Query whereIn(@NonNull String field, @NonNull List<?> values) {
    Object want = Mapping.toStored(values);
    // Any list is accepted here, and an empty one matches nothing, while Firestore throws for an
    // empty list in an in filter.
    return where(field, v -> ((List<?>) want).stream().anyMatch(w -> Mapping.same(v, w)));
  }

  @NonNull public Query orderBy(@NonNull String field) { return orderBy(field, Direction.ASCENDING); }

  /** Documents lacking the field drop out; ties go by document path. */
  @NonNull public Query orderBy(@NonNull String field, @NonNull Direction direction) {
    List<String> fields = new ArrayList<>(orderFields);
    List<Direction> dirs = new ArrayList<>(orderDirections);
    fields.add(field);
    dirs.add(direction);
    return new Query(firestore, collectionPath, filters, fields, dirs, limit).where(field, v -> true);
  }

  /** Applied after ordering. */
  @NonNull public Query limit(long limit) { return new Query(firestore, collectionPath, filters, orderFields, orderDirections, limit); }

  @NonNull public Task<QuerySnapshot> get() { return Tasks.forResult(snapshot()); }

  /** The listener gets the result at once and again after every write that changes it. */
  @NonNull public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
    // The listener runs synchronously on the calling thread, first inside this call and then
    // inside each commit, whereas Firestore delivers its events asynchronously.
    return firestore.listen(this::snapshot, listener);
  }

  QuerySnapshot snapshot() {
    String prefix = collectionPath + "/";
    List<Map.Entry<String, Map<String, Object>>> docs = firestore.scan(p -> p.startsWith(prefix) && p.indexOf('/', prefix.length()) < 0);
    docs.removeIf(e -> !filters.stream().allMatch(f -> f.test(e.getValue())));
    Comparator<Map.Entry<String, Map<String, Object>>> order = (a, b) -> 0;
    Direction last = Direction.ASCENDING;
    for (int i = 0; i < orderFields.size(); i++) {
      String field = orderFields.get(i);
      int sign = orderDirections.get(i) == Direction.DESCENDING ? -1 : 1;
      order = order.thenComparing((a, b) -> sign * Mapping.compare(Mapping.at(a.getValue(), field), Mapping.at(b.getValue(), field)));
      last = orderDirections.get(i);
    }
    int sign = last == Direction.DESCENDING ? -1 : 1;
    docs.sort(order.thenComparing((a, b) -> sign * a.getKey().compareTo(b.getKey())));
    List<DocumentSnapshot> out = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> e : docs) {
      // A limit of 0 gives an empty result here and a negative one means no limit, while Firestore
      // rejects any limit that is not positive.
      if (limit >= 0 && out.size() >= limit) break;
      out.add(new QueryDocumentSnapshot(new DocumentReference(firestore, e.getKey()), e.getValue()));
    }
    return new QuerySnapshot(out);
  }
}
