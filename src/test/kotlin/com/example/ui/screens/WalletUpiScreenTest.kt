/*
 * Tests WalletUpiScreen through VmHarness. wallet() signs a user in, composes the screen with
 * inputs collected from the view model, and routes callbacks to its wallet methods. Tests type
 * into tagged fields and press buttons, then wait on the view model's request list and the stored
 * profile. They cover a recharge blocked by a malformed UPI ID, a withdrawal saving its
 * beneficiary, a FASTag top-up drawn from the wallet, saving a default UPI ID, and an admin
 * approving one request and rejecting another. inRow scopes text lookups to one request's row, so
 * repeated labels don't clash.
 */
package com.example.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.AdminReviewWalletRequest
import com.example.OpenKycScreenAction
import com.example.data.KycStatus
import com.example.data.PortalRole
import com.example.ui.SubScreen
import com.example.ui.UiState
import com.example.ui.VmHarness
import com.example.ui.formatInr
import com.example.ui.theme.TruckwalaTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The WALLET sub-screen on the real view model and repository over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h9000dp")
class WalletUpiScreenTest {
    /**
     * No activity-launch checks here, so the plain compose rule is enough.
     */
    @get:Rule val compose = createComposeRule()
    private val opened = mutableListOf<VmHarness>()

    @After fun tearDown() = opened.forEach { it.close() }

    /** A signed-in user with the screen wired as the shell wires it. */
    private fun wallet(email: String, role: PortalRole = PortalRole.SHIPPER): VmHarness {
        // Tracked in opened, so tearDown closes it even after a failed assertion.
        val h = VmHarness(email, role).also { opened += it }
        compose.setContent {
            TruckwalaTheme {
                val profile by h.vm.profileState.collectAsState()
                val config by h.vm.systemConfigState.collectAsState()
                val transactions by h.vm.walletTransactionsState.collectAsState()
                val requests by h.vm.userWalletRequestsState.collectAsState()
                val processing by h.vm.isProcessingWalletTx.collectAsState()
                val isAdmin by h.vm.isAdmin.collectAsState()
                // Null until the profile loads. fromApi then receives a null status.
                val own = (profile as? UiState.Success)?.data
                WalletUpiScreen(
                    profile = own,
                    systemConfig = config,
                    walletTransactions = (transactions as? UiState.Success)?.data.orEmpty(),
                    walletRequests = (requests as? UiState.Success)?.data.orEmpty(),
                    isProcessing = processing,
                    kycStatus = KycStatus.fromApi(own?.kycStatus),
                    isAdmin = isAdmin,
                    onBackToTabs = { h.vm.closeSubScreen() },
                    onOpenKyc = OpenKycScreenAction(h.vm),
                    onRechargeWallet = { amount, vpa, app, ref -> h.vm.rechargeWalletViaUpi(amount, vpa, app, ref) },
                    onWithdrawWallet = { amount, vpa, save -> h.vm.withdrawWalletViaUpi(amount, vpa, save) {} },
                    onRechargeFastag = h.vm::rechargeFastag,
                    onSaveUpiId = h.vm::saveUserUpiId,
                    onReviewWallet = AdminReviewWalletRequest(h.vm),
                )
            }
        }
        return h
    }

    private fun type(tag: String, text: String) {
        // Clearing first makes each call replace the field's text rather than append to it.
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    private fun inRow(id: String, text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("wallet_request_$id")))

    @Test fun rechargeRequestRefusesABadUpiIdThenFilesAGoodOne() {
        val h = wallet("asha.recharge@mail.test")
        // Snapshot before any request, used to show that filing a recharge does not move money.
        val balance = h.profile().walletBalance
        compose.onNodeWithText("Complete KYC").performClick()
        // The KYC button only changes the view model's sub-screen. This content doesn't switch on
        // it, so the form stays usable afterwards.
        assertEquals(SubScreen.KYC_VERIFICATION, h.vm.subScreen.value)

        type("recharge_amount", "2000")
        // Nothing follows the @, so the validator shows its hint and keeps the request button
        // disabled.
        type("recharge_upi", "asha.rao@")
        compose.onNodeWithText("Enter a valid UPI ID, e.g. name@okaxis").assertExists()
        compose.onNodeWithText("Request Recharge").assertIsNotEnabled()

        type("recharge_upi", "asha.rao@okaxis")
        compose.onNodeWithText("PhonePe").performClick()
        type("recharge_reference", "UTR55001122")
        compose.onNodeWithText("Request Recharge").assertIsEnabled().performClick()
        h.until("the recharge request") { h.data(h.vm.userWalletRequestsState).isNotEmpty() }
        val request = h.data(h.vm.userWalletRequestsState).single()
        // Each stored field must echo what was typed or chosen: amount, UPI ID, app and reference.
        assertEquals(2_000L, request.amount)
        assertEquals("asha.rao@okaxis", request.upiId)
        assertEquals("PhonePe", request.upiApp)
        assertEquals("UTR55001122", request.externalRef)
        compose.waitForIdle()
        inRow(request.id, "Recharge ₹2,000").assertExists()
        inRow(request.id, "PENDING").assertExists()
        // Only an admin reviews requests; the wallet moves on approval.
        compose.onNodeWithText("Approve").assertDoesNotExist()
        // The balance is unchanged because a request is only filed here. A non-admin sees no
        // Approve button.
        assertEquals(balance, h.profile().walletBalance)
    }

    @Test fun withdrawalSavesTheBeneficiaryAsDefault() {
        val h = wallet("asha.withdraw@mail.test")
        // Marks the profile KYC-verified before the withdrawal form is used.
        h.setProfile("kycStatus" to KycStatus.VERIFIED.apiValue)
        type("withdraw_amount", "1000")
        type("withdraw_upi", "asha")
        // The handle chip inside the tagged row completes the typed name into asha@ybl.
        compose.onNode(hasText("@ybl") and hasAnyAncestor(hasTestTag("withdraw_upi_handles"))).performClick()
        compose.onNodeWithText("Save as my default UPI ID").performClick()
        compose.onNodeWithText("Request Withdrawal").performClick()
        h.until("the withdrawal") { h.data(h.vm.userWalletRequestsState).isNotEmpty() }
        val request = h.data(h.vm.userWalletRequestsState).single()
        assertEquals("WITHDRAWAL", request.requestType)
        assertEquals(1_000L, request.amount)
        // Saving the default is asynchronous, so the test polls the stored profile.
        h.until("the default UPI ID") { h.profile().upiId == "asha@ybl" }
        compose.waitForIdle()
        inRow(request.id, "Withdrawal ₹1,000").assertExists()
    }

    @Test fun fastagTopUpFromTheWalletAndTheSavedUpiId() {
        val h = wallet("apex.fastag@mail.test", PortalRole.FLEET_OWNER)
        // Snapshots both balances, so the top-up can be checked as a 500 move from wallet to
        // FASTag.
        val (walletBefore, fastag) = h.profile().let { it.walletBalance to it.fastagBalance }
        type("fastag_amount", "500")
        compose.onNodeWithText("Top Up FASTag").performClick()
        h.until("the FASTag balance") { h.profile().fastagBalance == fastag + 500 }
        assertEquals(walletBefore - 500, h.profile().walletBalance)
        compose.waitForIdle()
        // The new FASTag balance and the −₹500 wallet line must both appear on screen.
        compose.onNodeWithText("₹${formatInr(fastag + 500)}").assertExists()
        compose.onNodeWithText("−₹500").assertExists()

        type("default_upi", "apex.fleet@okicici")
        compose.onNodeWithText("Save UPI ID").performClick()
        h.until("the saved UPI ID") { h.profile().upiId == "apex.fleet@okicici" }
        // The confirmation text must be among the messages the harness collected.
        assertEquals(true, "Saved default UPI ID for Wallet transactions." in h.messages)
    }

    @Test fun adminApprovesOneRequestAndRejectsAnother() {
        val a = wallet("admin@mail.example")
        a.until("admin access") { a.vm.isAdmin.value }
        // Requests are filed through the view model directly, not the form, with amounts 1,500 and
        // 700 from the same account.
        a.vm.rechargeWalletViaUpi(1_500, "ops@okaxis", "Paytm", "")
        // Waits for the processing flag to clear, so the second request is not filed while the
        // first write is still running.
        a.until("the first request") { a.data(a.vm.userWalletRequestsState).size == 1 && !a.vm.isProcessingWalletTx.value }
        a.vm.rechargeWalletViaUpi(700, "ops@okaxis", "Paytm", "")
        a.until("the second request") { a.data(a.vm.userWalletRequestsState).size == 2 && !a.vm.isProcessingWalletTx.value }
        // Sorting by amount fixes which request is big (1,500) and which is small (700), whatever
        // order the list arrived in.
        val (big, small) = a.data(a.vm.userWalletRequestsState).sortedByDescending { it.amount }
        val before = a.profile().walletBalance
        compose.waitForIdle()

        inRow(big.id, "Approve").performClick()
        a.until("the approval") { a.data(a.vm.userWalletRequestsState).first { it.id == big.id }.status == "APPROVED" }
        // Approving credits the admin's own wallet by the request amount.
        assertEquals(before + 1_500, a.profile().walletBalance)
        // Row buttons stay disabled while a wallet write is processing, so the test waits for
        // Reject to become enabled before clicking.
        compose.waitUntil(5_000) { runCatching { inRow(small.id, "Reject").assertIsEnabled() }.isSuccess }
        inRow(small.id, "Reject").performClick()
        a.until("the rejection") { a.data(a.vm.userWalletRequestsState).first { it.id == small.id }.status == "REJECTED" }
        // Rejection leaves the balance at before + 1,500.
        assertEquals(before + 1_500, a.profile().walletBalance)
        compose.waitForIdle()
        inRow(big.id, "APPROVED").assertExists()
        inRow(small.id, "REJECTED").assertExists()
        compose.onNodeWithText("+₹1,500").assertExists()
        // With both requests decided, no Approve button remains anywhere on the screen.
        compose.onNodeWithText("Approve").assertDoesNotExist()
    }
}
