/*
 * Shows the signed-in user's chats from the Firebase Realtime Database node user_chats/<uid>. A
 * single live value listener rebuilds the shared conversations list on every change, sorts it
 * newest first and redraws the adapter. onCreate closes the screen when nobody is signed in and
 * otherwise wires the views. onResume, pull-to-refresh and the retry button all call
 * loadConversations, which detaches the previous listener before attaching a new one, and
 * onDestroy detaches the last one. The support buttons and row taps all open ChatActivity, passing
 * the chat id, other party and type as extras.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ChatListActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var emptyState: View
    private lateinit var errorState: View
    private lateinit var fabAdmin: ExtendedFloatingActionButton
    private lateinit var shimmerLayout: com.facebook.shimmer.ShimmerFrameLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var adapter: ChatConversationAdapter
    /**
     * Filled in onCreate and used as the database path segment and in the support chat id.
     */
    private var currentUid = ""
    private var chatsListener: ValueEventListener? = null
    private var chatsRef: DatabaseReference? = null

    /**
     * The adapter holds this same instance, so it must be cleared and refilled rather than
     * reassigned, or the list would stop updating.
     */
    private val conversations = mutableListOf<ChatConversation>()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)

        // Calling finish() inside onCreate makes Android skip onResume and go straight to
        // onDestroy. There the listener is still null, so the uninitialised lateinit views are
        // never touched.
        currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
            finish()
            return
        }

        setupUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list reloads after returning from ChatActivity.
        loadConversations()
    }

    override fun onDestroy() {
        super.onDestroy()
        chatsListener?.let { chatsRef?.removeEventListener(it) }
    }

    private fun setupUI() {
        recycler = findViewById(R.id.recyclerChats)
        emptyState = findViewById(R.id.emptyState)
        fabAdmin = findViewById(R.id.fabAdmin)
        shimmerLayout = findViewById(R.id.shimmerLayout)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeResources(R.color.scn_primary, R.color.scn_secondary)
        // A pull-to-refresh re-attaches the listener, and the spinner stops in either callback.
        swipeRefresh.setOnRefreshListener { loadConversations() }

        // Error state setup
        errorState = findViewById(R.id.errorState)
        findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
            loadConversations()
        }
        findViewById<MaterialButton>(R.id.btnContactSupport).setOnClickListener {
            openAdminChat()
        }

        recycler.layoutManager = LinearLayoutManager(this)
        adapter = ChatConversationAdapter(conversations) { convo ->
            openChat(convo.chatId, convo.otherUid, convo.otherName, convo.type)
        }
        recycler.adapter = adapter

        fabAdmin.setOnClickListener { openAdminChat() }
    }

    private fun loadConversations() {
        // Removes the earlier listener first; otherwise repeated calls would stack listeners that
        // each rebuild the list.
        chatsListener?.let { chatsRef?.removeEventListener(it) }

        // The shimmer appears only while no rows are loaded, so refreshes keep the current rows on
        // screen.
        if (conversations.isEmpty()) {
            shimmerLayout.visibility = View.VISIBLE
            shimmerLayout.startShimmer()
            recycler.visibility = View.GONE
        }

        chatsRef = FirebaseDatabase.getInstance().getReference("user_chats").child(currentUid)

        chatsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A value listener delivers the whole node each time, so the list is rebuilt from
                // scratch.
                conversations.clear()
                for (child in snapshot.children) {
                    // Entries without a chatId are skipped, and missing fields fall back to
                    // defaults, with the type defaulting to "order".
                    val chatId = child.child("chatId").getValue(String::class.java) ?: continue
                    val otherUid = child.child("otherUid").getValue(String::class.java) ?: ""
                    val otherName = child.child("otherName").getValue(String::class.java) ?: ""
                    val lastMessage = child.child("lastMessage").getValue(String::class.java) ?: ""
                    val lastTimestamp = child.child("lastTimestamp").getValue(Long::class.java) ?: 0L
                    val unreadCount = child.child("unreadCount").getValue(Int::class.java) ?: 0
                    val type = child.child("type").getValue(String::class.java) ?: "order"

                    conversations.add(
                        ChatConversation(
                            chatId = chatId,
                            otherUid = otherUid,
                            otherName = otherName,
                            lastMessage = lastMessage,
                            lastTimestamp = lastTimestamp,
                            unreadCount = unreadCount,
                            type = type
                        )
                    )
                }

                // Sort by latest message first
                conversations.sortByDescending { it.lastTimestamp }

                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                errorState.visibility = View.GONE
                // A full notify is used because every item may have changed or moved after the
                // rebuild and sort.
                adapter.notifyDataSetChanged()
                // Also restores the list and floating button that an earlier onCancelled may have
                // hidden.
                updateEmpty()
            }

            // Hides the list, empty state and floating button so that only the error view with its
            // retry and support buttons remains.
            override fun onCancelled(error: DatabaseError) {
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                recycler.visibility = View.GONE
                emptyState.visibility = View.GONE
                fabAdmin.visibility = View.GONE
                errorState.visibility = View.VISIBLE
            }
        }
        // The listener keeps firing onDataChange with the current data until it is removed in
        // loadConversations or onDestroy.
        chatsRef!!.addValueEventListener(chatsListener!!)
    }

    /**
     * The floating support button appears only when at least one conversation exists.
     */
    private fun updateEmpty() {
        if (conversations.isEmpty()) {
            emptyState.visibility = View.VISIBLE
            recycler.visibility = View.GONE
            fabAdmin.visibility = View.GONE
        } else {
            emptyState.visibility = View.GONE
            recycler.visibility = View.VISIBLE
            fabAdmin.visibility = View.VISIBLE
        }
    }

    private fun openAdminChat() {
        // Each user gets one support chat id derived from their uid, so uid "abc" gives
        // "admin_abc".
        val chatId = "admin_$currentUid"
        openChat(chatId, "ADMIN_LOCO_MARKET", "Loco Sort Support", "admin")
    }

    private fun openChat(chatId: String, otherUid: String, otherName: String, type: String) {
        // ChatActivity receives the conversation type under the key "chatType".
        val intent = Intent(this, ChatActivity::class.java).apply {
            putExtra("chatId", chatId)
            putExtra("otherUid", otherUid)
            putExtra("otherName", otherName)
            putExtra("chatType", type)
        }
        startActivity(intent)
    }
}
