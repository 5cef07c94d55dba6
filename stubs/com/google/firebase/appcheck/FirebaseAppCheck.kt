// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck, not served here): one
// instance a FirebaseApp, holding the provider factory installed for it.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.IdentityHashMap
import kotlinx.coroutines.tasks.await

interface AppCheckProvider {
    fun getToken(): Task<AppCheckToken>
}

abstract class AppCheckToken {
    abstract fun getToken(): String
    abstract fun getExpireTimeMillis(): Long
}

fun interface AppCheckProviderFactory {
    fun create(firebaseApp: FirebaseApp): AppCheckProvider
}

class FirebaseAppCheck private constructor(private val app: FirebaseApp) {
    private var factory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) { this.factory = factory }

    /** The installed provider's token, or null with no provider; a failed fetch throws. */
    suspend fun getAppCheckToken(): String? = factory?.create(app)?.getToken()?.await()?.getToken()

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseAppCheck>()

        @JvmStatic @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseAppCheck = instances.getOrPut(app) { FirebaseAppCheck(app) }
    }
}
