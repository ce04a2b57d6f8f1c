/*
 * Runs one-time in-app purchases and their consumption through Google Play Billing, wrapping its
 * callback API in coroutines. Each public suspend function builds its own BillingClient, waits for
 * connect to report a working connection, then issues its requests. Outcomes reach the caller only
 * through the onPurchases, onComplete and onCancel callbacks, never as return values or thrown
 * exceptions. For processPurchases the purchase result arrives later on the client's listener,
 * after the suspend function has already returned.
 */
package uniq.bible.base.ads

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object BillingManager {

    /**
     * Looks up productId as an INAPP product and opens the Play purchase screen for it. When the
     * user finishes, the listener set below chooses between onPurchases and onCancel.
     */
    suspend fun processPurchases(
        activity: Activity,
        productId: String,
        onPurchases: (List<Purchase>) -> Unit,
        onCancel: () -> Unit
    ) {
        try {
            val billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .setListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                    val code = billingResult.responseCode
                    if (
                        code == BillingClient.BillingResponseCode.OK ||
                        code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                    ) {
                        // Pending purchases are dropped here; for example, a result with one
                        // PENDING and one PURCHASED purchase delivers just the PURCHASED one.
                        val completed = purchases.orEmpty().filter {
                            it.purchaseState == Purchase.PurchaseState.PURCHASED
                        }
                        // A success with no purchase list at all delivers an empty list to
                        // onPurchases, while a non-empty list whose purchases are all pending goes
                        // to onCancel.
                        if (purchases.isNullOrEmpty() || completed.isNotEmpty()) {
                            onPurchases(completed)
                        } else {
                            onCancel()
                        }
                    } else {
                        onCancel()
                    }
                }
                .build()
            if (!connect(billingClient)) {
                onCancel()
                return
            }
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build()
            // connectionState is checked again because the service can drop between the first
            // connect and this point; a failed reconnect cancels.
            with(billingClient) {
                // Reconnect if the connection was lost in the meantime
                if (connectionState != BillingClient.ConnectionState.CONNECTED &&
                    !connect(this)
                ) {
                    onCancel()
                    return
                }
                val queryProductDetailsResult = queryProductDetails(queryProductDetailsParams)
                // Every returned product becomes one flow entry, so a query that found nothing
                // yields an empty entry list here.
                val productFlow = queryProductDetailsResult.productDetailsList.orEmpty().map {
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(it)
                        .build()
                }
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productFlow)
                    .build()
                launchBillingFlow(activity, billingFlowParams) ?: throw NullPointerException()
            }
        } catch (throwable: Throwable) {
            // Any exception from building, connecting, querying or launching ends in onCancel, so
            // callers only ever see the callbacks.
            Log.d("BILLING", "processPurchases: exception $throwable")
            onCancel()
            return
        }
    }

    /**
     * Consumes each given purchase, one token after another, so the same one-time product can be
     * bought again, and then reports onComplete.
     */
    suspend fun consumePurchases(
        activity: Activity,
        purchases: List<Purchase>,
        onComplete: () -> Unit = {},
        onCancel: () -> Unit = {}
    ) {
        try {
            val billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .setListener { billingResult: BillingResult, _: MutableList<Purchase>? ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onComplete()
                    } else {
                        onCancel()
                    }
                }
                .build()
            if (!connect(billingClient)) {
                onCancel()
                return
            }
            purchases.forEach {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(it.purchaseToken)
                    .build()
                // Suspends until Play answers for this token before the next one starts. The
                // returned result is not examined, so a rejected consume does not stop the loop.
                billingClient.consumePurchase(consumeParams)
            }
            // Reached after every token has been submitted; with an empty purchases list it runs
            // right after connecting.
            onComplete()
        } catch (throwable: Throwable) {
            onCancel()
            return
        }
    }

    /**
     * Turns startConnection's callback into a suspend result: true when setup ends with OK, and
     * false on any other code or on a disconnect.
     */
    private suspend fun connect(billingClient: BillingClient): Boolean {
        return suspendCancellableCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val isSuccess = billingResult.responseCode ==
                            BillingClient.BillingResponseCode.OK
                    // The listener can fire again later, for example with a disconnect after setup
                    // succeeded, and this guard keeps the continuation from being resumed twice.
                    if (continuation.isActive && !continuation.isCompleted) {
                        continuation.resume(isSuccess)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    if (continuation.isActive && !continuation.isCompleted) {
                        continuation.resume(false)
                    }
                }
            })
        }
    }
}
