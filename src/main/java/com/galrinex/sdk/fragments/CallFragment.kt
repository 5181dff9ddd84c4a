package com.galrinex.sdk.fragments

/**
 * File-private compile-time switch. Being false, anything gated on it stays off.
 */
private const val DEBUG = false
