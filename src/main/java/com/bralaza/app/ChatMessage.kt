package com.bralaza.app

// Data model for a single chat message
data class ChatMessage(
    val messageId  : String = "",
    val sender     : String = "",   // UID of whoever sent it
    val senderName : String = "",   // Display name
    val text       : String = "",
    val timestamp  : Long   = 0L
)
