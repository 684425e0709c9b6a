/*
 * Exposes a Firestore query as LiveData that emits one Operation per document change, each tagged
 * with a string resource for added, modified, removed, empty or error. The snapshot listener is
 * attached in onActive and removed in onInactive, so updates arrive only while the LiveData has an
 * active observer. After each snapshot it reports pagination through the two callbacks. It passes
 * either the last document as the cursor for the next page or the fact that the end of the results
 * was reached.
 */
package com.miletor.basketball.sessions

import android.util.Log
import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.miletor.basketball.R

class SessionListLiveData(
    val query: Query,
    private val limit: Long,
    private val playerId: String,
    val onLastVisibleProductCallback: OnLastVisibleProductCallback,
    val onLastProductReachedCallback: OnLastProductReachedCallback
) : LiveData<Operation?>(),
    EventListener<QuerySnapshot?> {
    /**
     * Held from onActive until onInactive so the listener can be detached.
     */
    private var listenerRegistration: ListenerRegistration? = null

    interface OnLastVisibleProductCallback {
        fun setLastVisibleProduct(lastVisibleProduct: DocumentSnapshot?)
    }

    interface OnLastProductReachedCallback {
        fun setLastProductReached(lastProductReached: Boolean)
    }

    override fun onActive() {
        Log.d(TAG, "Updated $query")
        listenerRegistration = query.addSnapshotListener(this)
    }

    override fun onEvent(snapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
        if (e != null) {
            Log.w(TAG, "Failed to execute $query")
            // An error emits an error Operation but does not return, so a non-null snapshot passed
            // in the same call is still processed.
            this.setValue(Operation(null, R.string.error))
        }
        if (snapshots != null) {
            Log.i(
                TAG,
                "$query Found " + snapshots.size()
                    .toString() + " sessions: " + snapshots.documents.map { doc ->
                    doc.id
                }
            )
            // No data
            if (snapshots.size() == 0) {
                // An empty result emits a single empty Operation that carries no session.
                this.setValue(Operation(null, R.string.empty))
            } else {
                // Data
                val sessions = snapshots.documentChanges
                // Each change becomes its own Operation, emitted in the order the snapshot lists
                // the changes.
                for (documentChange in sessions) {
                    try {
                        when (documentChange.type) {
                            DocumentChange.Type.ADDED -> {
                                val session = documentChange.document.toObject(SessionContent.SessionItem::class.java)
                                // playerId is set so that the item's per-player properties resolve
                                // for this list's player.
                                session.playerId = playerId
                                this.setValue(Operation(session, R.string.added))
                            }

                            DocumentChange.Type.MODIFIED -> {
                                val session = documentChange.document.toObject(SessionContent.SessionItem::class.java)
                                session.playerId = playerId
                                this.setValue(Operation(session, R.string.modified))
                            }

                            DocumentChange.Type.REMOVED -> {
                                val session = documentChange.document.toObject(SessionContent.SessionItem::class.java)
                                // Removed items are not given a playerId, so their per-player
                                // properties stay null.
                                this.setValue(Operation(session, R.string.removed))
                            }

                            else -> {}
                        }
                    } catch (e: Exception) {
                        // A document that fails to convert is logged and skipped, so the remaining
                        // changes are still emitted.
                        Log.w(TAG, "Could not handle session " + documentChange.document.id)
                    }
                }
            }

            // query pagination
            val size = snapshots.size()
            // A page smaller than limit is treated as the last page: with limit 20, 12 documents
            // mark the end, while 20 documents pass the 20th one on as the cursor for the next
            // query.
            if (size < limit) {
                Log.v(TAG, "Query snapshot size (" + size + ") was under " + limit)
                onLastProductReachedCallback.setLastProductReached(true)
            } else {
                // set the new cursor
                val lastVisibleProduct = snapshots.documents[size - 1]
                onLastVisibleProductCallback.setLastVisibleProduct(lastVisibleProduct)
            }
        }
    }

    override fun onInactive() {
        if (listenerRegistration != null) {
            listenerRegistration!!.remove()
        }
    }

    companion object {
        val TAG: String = SessionListLiveData::class.java.simpleName
    }
}
