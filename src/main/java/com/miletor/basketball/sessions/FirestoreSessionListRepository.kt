/*
 * Pages through one player's sessions in Firestore, newest first, handing out one
 * SessionListLiveData per page. Each live data object reports back through the two callbacks the
 * last document it saw and whether the end was reached. The next read of sessionListLiveData then
 * moves the stored query past that document, or returns null once the end is reached. Because the
 * query field is rewritten on each read, callbacks must arrive before the next page is requested.
 */
package com.miletor.basketball.sessions

import android.util.Log
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

// Note there is a key difference between a query and a reference: a query can only read documents.
// To both read and write, you will have to use a collection reference.
class FirestoreSessionListRepository(val playerId: String, val limit: Long): SessionListViewModel.SessionListRepository,
    SessionListLiveData.OnLastVisibleProductCallback, SessionListLiveData.OnLastProductReachedCallback {

    private val firebaseFirestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val sessionsRef: CollectionReference = firebaseFirestore.collection("sessions")
    /**
     * Kept as a var because each later page replaces it with a query that starts after the
     * previous page.
     */
    private var query: Query = sessionsRef
        .whereEqualTo("indices.players", playerId)
        .orderBy("indices.date", Query.Direction.DESCENDING)
        .limit(limit)

    private var isLastProductReached = false
    private var lastVisibleProduct: DocumentSnapshot? = null

    override val sessionListLiveData: SessionListLiveData? get() {
        // Null tells callers to stop paging.
        if (isLastProductReached) return null

        lastVisibleProduct?.let {
            // The new query starts strictly after the last visible document's date value.
            query = query.startAfter( lastVisibleProduct!!.get("date"))
            Log.e(FirestoreSessionListRepository::class.java.simpleName, "Last visible session ${ lastVisibleProduct!!.get("date")}, query: $query" )
        }
        // This object is passed twice, as both callbacks.
        return SessionListLiveData(query, limit, playerId, this, this)
    }

    override fun setLastProductReached(isLastProductReached: Boolean) {
        this.isLastProductReached = isLastProductReached
    }

    override fun setLastVisibleProduct(lastVisibleProduct: DocumentSnapshot?) {
        this.lastVisibleProduct = lastVisibleProduct
    }

}
