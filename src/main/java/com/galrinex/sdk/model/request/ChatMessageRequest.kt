package com.galrinex.sdk.model.request

// {"type":"message","message":"hello"}

data class ChatMessageRequest(val type: String, val message: String)
