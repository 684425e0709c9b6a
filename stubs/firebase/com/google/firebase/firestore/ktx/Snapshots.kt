// Stand-in for the Cloud Firestore KTX module's snapshot flows, kept under their older package.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import com.google.firebase.firestore.snapshots as documentSnapshots

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = documentSnapshots()

fun Query.snapshots(): Flow<QuerySnapshot> = documentSnapshots()
