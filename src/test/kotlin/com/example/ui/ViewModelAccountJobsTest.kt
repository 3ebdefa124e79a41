/*
 * Drives one user's view model through the wallet, KYC and alert-settings flows against the shared
 * backend, using VmHarness for each signed-in user. A second harness signed in as the admin
 * account plays the reviewer, so each test checks both sides: the requester's own streams and the
 * admin queues. Writes land asynchronously, so every step waits with until() on a stream condition
 * instead of a fixed delay. Harnesses made through user() are recorded and closed after each test.
 */
package com.example.ui

import com.example.data.KycStatus
import com.example.data.PortalRole
import com.example.data.WalletApprovalRequest
import com.example.data.WalletRequestType
import com.example.data.WhatsAppAlertType
import com.example.data.defaultEmailAlertTypes
import com.example.host.LocalBackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wallet requests and their review, KYC and its review, WhatsApp and email alerts, through the view model. */
@RunWith(RobolectricTestRunner::class)
class ViewModelAccountJobsTest {
    /**
     * Every harness made in a test, kept so tearDown can cancel its collectors and sign it out
     * even when an assertion fails midway.
     */
    private val opened = mutableListOf<VmHarness>()
    private fun user(email: String, name: String = "Asha Rao") =
        VmHarness(email, PortalRole.SHIPPER, name).also { opened += it }

    /**
     * Also stops LocalBackendServer, so a server started in the alerts test does not carry over
     * into the next test.
     */
    @After fun tearDown() {
        opened.forEach { it.close() }
        LocalBackendServer.stop()
    }

    @Test fun walletRequestsWaitForTheAdminsReview() {
        val s = user("shipper.wallet@mail.test")
        val before = s.profile().walletBalance
        s.vm.rechargeWalletViaUpi(5_000, "asha@okaxis", "Google Pay")
        s.until("the recharge request") { s.data(s.vm.userWalletRequestsState).size == 1 }

        // Filled by the withdrawal callback. It stays null until the callback runs, so the `!!`
        // below fails the test if settle() did not deliver the result.
        var withdrawal: Result<WalletApprovalRequest>? = null
        s.vm.withdrawWalletViaUpi(2_000, "asha@okaxis", true) { withdrawal = it }
        s.settle()
        // Without verified KYC, a UPI withdrawal is refused in two ways: a restriction notice with
        // this title, and a failed Result in the callback.
        assertEquals("KYC Required for UPI Withdrawals", s.vm.kycRestrictionNotice.value?.title)
        assertTrue(withdrawal!!.isFailure)
        // Marks KYC as verified directly in the profile document, so the same withdrawal call now
        // passes the check and adds the second request.
        s.setProfile("kycStatus" to KycStatus.VERIFIED.apiValue)
        s.vm.withdrawWalletViaUpi(2_000, "asha@okaxis", true) { withdrawal = it }
        s.until("the withdrawal request") { s.data(s.vm.userWalletRequestsState).size == 2 }
        assertTrue(withdrawal!!.isSuccess)
        assertEquals("asha@okaxis", s.profile().upiId)
        // Neither request moves money on submission. The balance changes only once the admin
        // reviews them.
        assertEquals(before, s.profile().walletBalance)

        // Signing in as the admin replaces the shipper as the device's Firebase user. The
        // shipper's harness keeps reading through its already-running streams.
        val admin = user("admin@mail.example", "Ops Admin")
        admin.until("the admin queue") { admin.vm.isAdmin.value && admin.data(admin.vm.adminWalletRequestsState).size == 2 }
        // Splits the queue by requestType: the recharge on one side, everything else on the other.
        // single() then asserts there is exactly one of each.
        val (recharges, withdrawals) = admin.data(admin.vm.adminWalletRequestsState)
            .partition { it.requestType == WalletRequestType.RECHARGE.apiValue }
        admin.vm.adminReviewWalletRequest(recharges.single(), true, "UTR matched")
        admin.until("the approval") { "Approved & credited ₹5,000 to Asha Rao's Wallet." in admin.messages }
        admin.vm.adminReviewWalletRequest(withdrawals.single(), false, "Beneficiary mismatch")
        // The shipper sees both outcomes on its own requests: one APPROVED and one REJECTED.
        s.until("the reviewed requests") {
            s.data(s.vm.userWalletRequestsState).map { it.status }.toSet() == setOf("APPROVED", "REJECTED")
        }
        // Worked number: only the approved 5,000 recharge is credited, and the rejected 2,000
        // withdrawal leaves the balance alone, so the result is before + 5,000.
        assertEquals(before + 5_000, s.profile().walletBalance)
    }

    @Test fun kycGoesToTheAdminQueueAndOnlyAnAdminDecides() {
        val s = user("shipper.kyc@mail.test")
        s.vm.submitKycVerification(
            PortalRole.SHIPPER, "Asha Rao", "Rao Logistics", "ABCDE1234F", "234567890123", "", "", "", "", "",
            "HDFC0001234", "asha@okaxis", "Hinjewadi, Pune", "9876543210", "pan.pdf", "gst.pdf", "selfie.jpg",
        )
        // Submitting the dossier puts it in PENDING_REVIEW and copies that status onto the
        // profile.
        s.until("the dossier") { s.data(s.vm.ownKycState)?.status == KycStatus.PENDING_REVIEW.apiValue }
        assertEquals(KycStatus.PENDING_REVIEW.apiValue, s.profile().kycStatus)
        // The applicant calls the admin review on its own dossier. After settling, the status is
        // still PENDING_REVIEW, so a non-admin cannot decide.
        s.vm.adminReviewKyc(s.data(s.vm.ownKycState)!!, KycStatus.VERIFIED, "self approval")
        s.settle()
        assertEquals(KycStatus.PENDING_REVIEW.apiValue, s.data(s.vm.ownKycState)!!.status)

        val admin = user("admin@mail.example", "Ops Admin")
        admin.until("the KYC queue") { admin.data(admin.vm.adminKycQueueState).size == 1 }
        admin.vm.adminReviewKyc(admin.data(admin.vm.adminKycQueueState).single(), KycStatus.VERIFIED, "Documents match")
        // One admin decision updates both the dossier and the profile's kycStatus to VERIFIED.
        s.until("the decision") {
            s.data(s.vm.ownKycState)?.status == KycStatus.VERIFIED.apiValue && s.profile().kycStatus == KycStatus.VERIFIED.apiValue
        }
    }

    @Test fun alertSettingsSaveAndQueuedEmailsFlush() {
        val s = user("shipper.alerts@mail.test")
        var saved: Result<Unit>? = null
        s.vm.saveWhatsAppSettings(true, "+91 98765 43210", listOf(WhatsAppAlertType.LIVE_GPS.apiValue)) { saved = it }
        s.until("the WhatsApp settings") { s.profile().whatsappPhone == "+91 98765 43210" }
        assertTrue(saved!!.isSuccess)
        assertEquals(listOf("LIVE_GPS"), s.profile().whatsappAlertTypes)

        s.vm.saveEmailNotificationSettings(true, "Asha.Alerts@mail.test", defaultEmailAlertTypes)
        // The notification email is stored lower-cased: the mixed-case address passed above comes
        // back all lower case.
        s.until("the email settings") { s.profile().notificationEmail == "asha.alerts@mail.test" }
        s.vm.sendTestAutoEmail()
        // The test email is only queued at this point, because the backend server has not been
        // started yet.
        s.until("the queued test email") {
            s.data(s.vm.emailNotificationsState).any { it.referenceCode == "TEST-EMAIL" && it.recipientEmail == "asha.alerts@mail.test" }
        }
        // The flush needs the backend running. Once the server is up, the single queued email is
        // dispatched and marked SENT.
        LocalBackendServer.start()
        s.vm.flushQueuedAutoEmails()
        s.until("the dispatch") {
            "Dispatched 1 queued email(s)." in s.messages && s.data(s.vm.emailNotificationsState).all { it.deliveryStatus == "SENT" }
        }
        // Both counts are 1, because the test email is the only email alert this user has.
        s.vm.markAllEmailNotificationsRead()
        s.until("all read") { "Marked 1 email alert(s) as read." in s.messages && s.data(s.vm.emailNotificationsState).all { it.read } }
    }
}
