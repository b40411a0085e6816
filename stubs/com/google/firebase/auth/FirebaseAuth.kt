// In-memory stand-in for Firebase Auth, used because the real SDK isn't available here.
// Email/password accounts live in this process only: nothing is persisted and no mail is sent.
// Every call returns an already-completed Task; failures carry a FirebaseAuthException.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

/** A failed auth call. [errorCode] names the reason (e.g. "ERROR_WRONG_PASSWORD"). */
class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuth private constructor() {

    /** Called at once with the current state when added, then after every sign-in and sign-out. */
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>() // by lower-cased email; guarded by itself
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) { listeners -= listener }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        badEmail(email)?.let { return fail(it) }
        if (password.isEmpty()) return fail(error("ERROR_MISSING_PASSWORD", "Please enter your password."))
        val acc = synchronized(accounts) { accounts[email.lowercase()] }
            ?: return fail(noAccount())
        if (acc.password != password)
            return fail(error("ERROR_WRONG_PASSWORD", "The password is incorrect. Please try again."))
        return Tasks.forResult(AuthResult(signIn(acc.user)))
    }

    /** Creates the account and signs it in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        badEmail(email)?.let { return fail(it) }
        if (password.length < 6)
            return fail(error("ERROR_WEAK_PASSWORD", "The password must be at least 6 characters long."))
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email.lowercase())
        synchronized(accounts) {
            if (email.lowercase() in accounts)
                return fail(error("ERROR_EMAIL_ALREADY_IN_USE", "An account already exists for that email address."))
            accounts[email.lowercase()] = Account(user, password)
        }
        return Tasks.forResult(AuthResult(signIn(user)))
    }

    /** Succeeds for a known email (no mail is actually sent). */
    fun sendPasswordResetEmail(email: String): Task<Void> {
        badEmail(email)?.let { return fail(it) }
        if (synchronized(accounts) { email.lowercase() !in accounts }) return fail(noAccount())
        return Tasks.forResult(null)
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        notifyListeners()
    }

    private fun signIn(user: FirebaseUser): FirebaseUser {
        currentUser = user
        notifyListeners()
        return user
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    private fun badEmail(email: String): FirebaseAuthException? = when {
        email.isBlank() -> error("ERROR_MISSING_EMAIL", "Please enter your email address.")
        !EMAIL.matches(email) -> error("ERROR_INVALID_EMAIL", "That email address is badly formatted.")
        else -> null
    }

    private fun noAccount() = error("ERROR_USER_NOT_FOUND", "There is no account with that email address.")
    private fun error(code: String, message: String) = FirebaseAuthException(code, message)
    private fun <T> fail(e: Exception): Task<T> = Tasks.forException(e)

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+")
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}
