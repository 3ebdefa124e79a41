/*
 * Builds one signed-in user's view model and keeps its state streams live for the tests.
 * Construction order matters. The user signs in first to get a uid, then the repository and view
 * model are built for that uid, then every listed stream and the snackbar messages are collected
 * on the main dispatcher. Finally it waits until the profile loads. Tests advance work with
 * settle(), which runs queued main-looper tasks, and with until(), which polls a condition because
 * Firestore results arrive on other threads. close() must run at the end of each test.
 */
package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.data.PortalRole
import com.example.data.TruckwalaRepository
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * One signed-in user's real view model on the real repository over the Firestore stand-in, with
 * every stream collected (as the shell does) and the snackbar messages recorded.
 */
internal class VmHarness(
    val email: String,
    role: PortalRole = PortalRole.SHIPPER,
    val name: String = "Asha Rao",
) {
    val app: Application = ApplicationProvider.getApplicationContext()
    /** The app's database, which the backend stand-in also reads; close() empties it. */
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Runs during construction, before repo and vm, because the view model is built for this uid.
     */
    val uid: String = signIn()
    val repo = TruckwalaRepository(db, app)
    private val store = ViewModelStore()
    /**
     * Built through a ViewModelStore that this harness owns, so close() can clear it and trigger
     * the view model's cleanup.
     */
    val vm: TruckwalaViewModel = ViewModelProvider(
        store, viewModelFactory { initializer { TruckwalaViewModel(repo, uid, name, email, role, true) } }
    )[TruckwalaViewModel::class.java]
    val messages = mutableListOf<String>()
    /**
     * Collectors run on Dispatchers.Main, which under Robolectric is the main looper. They only
     * advance when settle() idles that looper. The scope must be declared before init, which uses
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Every stream listed here gets an empty collector, so each one stays subscribed and its value
     * keeps updating while tests read .value.
     */
    init {
        with(vm) {
            listOf(
                profileState, isAdmin, effectiveRole, allowedTabs, systemConfigState, managedDirectoryState,
                auditLogsState, platformFeeLedgerState, inspectedUserTripsState, ownKycState, adminKycQueueState,
                whatsappAlertsState, emailNotificationsState, tripsState, bidsState, loadsState, returnTrucksState,
                fleetVehiclesState, fleetDriversState, walletTransactionsState, userWalletRequestsState,
                adminWalletRequestsState, adminRecoveryRequestsState, activeTrackTrip, liveTelemetryState,
            ).forEach { flow -> scope.launch { flow.collect {} } }
        }
        // Records every snackbar message in order. Tests search this list, and until() includes it
        // in its timeout message.
        scope.launch { vm.snackbarMessages.collect { messages += it } }
        // Construction blocks until the profile has loaded, so data(vm.profileState) works as soon
        // as the harness exists.
        until("the workspace") { vm.profileState.value is UiState.Success }
    }

    /** Signs this user in again (the device has one Firebase user at a time). */
    fun signIn(): String = runBlocking {
        // Tries to create the account first and falls back to signing in when that fails. This
        // lets several tests reuse the same email. If both attempts fail, the error is thrown.
        val auth = Firebase.auth
        runCatching { auth.createUserWithEmailAndPassword(email, PASSWORD).await() }
            .recoverCatching { auth.signInWithEmailAndPassword(email, PASSWORD).await() }
            .getOrThrow().user!!.uid
    }

    /**
     * Returns the loaded data, or throws with the current state when the stream is not Success
     * yet. Inside until() such a throw simply counts as not yet.
     */
    fun <T> data(flow: StateFlow<UiState<T>>): T {
        val state = flow.value
        check(state is UiState.Success) { "not loaded: $state" }
        return state.data
    }

    fun profile() = data(vm.profileState)

    /** Writes profile fields straight to the store, as another device or the console would. */
    fun setProfile(vararg fields: Pair<String, Any>) {
        // After the write, settle() runs whatever main-looper work is already queued. Tests still
        // wait with until() when the change must arrive through a snapshot listener.
        runBlocking { db.collection("users").document(uid).update(mapOf(*fields)).await() }
        settle()
    }

    /**
     * Runs every task queued on the paused main looper, including coroutines dispatched to Main.
     */
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    fun until(what: String, check: () -> Boolean) {
        // Up to 400 rounds of settle, check and a 5 ms sleep. That is at least 2 seconds of
        // sleeping before the test fails.
        repeat(400) {
            settle()
            // An exception in the check, such as data() on a stream that has not loaded, counts as
            // false and the polling continues.
            if (runCatching(check).getOrDefault(false)) return
            Thread.sleep(5)
        }
        fail("Timed out waiting for $what; messages: $messages")
    }

    fun close() {
        // Collectors are cancelled before the store is cleared, so nothing keeps collecting from a
        // view model that is being torn down.
        scope.cancel()
        store.clear()
        Firebase.auth.signOut()
        db.terminate()
    }

    companion object {
        const val PASSWORD = "Truck#2024"
    }
}
