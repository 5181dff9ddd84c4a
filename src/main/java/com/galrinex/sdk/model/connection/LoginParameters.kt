/*
 * Pairs an auth token with a GCM token for login.
 */
package com.galrinex.sdk.model.connection

class LoginParameters(val authToken: String, val gcmToken: String)
