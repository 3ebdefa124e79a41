// Stand-in for the Firestore client (not served by any registry): SetOptions of the in-memory replacement.
package com.google.firebase.firestore;

public final class SetOptions {
  final boolean merge;

  private SetOptions(boolean merge) { this.merge = merge; }

  /** set() then merges the given fields into the stored document instead of replacing it. */
  public static SetOptions merge() { return new SetOptions(true); }
}
