// In-memory stand-in for Cloud Firestore's Kotlin extension, used because the real SDK isn't
// available here: `Firebase.firestore` on firebase-common's real Firebase object gives the
// stand-in FirebaseFirestore.getInstance(). No other ktx helpers.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()
