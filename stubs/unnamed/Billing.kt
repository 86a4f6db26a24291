// Stand-in for Play Billing's result, purchase and product types, built into the app under other
// names.
package unnamed

import org.json.JSONObject

class BillingResultData(val responseCode: Int, val debugMessage: String, val subResponseCode: Int)

enum class BillingStatus {
    ERROR,
    FEATURE_NOT_SUPPORTED,
    SERVICE_DISCONNECTED,
    OK,
    USER_CANCELED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED,
    NETWORK_ERROR,
}

class BillingOutcome(val status: BillingStatus, val debugMessage: String, val subResponseCode: Int)

class StateHolder(val first: Any?, val second: Any?, val third: Any?)

class PurchaseRecord(val originalJson: String, val signature: String) {
    val json = JSONObject(originalJson)
}

class PairBuilder {
    var first: String? = null
    var second: String? = null
}

class AccountIds(val accountId: String?, val profileId: String?)

class TaggedValue(val tag: Int, val value: Any?)

class PendingPurchase(val productIds: List<String>, val purchaseToken: String)

enum class PurchaseStatus {
    UNSPECIFIED,
    PURCHASED,
    PENDING,
}

class PurchaseInfo(
    val orderId: String?,
    val packageName: String,
    val purchaseTime: Long,
    val token: String,
    val signature: String,
    val productIds: List<String>,
    val autoRenewing: Boolean,
    val originalJson: String,
    val developerPayload: String,
    val acknowledged: Boolean,
    val quantity: Long,
    val status: PurchaseStatus,
    val accountIds: AccountIds?,
    val pendingUpdate: PendingPurchase?,
)

class ProductRequest(val productId: String?, val productType: Type) {
    enum class Type {
        INAPP,
        SUBS,
    }
}

class ProductParams(builder: PairBuilder) {
    val productId = builder.first
    val productType = builder.second
}
