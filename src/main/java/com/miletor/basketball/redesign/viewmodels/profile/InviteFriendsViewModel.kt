/*
 * Requests an invite link from the inviteLink callable function when created and reports Loading,
 * then Success or Error, through link; calling getInviteLink again repeats the request.
 */
package com.miletor.basketball.redesign.viewmodels.profile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.functions.FirebaseFunctions
import com.miletor.basketball.redesign.utils.NetworkResult
import isNetworkAvailable

class InviteFriendsViewModel : ViewModel() {

    val link = MutableLiveData<NetworkResult<String>>()

    init {
        getInviteLink()
    }

    fun getInviteLink() {

        link.postValue(NetworkResult.Loading())
        // If the returned data is not a String, nothing is posted and link stays at Loading.
        FirebaseFunctions.getInstance().getHttpsCallable("inviteLink")
            .call()
            .addOnSuccessListener {
                (it.data as? String)?.also { url ->
                    link.postValue(NetworkResult.Success(url))
                }
            }
            .addOnFailureListener {
                link.postValue(NetworkResult.Error(it, isConnected = isNetworkAvailable()))
            }

    }
    
}
