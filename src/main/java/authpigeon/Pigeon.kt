/*
 * Callback and value types for the auth channels; PigeonRef.id must be set before it is read.
 */
package authpigeon

interface AuthResultCallback<T> {
    fun success(result: T)

    fun error(e: Throwable)
}

interface VoidResultCallback {
    fun success()

    fun error(e: Throwable)
}

class PigeonApp(val appName: String)

class PigeonRef {
    lateinit var id: String
}
