// Stand-in for Google Play Billing (the Play Store can't be had here). It answers unpaid: the
// connection sets up OK and queryPurchasesAsync returns the purchases in BillingClient.purchases,
// which is empty. Only test code fills that list, to play a user who has paid.
package com.android.billingclient.api

import android.content.Context

class BillingResult(val responseCode: Int)

class Purchase(val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class BillingClient private constructor() {
    object BillingResponseCode {
        const val OK = 0
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder {
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun enablePendingPurchases() = this
        fun build() = BillingClient()
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        /** The user's purchases: empty (unpaid) unless a test adds some. */
        val purchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }
}

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), BillingClient.purchases.toList())
