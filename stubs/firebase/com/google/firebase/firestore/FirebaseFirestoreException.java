// Stand-in for the Firestore client (not served by any registry): its error type, with the status codes.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import com.google.firebase.FirebaseException;

/**
 * Status-coded error; unlike the library, this stub's Code has no value() or fromValue().
 */
public class FirebaseFirestoreException extends FirebaseException {
  public enum Code {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
    RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE,
    DATA_LOSS, UNAUTHENTICATED
  }

  private final Code code;

  public FirebaseFirestoreException(@NonNull String detailMessage, @NonNull Code code) {
    super(detailMessage);
    this.code = code;
  }

  public FirebaseFirestoreException(@NonNull String detailMessage, @NonNull Code code, Throwable cause) {
    super(detailMessage, cause);
    this.code = code;
  }

  @NonNull
  public Code getCode() { return code; }
}
