/*
 * Adapts the view model to a four-argument function whose invoke passes the record, status, string
 * and flag, in that order, to adminReviewKyc.
 */
package com.example

import com.example.data.KycStatus
import com.example.data.KycVerificationRecord
import com.example.ui.TruckwalaViewModel

internal class AdminReviewKyc(private val viewModel: TruckwalaViewModel) : (KycVerificationRecord, KycStatus, String, Boolean) -> Unit {
    override fun invoke(record: KycVerificationRecord, decision: KycStatus, notes: String, suspendOnFraud: Boolean) = viewModel.adminReviewKyc(record, decision, notes, suspendOnFraud)
}
