// Stand-in for the Firestore client (not served by any registry): a small working in-memory database per
// database id, with atomic writes, batches, transactions and snapshot listeners that fire after each write.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class FirebaseFirestore {
  private static final Map<String, FirebaseFirestore> INSTANCES = new HashMap<>();
  private static long lastMicros;

  private final String databaseId;
  /** Documents by full path; a stored map is never changed in place (each write stores a new one). */
  private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
  private final List<Registration<?>> listeners = new CopyOnWriteArrayList<>();

  private FirebaseFirestore(String databaseId) { this.databaseId = databaseId; }

  @NonNull
  public static FirebaseFirestore getInstance() { return getInstance("(default)"); }

  /** One instance per database id, shared by all callers. */
  @NonNull
  public static synchronized FirebaseFirestore getInstance(@NonNull String databaseId) {
    FirebaseFirestore db = INSTANCES.get(databaseId);
    if (db == null) INSTANCES.put(databaseId, db = new FirebaseFirestore(databaseId));
    return db;
  }

  /** Drops this instance: the next getInstance for its database id starts empty. */
  @NonNull
  public Task<Void> terminate() {
    synchronized (FirebaseFirestore.class) { INSTANCES.remove(databaseId, this); }
    listeners.clear();
    return Tasks.forResult(null);
  }

  @NonNull
  public CollectionReference collection(@NonNull String collectionPath) { return new CollectionReference(this, collectionPath); }

  @NonNull
  public DocumentReference document(@NonNull String documentPath) { return new DocumentReference(this, documentPath); }

  @NonNull
  public WriteBatch batch() { return new WriteBatch(this); }

  /** Runs the function and commits its writes in one step; the task fails (and nothing is written) if it throws. */
  @NonNull
  public <T> Task<T> runTransaction(@NonNull Transaction.Function<T> function) {
    T result;
    try {
      synchronized (this) {
        Transaction tx = new Transaction();
        result = function.apply(tx);
        applyLocked(tx.writes);
      }
    } catch (Exception e) {
      return Tasks.forException(e);
    }
    notifyListeners();
    return Tasks.forResult(result);
  }

  // ---- the store ----

  /** The server's time, strictly increasing so that writes keep their order. */
  static synchronized Timestamp serverTime() {
    Instant now = Instant.now();
    long micros = Math.max(now.getEpochSecond() * 1_000_000L + now.getNano() / 1000, lastMicros + 1);
    lastMicros = micros;
    return new Timestamp(micros / 1_000_000L, (int) (micros % 1_000_000L) * 1000);
  }

  synchronized Map<String, Object> read(String path) { return docs.get(path); }

  /** Documents whose path passes the test, in path (that is, document id) order. */
  synchronized List<Map.Entry<String, Map<String, Object>>> scan(Predicate<String> inScope) {
    List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) if (inScope.test(e.getKey())) out.add(e);
    return out;
  }

  Task<Void> commit(List<Write> writes) {
    try {
      synchronized (this) { applyLocked(writes); }
    } catch (FirebaseFirestoreException e) {
      return Tasks.forException(e);
    }
    notifyListeners();
    return Tasks.forResult(null);
  }

  /** Applies all writes or none (an update of a missing document fails the lot). */
  private void applyLocked(List<Write> writes) throws FirebaseFirestoreException {
    Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
    for (Write w : writes) {
      Map<String, Object> old = changed.containsKey(w.path) ? changed.get(w.path) : docs.get(w.path);
      changed.put(w.path, w.applyTo(old));
    }
    for (Map.Entry<String, Map<String, Object>> e : changed.entrySet()) {
      if (e.getValue() == null) docs.remove(e.getKey());
      else docs.put(e.getKey(), e.getValue());
    }
  }

  <S> ListenerRegistration listen(Supplier<S> snapshot, EventListener<S> listener) {
    Registration<S> r = new Registration<>(snapshot, listener);
    listeners.add(r);
    r.fire();
    return r;
  }

  private void notifyListeners() {
    for (Registration<?> r : listeners) r.fire();
  }

  private final class Registration<S> implements ListenerRegistration {
    private final Supplier<S> snapshot;
    private final EventListener<S> listener;
    private boolean removed;
    private boolean fired;
    private S last;

    Registration(Supplier<S> snapshot, EventListener<S> listener) {
      this.snapshot = snapshot;
      this.listener = listener;
    }

    /** Hands the listener the current result if it differs from the last one it got. */
    synchronized void fire() {
      if (removed) return;
      S now = snapshot.get();
      if (fired && now.equals(last)) return;
      fired = true;
      last = now;
      listener.onEvent(now, null);
    }

    @Override
    public synchronized void remove() {
      removed = true;
      listeners.remove(this);
    }
  }
}
