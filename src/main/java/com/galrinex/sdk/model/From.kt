/*
 * Pairs a name with a contact string; both are required and non-null.
 */
package com.galrinex.sdk.model

data class From(
    val name: String,
    val contact: String
)
