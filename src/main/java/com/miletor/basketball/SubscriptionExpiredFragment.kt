/*
 * Connects Google Play Billing, Firestore and SubscriptionViewModel to a Compose screen hosted in
 * an XML layout. onViewCreated observes the view model's state to push matching texts back into
 * it, then builds the billing client and connects. A successful setup triggers queryProduct, which
 * stores productDetails and publishes the price. The bottom button either continues or runs
 * launchPurchase, whose outcome arrives in onPurchasesUpdated and is written to the player's
 * document. billingClient and productDetails are shared by these steps: launchPurchase does
 * nothing until the product query has stored a product.
 */
package com.miletor.basketball

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.Sku
import com.miletor.basketball.redesign.viewmodels.SubscriptionViewModel

/**
 * Shown when a training needs a subscription the player does not have (REQUIRED), no longer has
 * (EXPIRED), or once the player document shows an active one (SUCCESS). The state comes from
 * SubscriptionViewModel, which reads it from the player's document; a purchase made here is only
 * handed to the backend, which decides whether the subscription is active.
 */
class SubscriptionExpiredFragment : Fragment(), PurchasesUpdatedListener {

    /**
     * Picks the texts set in onViewCreated; SUCCESS also hides the price and makes the bottom
     * button continue instead of buying.
     */
    enum class State {
        REQUIRED,
        EXPIRED,
        SUCCESS
    }

    /**
     * Built in onViewCreated and ended in onDestroyView, so any use before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set by queryProduct's callback and cleared on disconnect; while null, launchPurchase returns
     * at once.
     */
    private var productDetails: ProductDetails? = null

    /**
     * Scoped to this fragment, so the observer in onViewCreated and the composable share one
     * instance.
     */
    val viewModel: SubscriptionViewModel by viewModels {
        ViewModelFactory(activity?.application as Application)
    }

    companion object {
        val TAG: String = SubscriptionExpiredFragment::class.java.simpleName
    }

    @Composable
    fun SubscriptionExpiredScreen(model: SubscriptionViewModel) {
        // Starts as null, so until the view model emits, the button click goes to launchPurchase
        // rather than onContinue.
        val state by model.state.observeAsState(null)
        val title by model.title.observeAsState("")
        val desc by model.desc.observeAsState("")
        val subscriptionDesc by model.subscriptionDesc.observeAsState("")
        val price by model.price.observeAsState("")
        val buttonText by model.buttonText.observeAsState("")
        // The button is enabled until the view model says otherwise; launchPurchase and a failed
        // billing setup turn it off.
        val buttonEnabled by model.buttonEnabled.observeAsState(true)

        Column(modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundColor))) {
            BackToolbar(title)
            // weight(1f) gives the scrolling column all height left between the toolbar and the
            // button, which keeps the button pinned to the bottom.
            Column(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 15.dp).verticalScroll(rememberScrollState())) {
                Surface(modifier = Modifier.padding(top = 15.dp).size(15.dp), shape = CircleShape, color = colorResource(R.color.orange), elevation = 0.dp,
                    content = `ComposableSingletons$SubscriptionExpiredFragmentKt`.lambda_1)
                // The observed values may be null, so an empty string stands in for a missing
                // description.
                Text(desc ?: "", color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_regular)), modifier = Modifier.padding(top = 15.dp))
                // The check excludes null, which the !! on the next line relies on.
                if (!subscriptionDesc.isNullOrBlank()) {
                    Text(subscriptionDesc!!, color = colorResource(R.color.textColor), fontSize = 14.sp, fontFamily = FontFamily(Font(R.font.arco_pro_medium)), modifier = Modifier.padding(top = 15.dp))
                }
                // The price stays hidden until queryProduct reports one, and it is never shown in
                // SUCCESS, even if it has already been loaded.
                if (!price.isNullOrBlank() && state != State.SUCCESS) {
                    Text(price!!, color = colorResource(R.color.textColor), fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.arco_pro_bold)), modifier = Modifier.padding(top = 15.dp))
                }
            }
            // The state is read at click time through the delegate, so the same button buys or
            // continues depending on the latest emission.
            BottomButton(text = buttonText ?: "", enabled = buttonEnabled ?: true) {
                if (state == State.SUCCESS) onContinue() else launchPurchase()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflated root must be a ViewGroup, because the Compose content is added to it as a
        // child.
        val view = inflater.inflate(R.layout.fragment_subscription_expired, container, false) as ViewGroup
        view.addView(ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view lifecycle, so it ends together with
            // onDestroyView rather than with the fragment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    SubscriptionExpiredScreen(viewModel)
                }
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The texts follow the state the view model reads from the player's document.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                // No trial offer is distinguished in code; the button label alone differs from
                // EXPIRED.
                State.REQUIRED -> {
                    viewModel.updateTitle(getString(R.string.subscription_required))
                    viewModel.updateDescription(getString(R.string.subscription_required_instructions))
                    viewModel.updateButtonText(getString(R.string.subscription_start_trial))
                }
                State.EXPIRED -> {
                    viewModel.updateTitle(getString(R.string.subscription_expired))
                    viewModel.updateDescription(getString(R.string.subscription_expired_instructions))
                    viewModel.updateButtonText(getString(R.string.subscription_subscribe))
                }
                // Re-enables the button, because an earlier purchase attempt or a failed billing
                // setup may have left it disabled.
                State.SUCCESS -> {
                    viewModel.updateTitle(getString(R.string.my_subscription))
                    viewModel.updateDescription("")
                    viewModel.updateButtonText(getString(R.string.continue_forward))
                    viewModel.enableButton(true)
                }
                // A null state leaves the texts unchanged.
                null -> {}
            }
        }
        // This fragment is the purchases listener, so purchase results arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // Runs once per created view, paired with endConnection in onDestroyView.
        startConnection()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new client is built the next time the view is created, so the lateinit field is
        // reassigned rather than reused.
        billingClient.endConnection()
    }

    /**
     * During onboarding the questionnaire comes next; opened from a locked training, the screen
     * just closes.
     */
    private fun onContinue() {
        // A missing extra counts as false, so the activity finishes.
        if (activity?.intent?.getBooleanExtra("isFromOnBoarding", false) == true) {
            findNavController().navigate(SubscriptionExpiredFragmentDirections.actionSubscriptionExpiredFragmentToTopGoalsFragment())
        } else {
            activity?.finish()
        }
    }

    private fun startConnection() {
        // Asynchronous: the setup result decides between querying the product and the no-billing
        // fallback.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only after an OK setup, so productDetails stays null when billing is
                    // unavailable.
                    queryProduct()
                } else {
                    // Without Play billing the subscription can only be bought outside the app.
                    Log.d(TAG, "Billing setup finished with response ${result.responseCode}")
                    // Skipped in SUCCESS, so the continue button stays enabled and the emptied
                    // description is kept.
                    if (viewModel.state.value != State.SUCCESS) {
                        viewModel.updateDescription(getString(R.string.subscription_expired_instructions_not_supported_in_app))
                        viewModel.enableButton(false)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // No reconnect happens here; only a new startConnection, made when the view is
                // next created, can reach queryProduct again.
                productDetails = null
            }
        })
    }

    private fun queryProduct() {
        // Asks for a single product, Sku.default.product.
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(Sku.default.product)).build()
        // On a failed query, productDetails and the price are left as they were.
        billingClient.queryProductDetailsAsync(params) { result, list ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            // An empty product list changes nothing.
            list.firstOrNull()?.let { product ->
                productDetails = product
                // Uses the first offer's first pricing phase; a missing offer, phase list or phase
                // yields "", which keeps the price text hidden.
                val price = product.subscriptionOfferDetails?.firstOrNull()
                    ?.pricingPhases?.pricingPhaseList?.firstOrNull()
                    ?.formattedPrice ?: ""
                viewModel.updatePrice(price)
            }
        }
    }

    private fun launchPurchase() {
        val product = productDetails ?: return
        // The same first offer whose price is shown; without a token the button stays enabled,
        // because nothing below runs.
        val offerToken = product.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product)
                    .setOfferToken(offerToken)
                    .build()
            ))
            .build()
        // The button stays off until Play answers, so one purchase runs at a time.
        viewModel.enableButton(false)
        // The result of the call is not read; the outcome reaches onPurchasesUpdated.
        billingClient.launchBillingFlow(requireActivity(), params)
    }

    /**
     * A bought subscription is written to the player's document for the backend to check; the
     * screen turns to SUCCESS only when the document says the subscription is active.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Comes first, so a cancel or an error also gives the button back.
        viewModel.enableButton(true)
        // Any non-OK code, a user cancel included, writes nothing.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        // Without a signed-in user there is no document to write to.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Each purchase overwrites the same two fields, so with several purchases the last one's
        // token and first product remain; the sku is null when a purchase lists no products.
        purchases?.forEach { purchase ->
            FirebaseFirestore.getInstance()
                .collection("players")
                .document(uid)
                .update(mapOf("purchaseToken" to purchase.purchaseToken, "sku" to purchase.products.firstOrNull()))
        }
    }
}
