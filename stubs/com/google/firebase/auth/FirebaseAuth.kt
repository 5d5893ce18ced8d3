// Stand-in for the Firebase Auth sign-in service: one signed-in state per app name, kept in memory.
package com.google.firebase.auth

import authimpl.AuthRecord
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor(private val app: String) {
    var currentUser: AuthRecord? = null

    /** The tenant id. */
    @JvmField
    var k: String? = null

    @JvmField
    val e = Backend()

    fun getApp(): String = app

    class Backend {
        /** Confirms the session of [user]. */
        fun zza(user: AuthRecord, tenant: String?): Task<AuthRecord> = Tasks.forResult(user)
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        /**
         * Instances are keyed by a plain name string here, whereas the real getInstance takes a
         * FirebaseApp.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(app: String): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth(app) }
    }
}
