/*
 * One chat line: text, direction, sender name and party order, defaulting to 0.
 */
package com.galrinex.sdk.model

data class ChatMessage(
  val message: String,
  val incoming: Boolean,
  val from: String,
  val partyOrder: Int = 0
)
