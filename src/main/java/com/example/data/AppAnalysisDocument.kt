package com.example.data

// ─── In-Depth App Analysis ────────────────────────────────────────────────────

data class AppAnalysisDocument(
    val generatedAtLabel: String,
    val snapshot: AppAnalysisSnapshot,
    val kpis: List<Pair<String, String>>,
    val rbacMatrix: List<RbacMatrixRow>,
    val sections: List<AppAnalysisSection>,
    val firestoreCollections: List<Pair<String, String>>
)
