/*
 * A user record tied to its auth instance, with its own enrolled-factor list.
 */
package authimpl

import auth.AuthHandle
import auth.MultiFactorHandle
import com.google.firebase.auth.FirebaseAuth

/** A user of [owner]'s app. */
class AuthRecord(val owner: FirebaseAuth, val uid: String) : AuthHandle() {
    val multiFactor = MultiFactorHandle()
}
