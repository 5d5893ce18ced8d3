/*
 * Supports the auth channels: registries of sessions and assertions by id, the signed-in user's
 * factors, and mappers from results and exceptions to reply values.
 */
package app.dispatch

import auth.AuthHandle
import auth.FactorAssertion
import auth.MultiFactorHandle
import auth.SignInResult
import authpigeon.AuthResultCallback
import authpigeon.PigeonApp
import channel.Reply
import channel.ReplyAdapter
import com.google.firebase.auth.FirebaseAuth
import failures.FirebaseFailure
import java.util.ArrayList

/** Sessions and factor assertions handed to the Dart side by id. */
object MultiFactorRegistry {
    val sessions = HashMap<String, AuthHandle?>()
    val assertions = HashMap<String, FactorAssertion>()

    /**
     * Throws the "no-current-user" failure, which enrollFactor replies as its error code, when the
     * named app has no signed-in user.
     */
    fun multiFactorFor(app: PigeonApp): MultiFactorHandle {
        val user = FirebaseAuth.getInstance(app.appName).currentUser
            ?: throw FirebaseFailure("no-current-user", "No user is currently signed in.", null)
        return user.multiFactor
    }
}

object AuthResultMapper {
    /**
     * Null for a null result or user; otherwise a one-item list, e.g. uid "u3" gives ["u3"].
     */
    fun toPigeon(result: SignInResult?): List<Any?>? = result?.user?.let { arrayListOf(it.uid) }
}

object AuthExceptionMapper {
    /**
     * A FirebaseFailure passes through unchanged; anything else, null included, becomes code
     * "unknown" with its own message.
     */
    fun toFlutterError(e: Exception?): FirebaseFailure = e as? FirebaseFailure ?: FirebaseFailure("unknown", e?.message, null)
}

/**
 * ReplyAdapter's success and error already match the callback's signatures, so they implement
 * AuthResultCallback.
 */
class SessionReplyAdapter(list: ArrayList<Any?>, reply: Reply) : ReplyAdapter(list, reply), AuthResultCallback<Any?>

class EnrollReplyAdapter(list: ArrayList<Any?>, reply: Reply) : ReplyAdapter(list, reply), AuthResultCallback<Any?>
