// Stand-in for the Firestore client (not served by any registry): annotation @DocumentId of the in-memory replacement.
// Fills a String or DocumentReference property with the document's id on read; not stored on write.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface DocumentId {}
