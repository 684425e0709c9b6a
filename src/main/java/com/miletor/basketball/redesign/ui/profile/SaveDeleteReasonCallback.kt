/*
 * Saves the delete reason through the view model, and only if that save succeeds does it delete
 * the signed-in Firebase user. A successful delete resets onboarding and session state and
 * restarts at the login screen. A failed delete puts the error into the shared dialog state, and a
 * failed save shows a toast.
 */
package com.miletor.basketball.redesign.ui.profile

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.miletor.basketball.LoginActivity
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import com.miletor.basketball.redesign.viewmodels.profile.DeleteAccountViewModel

class SaveDeleteReasonCallback(
    private val viewModel: DeleteAccountViewModel,
    private val context: Context,
    private val dialogMessage: MutableState<String>,
    private val defaultDialogMessage: String,
    private val showDialog: MutableState<Boolean>
) : (Long) -> Unit {

    override fun invoke(result: Long) {
        viewModel.saveDeleteReason(result, completion = {
            if (it) {
                // With no signed-in user the safe calls skip the deletion, no listener runs, and
                // nothing visible happens.
                FirebaseAuth.getInstance().currentUser?.delete()
                    ?.addOnSuccessListener {
                        OnBoardingFlow.resetToDefaults()
                        AppPreferences.sidSession = ""
                        context.startActivity(
                            Intent(context, LoginActivity::class.java)
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                        )
                        // finishAffinity closes this activity and those beneath it with the same
                        // affinity, so going back cannot return to them after LoginActivity
                        // starts.
                        AppHelper.getActivity(context)?.finishAffinity()
                    }
                    ?.addOnFailureListener { e ->
                        dialogMessage.value =
                            e.localizedMessage ?: defaultDialogMessage
                        showDialog.value = true
                    }
            } else
                Toast.makeText(
                    context,
                    "There was a problem saving the answers. Please try again!",
                    Toast.LENGTH_SHORT
                ).show()
        })
    }
}
