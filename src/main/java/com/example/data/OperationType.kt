/*
 * The kind of Firestore operation that failed, as reported by handleFirestoreError.
 */
package com.example.data

enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write"),
}
