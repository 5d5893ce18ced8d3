package failures

/** A failure with the code and details that the Dart side receives. */
class FirebaseFailure(val code: String, message: String?, val details: Any?) : RuntimeException(message)
