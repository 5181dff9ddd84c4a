/*
 * Carries a JSON string plus a logging flag that defaults to true.
 */
package com.galrinex.sdk.model

data class JsonMessage(val json: String, val shouldLogMessage: Boolean = true)
