package model

/**
 * Stored by name with each recent call.
 */
enum class CallDirection { ANONYMOUS, DIRECT_INCOMING, DIRECT_OUTGOING }
