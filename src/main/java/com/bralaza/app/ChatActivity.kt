package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

/**
 * One conversation: messages live under chats/{chatId}/messages, and each side's list row under
 * user_chats/{uid}/{chatId}.
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var emptyState: View
    private lateinit var etMessage: EditText
    private lateinit var adapter: ChatMessageAdapter

    private val messages = mutableListOf<ChatMessage>()

    private var chatId = ""
    private var otherUid = ""
    private var otherName = ""
    private var chatType = "order"
    private var currentUid = ""
    private var messagesQuery: Query? = null
    private var messagesListener: ValueEventListener? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // Every read and write below needs the signed-in uid. Without one the screen closes.
        currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
            finish()
            return
        }
        chatId    = intent.getStringExtra("chatId") ?: ""
        otherUid  = intent.getStringExtra("otherUid") ?: ""
        otherName = intent.getStringExtra("otherName") ?: ""
        chatType  = intent.getStringExtra("chatType") ?: "order"
        // Without a chat id or the other side there is no path to read or write.
        if (chatId.isEmpty() || otherUid.isEmpty()) {
            finish()
            return
        }

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvChatTitle).text = otherName.ifEmpty { getString(R.string.chat_title) }
        val tvSubtitle = findViewById<TextView>(R.id.tvChatSubtitle)
        if (chatType == "admin") {
            tvSubtitle.text = getString(R.string.chat_support_team)
            tvSubtitle.visibility = View.VISIBLE
        } else {
            tvSubtitle.visibility = View.GONE
        }

        recycler = findViewById(R.id.recyclerMessages)
        emptyState = findViewById(R.id.emptyState)
        etMessage = findViewById(R.id.etMessage)
        // Rows stack from the bottom, so a short conversation sits next to the input like a chat.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        adapter = ChatMessageAdapter(messages, currentUid)
        recycler.adapter = adapter

        findViewById<FloatingActionButton>(R.id.fabSend).setOnClickListener { sendMessage() }

        listenForMessages()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both references are still null if onCreate finished early, and then nothing is removed.
        messagesListener?.let { messagesQuery?.removeEventListener(it) }
    }

    private fun listenForMessages() {
        // Ordered by the stored timestamp, which each sender's own clock sets.
        messagesQuery = FirebaseDatabase.getInstance().getReference("chats")
            .child(chatId).child("messages").orderByChild("timestamp")

        messagesListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A value listener delivers the whole list on every change, so the list is rebuilt
                // rather than appended to.
                messages.clear()
                for (child in snapshot.children) {
                    val msg = child.getValue(ChatMessage::class.java) ?: continue
                    // The database key is the message id.
                    messages.add(msg.copy(messageId = child.key ?: msg.messageId))
                }
                adapter.notifyDataSetChanged()
                if (messages.isEmpty()) {
                    emptyState.visibility = View.VISIBLE
                    recycler.visibility = View.GONE
                } else {
                    emptyState.visibility = View.GONE
                    recycler.visibility = View.VISIBLE
                    recycler.scrollToPosition(messages.size - 1)
                    // The screen is open, so everything up to now counts as read; this also
                    // covers messages that arrive while it stays open.
                    FirebaseDatabase.getInstance().getReference("user_chats")
                        .child(currentUid).child(chatId).child("unreadCount").setValue(0)
                }
            }

            // On a cancelled read the last list shown stays on screen.
            override fun onCancelled(error: DatabaseError) {}
        }
        messagesQuery!!.addValueEventListener(messagesListener!!)
    }

    private fun sendMessage() {
        val text = etMessage.text.toString().trim()
        if (text.isEmpty()) return

        // Senders without a display name show as "User" in the other side's list and push.
        val senderName = FirebaseAuth.getInstance().currentUser?.displayName ?: "User"
        val root = FirebaseDatabase.getInstance().reference
        // The key is generated on this device and serves as both the path and the stored id.
        // Without a key nothing is written.
        val messageId = root.child("chats").child(chatId).child("messages").push().key ?: return
        // One timestamp is used for the message and both list rows, so a row's lastTimestamp
        // matches its last message.
        val now = System.currentTimeMillis()

        // One write for the message and both list rows, so neither side sees one without the
        // other. The sender's row stays read; the other side's unread count goes up by one.
        val updates = hashMapOf<String, Any>(
            "chats/$chatId/messages/$messageId" to ChatMessage(messageId, currentUid, senderName, text, now),
            "user_chats/$currentUid/$chatId/chatId" to chatId,
            "user_chats/$currentUid/$chatId/otherUid" to otherUid,
            "user_chats/$currentUid/$chatId/otherName" to otherName,
            "user_chats/$currentUid/$chatId/lastMessage" to text,
            "user_chats/$currentUid/$chatId/lastTimestamp" to now,
            "user_chats/$currentUid/$chatId/unreadCount" to 0,
            "user_chats/$currentUid/$chatId/type" to chatType,
            "user_chats/$otherUid/$chatId/chatId" to chatId,
            "user_chats/$otherUid/$chatId/otherUid" to currentUid,
            "user_chats/$otherUid/$chatId/otherName" to senderName,
            "user_chats/$otherUid/$chatId/lastMessage" to text,
            "user_chats/$otherUid/$chatId/lastTimestamp" to now,
            "user_chats/$otherUid/$chatId/unreadCount" to ServerValue.increment(1),
            "user_chats/$otherUid/$chatId/type" to chatType
        )
        // The field is cleared at once, not when the write succeeds.
        etMessage.setText("")
        // The push is sent only after the message and both rows are saved, so a notification never
        // points to a missing message.
        root.updateChildren(updates).addOnSuccessListener {
            FcmPushSender.sendToUser(
                otherUid,
                senderName,
                text,
                mapOf(
                    "type"       to "chat",
                    "chatId"     to chatId,
                    "senderUid"  to currentUid,
                    "senderName" to senderName
                )
            )
        }
    }
}
