/*
 * Wraps one token string; the tests get it back by identity.
 */
package installs

class AuthTokenResult(val token: String)
