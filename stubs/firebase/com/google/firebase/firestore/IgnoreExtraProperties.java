// Stand-in for the Firestore client (not served by any registry): annotation @IgnoreExtraProperties of the in-memory replacement.
// Stored fields a class lacks are skipped when mapping (the stand-in always skips them).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IgnoreExtraProperties {}
