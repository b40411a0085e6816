// In-memory stand-in for Cloud Firestore's exception type, used because the real SDK isn't
// available here. Carries only a message (no error code); failed writes and listeners use it.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String) : FirebaseException(message)
