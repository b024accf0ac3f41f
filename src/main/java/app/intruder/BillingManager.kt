/*
 * Keeps one process-wide BillingClient and turns the user's subscription purchases into the VIP
 * flag stored through PrefHelper. startConnection connects; when setup reports OK, a subscription
 * query runs in a coroutine. Its result goes through handlePurchases, which writes the flag, and
 * so does any update the purchase listener receives. The connected field lets refreshPurchases
 * either query at once or reconnect first.
 */
package app.intruder

import android.annotation.SuppressLint
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.obnolin.applocker.utils.PrefHelper

class BillingManager private constructor(
    private val context: Context
) {

    private val purchaseListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
            handlePurchases(billingResult, purchases)
        }

    private val billingClient: BillingClient =
        BillingClient.newBuilder(context)
            .setListener(purchaseListener)
            .enablePendingPurchases()
            .build()

    private var connected = false
    private var job: Job? = null

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: BillingManager? = null

        /**
         * Synchronized so that concurrent first calls create only one instance; later calls ignore
         * their context argument and return the first instance.
         */
        @Synchronized
        fun getInstance(context: Context): BillingManager {
            if (instance == null) {
                instance = BillingManager(context)
            }
            return instance!!
        }
    }

    fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                // The BillingClient is ready. You can query purchases here.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    launchPurchaseQuery()
                }

            }

            override fun onBillingServiceDisconnected() {
                // Only the flag is cleared here and nothing reconnects, so the next
                // refreshPurchases call starts a new connection.
                connected = false
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        })
    }

    private fun handlePurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Code 0 is OK. Only PURCHASED entries count, so a list with one PENDING and one PURCHASED
        // subscription sets VIP to true, and a list of only PENDING ones sets it to false. An OK
        // result with a null list falls through to the last branch and clears VIP.
        if (billingResult.responseCode == 0 && purchases != null) {
            val actualPurchases = purchases.filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }

            PrefHelper.getInstance(context).isVip = actualPurchases.isNotEmpty()
        } else if (billingResult.responseCode == 1) {
            // Handle an error caused by a user cancelling the purchase flow.
            PrefHelper.getInstance(context).isVip = false
        } else {
            PrefHelper.getInstance(context).isVip = false
            // Handle any other error codes.
        }
    }

    private suspend fun queryPurchases() {
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

        // The billing-ktx queryPurchasesAsync extension suspends until Play answers, and its
        // result destructures into the response and the purchase list.
        val (billingResult, purchasesList) = withContext(Dispatchers.IO) {
            billingClient.queryPurchasesAsync(queryPurchasesParams)
        }
        handlePurchases(billingResult, purchasesList)
    }

    fun launchPurchaseQuery() {
        // Cancels the previous query before storing the new one, so job always refers to the
        // latest launch.
        job?.cancel()
        job = GlobalScope.launch(Dispatchers.IO) {
            queryPurchases()
        }
    }

    fun refreshPurchases() {
        if (connected) {
            launchPurchaseQuery()
        } else {
            startConnection()
        }
    }

}
