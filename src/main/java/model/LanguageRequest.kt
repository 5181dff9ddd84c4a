/*
 * Wraps a single language string as a request payload.
 */
package model

data class LanguageRequest(val language: String)
