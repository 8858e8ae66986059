/*
 * Optional user id, org id and access token, each defaulting to null.
 */
package app.meet

data class RegisterResponse(val userId: String? = null, val orgId: String? = null, val accessToken: String? = null)
