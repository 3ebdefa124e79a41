// Stand-in for the Firestore client (not served by any registry): annotation @ServerTimestamp of the in-memory replacement.
// A null Timestamp/Date property is written as the server's time.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServerTimestamp {}
