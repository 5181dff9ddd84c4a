/*
 * Push registration that pairs a vendor name with a token.
 */
package com.galrinex.sdk.model.request

data class Push(val vendor: String, val token: String)
