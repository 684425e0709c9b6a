/*
 * Activity result contract that launches Google Sign-In and returns its account task. createIntent
 * builds a client that asks for an ID token, email and profile, and adds the Int input as an
 * extra. parseResult returns the sign-in task only on RESULT_OK.
 */
package com.miletor.basketball.redesign.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.miletor.basketball.R

class SignInWithGoogle : ActivityResultContract<Int, Task<GoogleSignInAccount>?>() {
    companion object {
        val TAG = SignInWithGoogle::class.java.simpleName
    }

    override fun createIntent(context: Context, input: Int): Intent {
        // The input rides along under the "input" extra, and parseResult never reads it back.
        return getGoogleSignInClient(context).signInIntent.putExtra("input", input)
    }

    fun getGoogleSignInClient(context: Context): GoogleSignInClient {
        // The ID token is requested for the client ID held in the default_web_client_id string
        // resource.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .requestProfile()
            .build()

        return GoogleSignIn.getClient(context,gso)
    }


    override fun parseResult(resultCode: Int, intent: Intent?): Task<GoogleSignInAccount>? {
        return if (resultCode == Activity.RESULT_OK) {
            // The returned task can still end in failure, so callers must check it.
            GoogleSignIn.getSignedInAccountFromIntent(intent)
        } else {
            // A cancelled or any other non-OK result gives null rather than a failed task.
            null
        }
    }
}
