/*
 * Shows the player's current subscription in a Compose screen and wires it to the Play Billing
 * client. onViewCreated builds the billing client with this fragment as purchase listener and
 * connects. Once setup succeeds, product details supply the displayed price to the view model and
 * owned subscriptions are queried. Each purchase, whether found by a query or reported through
 * onPurchasesUpdated, has its first product id and token recorded in fields, but only purchases
 * reported as new are written to the player's Firestore document. The UI reads plan, price,
 * billing period and button state from the view model, and lets the user request a new ball or
 * open a page to change the subscription.
 */
package com.miletor.basketball

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.ui.components.LoadingDialog
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.Sku
import com.miletor.basketball.redesign.viewmodels.SubscriptionViewModel
import com.miletor.basketball.redesign.viewmodels.desc

/**
 * Implements PurchasesUpdatedListener so the billing client built in onViewCreated delivers
 * purchase results to onPurchasesUpdated.
 */
class SubscriptionFragment : Fragment(), PurchasesUpdatedListener {
    /**
     * Created in onViewCreated and closed in onDetach, so every billing call here depends on
     * onViewCreated having run first.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Scoped to this fragment through viewModels, with the factory given the hosting activity's
     * Application.
     */
    val viewModel: SubscriptionViewModel by viewModels {
        ViewModelFactory(activity?.application as Application)
    }

    /**
     * Overwritten by each handled purchase, so after several purchases these fields hold the last
     * one handled.
     */
    private var currentSku: String? = null
    private var currentPurchaseToken: String? = null
    companion object {
        const val MONTHS_PRO_REQUIRED_FOR_A_NEW_BALL = 12
        val TAG = SubscriptionFragment::class.java.simpleName
    }

    /**
     * Collects the view model's flows and LiveData as Compose state, so the screen recomposes
     * whenever any of them changes. The initial values are empty strings, Sku.default and true for
     * canRequestNewBall, so the card and the link render before any data arrives. loader drives
     * the LoadingDialog drawn over the whole screen.
     */
    @Composable
    fun SubscriptionScreen(model: SubscriptionViewModel) {
        val context = LocalContext.current
        val type by model.type.collectAsState(initial = "")
        val price by model.price.observeAsState("")
        val time by model.time.collectAsState(initial = "")
        val sku = model.sku.collectAsState(initial = Sku.default).value
        val canRequestNewBall by model.canRequestNewBall.observeAsState(true)
        val modifyButtonUrl by model.modifyButtonUrl.observeAsState("")
        val loader = remember { mutableStateOf(false) }

        Column(modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundColor))) {
            BackToolbar(stringResource(R.string.my_subscription))
            // weight(1f) gives the scrolling content all remaining height, which keeps the bottom
            // section pinned below it.
            Column(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 15.dp).verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.my_subscription_membership_desc), color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)), modifier = Modifier.padding(top = 15.dp))
                // The card has a fixed height of 225dp, and SpaceBetween pushes the dot to the top
                // and the plan text to the bottom.
                Surface(modifier = Modifier.fillMaxWidth().height(225.dp).padding(top = 15.dp), shape = RoundedCornerShape(8.dp), color = colorResource(R.color.textColor), elevation = 0.dp) {
                    Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.SpaceBetween) {
                        Surface(modifier = Modifier.size(15.dp), shape = CircleShape, color = colorResource(R.color.orange), elevation = 0.dp,
                            content = `ComposableSingletons$SubscriptionFragmentKt`.lambda_1)
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(sku.billingPeriod.desc, color = colorResource(R.color.backgroundColor), fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)))
                            Row(modifier = Modifier.fillMaxWidth()) {
                                // The plan type takes the row's spare width, which keeps the price
                                // against the right edge.
                                Text(type, modifier = Modifier.weight(1f).padding(end = 15.dp), color = colorResource(R.color.backgroundColor), fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_bold)))
                                Text(price, color = colorResource(R.color.backgroundColor), fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)))
                            }
                        }
                    }
                }
            }
            Column(modifier = Modifier.fillMaxWidth().wrapContentHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                // With the default of true, the link shows until the LiveData reports otherwise.
                if (canRequestNewBall) {
                    Text(stringResource(R.string.request_new_ball), color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)), textDecoration = TextDecoration.Underline, modifier = Modifier.padding(vertical = 15.dp).clickable {
                        // The loader is raised before the request and cleared only in its
                        // callback, which receives a success flag. A false flag also shows a
                        // toast.
                        loader.value = true
                        model.requestNewBall {
                            loader.value = false
                            if (!it) Toast.makeText(context, "There was a problem requesting a new ball", Toast.LENGTH_LONG).show()
                        }
                    })
                }
                BottomButton(text = stringResource(R.string.modify_subscription)) {
                    // Falls back to the Play Store subscriptions page when no URL is known
                    val uri = (modifyButtonUrl ?: "").ifEmpty { "https://play.google.com/store/account/subscriptions" }
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                }
            }
        }
        LoadingDialog(loader.value)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed rather than when it leaves the window.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                MaterialTheme {
                    SubscriptionScreen(viewModel)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Ends the billing connection when the fragment leaves its activity.
        billingClient.endConnection()
    }

    /**
     * Only OK results are acted on, and each purchase is handled with newlyCreated true so it is
     * stored in Firestore. Other codes, such as a user cancel, are ignored without feedback.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = result.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases?.forEach { handlePurchase(it, true) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registers this fragment as the purchase listener and enables pending purchases, which
        // the billing library expects before build.
        billingClient = BillingClient.newBuilder(requireContext())
                .setListener(this)
                .enablePendingPurchases()
                .build()
        startConnection()
    }

    /**
     * Requests details for both product ids, but only uses the product whose id contains
     * bball2001. Its first offer's first pricing phase supplies the formatted price, and an empty
     * string is used when any step of that chain is missing. Only after a successful price update
     * are purchases queried. If no product matches or the result is not OK, nothing changes.
     */
    fun queryProducts() {
        val skuList = listOf("bball2001", "bball2000")
        val products = skuList.map { Sku(it).product }
        val productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products)
        billingClient.queryProductDetailsAsync(productDetailsParams.build()) { result, list ->
            list.firstOrNull { it.productId.contains("bball2001") }?.let { product ->
                product.takeIf {
                    result.responseCode == BillingClient.BillingResponseCode.OK
                }?.let {
                    val price = it.subscriptionOfferDetails?.firstOrNull()
                        ?.pricingPhases?.pricingPhaseList?.firstOrNull()
                        ?.formattedPrice ?: ""
                    viewModel.updatePrice(price)
                    queryPurchases()
                }
            }

        }
    }

    /**
     * Queries the subscriptions the user owns and ignores the result code. Each purchase is
     * handled with newlyCreated false, so it only updates the two fields.
     */
    fun queryPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { _, purchases -> purchases.forEach { handlePurchase(it) } }
    }

    /**
     * Treats the purchase as already known, so nothing is written to Firestore.
     */
    fun handlePurchase(purchase: Purchase) {
        handlePurchase(purchase, false)
    }

    fun handlePurchase(purchase: Purchase, newlyCreated: Boolean) {
        // Only the first product id is kept, and a purchase with no products leaves currentSku
        // null.
        currentSku = purchase.products.firstOrNull()
        currentPurchaseToken = purchase.purchaseToken

        if (newlyCreated) {
            val purchaseToken = purchase.purchaseToken
            val sku = currentSku
            // Requires a signed-in user because of the non-null assertion on currentUser. set
            // without merge options replaces the player's document with just the token and the
            // sku.
            FirebaseFirestore.getInstance()
                    .collection("players")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .set(mapOf("purchaseToken" to purchaseToken, "sku" to sku))
        }
    }

    fun startConnection() {
        // On an OK setup, both products and purchases are queried, and any other result is only
        // logged. A disconnect calls startConnection again, which reconnects with a new listener.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val responseCode = result.responseCode
                when (responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        queryProducts()
                        queryPurchases()
                    }
                    else -> Log.d(TAG, "Setup finished with response ${result.responseCode}")
                }
            }

            override fun onBillingServiceDisconnected() {
                startConnection()
            }
        })
    }
}
