/*
 * Carries one message's text as an optional string, null unless given.
 */
package app.flow2

data class TextMessagePayload(
	val content : String? = null
)
