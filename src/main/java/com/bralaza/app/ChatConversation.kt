package com.bralaza.app

// One row of a user's chat list, read from user_chats/{uid}/{chatId}
data class ChatConversation(
    val chatId       : String = "",
    val otherUid     : String = "",
    val otherName    : String = "",
    val lastMessage  : String = "",
    val lastTimestamp: Long   = 0L,
    val unreadCount  : Int    = 0,
    val type         : String = "order"   // "order" or "admin"
)
