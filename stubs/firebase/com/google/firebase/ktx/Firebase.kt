// Stand-in for the Firebase KTX entry point object, which the served firebase-common no longer has.
package com.google.firebase.ktx

/** Receiver of the KTX extension properties, e.g. Firebase.analytics. */
object Firebase
