/*
 * Models a user's second-factor enrollment and the step that makes a confirmed user current after
 * sign-in.
 */
package auth

import authimpl.AuthRecord
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import failures.FirebaseFailure

abstract class AuthHandle

class FactorAssertion(val factorId: String)

/** The second factors enrolled for one user, each with its display name. */
class MultiFactorHandle {
    val enrolled = ArrayList<Pair<FactorAssertion, String?>>()

    /**
     * A null assertion gives an already failed task with "invalid-multi-factor-assertion";
     * otherwise the pair is appended, duplicates included, and the task succeeds with null.
     */
    fun enroll(assertion: FactorAssertion?, displayName: String?): Task<Any?> {
        if (assertion == null) {
            return Tasks.forException(FirebaseFailure("invalid-multi-factor-assertion", "No assertion to enroll.", null))
        }
        enrolled.add(assertion to displayName)
        return Tasks.forResult(null)
    }
}

class SignInResult(val user: AuthRecord?)

/** Signs the confirmed user in to [auth] and gives the sign-in result. */
class SessionContinuation(private val auth: FirebaseAuth) : Continuation<AuthRecord, Task<Any?>> {
    /**
     * Sets currentUser before returning, so the user is signed in when the result task completes;
     * reading task.result rethrows a failure of the task.
     */
    override fun then(task: Task<AuthRecord>): Task<Any?> {
        val user = task.result
        auth.currentUser = user
        return Tasks.forResult(SignInResult(user))
    }
}
