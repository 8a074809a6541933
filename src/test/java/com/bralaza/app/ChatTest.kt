/*
 * Robolectric tests drive the chat screens through TestSupport's store: a customer opens a chat
 * from an order, the owner opens it from the chat list, and the owner's reply reaches the
 * customer's screen while it is still open. Helpers lay RecyclerViews out at a fixed size so their
 * rows bind, start whichever activity the previous one launched using that same intent, and type
 * and send a message before draining the looper with idle. Each test resets state and signs in
 * before it builds any activity. Activities built before a second signIn stay referenced, so both
 * sides of one chat are checked in a single test.
 */
package com.bralaza.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.read
import com.bralaza.app.TestSupport.signIn
import com.bralaza.app.TestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 8: chats between a customer and a shop owner, the chat list and the support chat. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    /**
     * Runs before every test, so each one starts from the state TestSupport.reset leaves.
     */
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Returns a visibility constant such as View.VISIBLE or View.GONE, which the empty-state test
     * compares.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility

    /** Lays the list out so its rows are bound, and returns it. */
    private fun Activity.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).apply {
        // A RecyclerView creates and binds view holders only during layout. Measuring and laying
        // it out again on every call means rows reflect data that changed since the last call.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Throws if that position was not bound, for example a row below the 1920 px laid-out height.
     */
    private fun RecyclerView.row(pos: Int): View = findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Reads one text view from every adapter position, so every row must fit inside the laid-out
     * area.
     */
    private fun RecyclerView.texts(id: Int) =
        (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /** Starts the screen that [from] started last, with its intent. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Robolectric removes the intent from the shadow's queue when it is read, so a second call
        // returns the launch after it, or null.
        val intent: Intent = shadowOf(from).nextStartedActivity
        // Checking the class before setup makes a wrong target fail here with both class names,
        // rather than somewhere inside the activity.
        assertEquals(type.name, intent.component!!.className)
        // Passing the recorded intent hands extras such as chatId and chatType to the new screen.
        // idle then lets its data callbacks run.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /**
     * The click handler reads etMessage. idle lets the resulting writes and listener updates
     * finish before the caller asserts anything.
     */
    private fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.etMessage).setText(text)
        chat.findViewById<View>(R.id.fabSend).performClick()
        idle()
    }

    @Test
    fun customerChatsFromAnOrderAndTheOwnerSeesUnreadThenRepliesLive() {
        signIn("cust1", "Asha")
        // The order record gives the order screen the owner uid and the shop name it needs to open
        // the chat.
        TestSupport.write("requests_by_customer/cust1/o1", ShopRequest(orderId = "o1", shopOwnerUid = "owner1",
            customerUid = "cust1", shopName = "Corner Store", status = "ACCEPTED", total = 60.0))
        val order = Robolectric.buildActivity(OrderDetailActivity::class.java,
            Intent().putExtra("orderId", "o1")).setup().get().also { idle() }
        order.findViewById<View>(R.id.btnChatShop).performClick()
        val customerChat = next(order, ChatActivity::class.java)
        assertEquals("Corner Store", customerChat.text(R.id.tvChatTitle))
        send(customerChat, "Hello")
        // The spaces around the text are dropped: the list later shows "Is it ready?" without
        // them.
        send(customerChat, " Is it ready? ")
        assertEquals("", customerChat.text(R.id.etMessage))

        // From here on the owner is signed in, while customerChat is still open as the other
        // party.
        signIn("owner1", "Ravi")
        val chats = Robolectric.buildActivity(ChatListActivity::class.java).setup().get().also { idle() }
        val rv = chats.list(R.id.recyclerChats)
        assertEquals(listOf("Asha"), rv.texts(R.id.tvConvoName))
        assertEquals(listOf("Is it ready?"), rv.texts(R.id.tvLastMessage))
        // Two messages sent while the owner had no chat open give an unread count of "2".
        assertEquals(listOf("2"), rv.texts(R.id.tvUnreadCount))
        assertEquals(View.VISIBLE, rv.row(0).findViewById<View>(R.id.badgeContainer).visibility)

        rv.row(0).performClick()
        val ownerChat = next(chats, ChatActivity::class.java)
        assertEquals("Asha", ownerChat.text(R.id.tvChatTitle))
        assertEquals(listOf("Hello", "Is it ready?"), ownerChat.list(R.id.recyclerMessages).texts(R.id.tvMessageText))
        // The chat id seen here is the customer uid and the owner uid joined by an underscore.
        // Opening the chat resets the owner's count to 0.
        assertEquals(0L, read("user_chats/owner1/cust1_owner1/unreadCount"))
        // The earlier list activity is laid out again, so its badge reflects the reset count.
        assertEquals(View.GONE, chats.list(R.id.recyclerChats).row(0).findViewById<View>(R.id.badgeContainer).visibility)

        send(ownerChat, "Yes, come by")
        // The customer's screen never restarted, so the third message can only have come from a
        // live listener.
        val thread = customerChat.list(R.id.recyclerMessages)
        assertEquals(listOf("Hello", "Is it ready?", "Yes, come by"), thread.texts(R.id.tvMessageText))
        // The sender name is the display name the owner signed in with.
        assertEquals("Ravi", thread.row(2).findViewById<TextView>(R.id.tvSenderName).text.toString())
        // the customer's screen is open, so the reply counts as read there
        assertEquals(0L, read("user_chats/cust1/cust1_owner1/unreadCount"))
        assertEquals("Yes, come by", read("user_chats/cust1/cust1_owner1/lastMessage"))
    }

    @Test
    fun emptyMessageIsNotSentAndSupportOpensTheAdminChat() {
        signIn("cust1", "Asha")
        val chats = Robolectric.buildActivity(ChatListActivity::class.java).setup().get().also { idle() }
        chats.findViewById<View>(R.id.btnContactSupport).performClick()
        val support = next(chats, ChatActivity::class.java)
        // Support chats use chatType "admin" and the chat id "admin_" followed by the customer
        // uid.
        assertEquals("admin", support.intent.getStringExtra("chatType"))
        assertEquals("admin_cust1", support.intent.getStringExtra("chatId"))
        assertEquals(support.getString(R.string.chat_support_team), support.text(R.id.tvChatSubtitle))

        // A message of only spaces is dropped, so neither the chats root nor the user_chats root
        // gets written.
        send(support, "   ")
        assertNull(read("chats"))
        assertNull(read("user_chats"))

        send(support, "Help please")
        // The list opened before the message now shows the new support chat with its type badge.
        val rv = chats.list(R.id.recyclerChats)
        assertEquals(listOf(chats.getString(R.string.chat_type_support)), rv.texts(R.id.tvTypeBadge))
        // with a chat in the list, the floating support button opens the same chat
        chats.findViewById<View>(R.id.fabAdmin).performClick()
        // Reads the intent straight from the shadow, since only its chatId extra matters here.
        assertEquals("admin_cust1", shadowOf(chats).nextStartedActivity.getStringExtra("chatId"))
    }

    @Test
    fun userWithoutChatsSeesTheEmptyState() {
        signIn("cust2")
        val chats = Robolectric.buildActivity(ChatListActivity::class.java).setup().get().also { idle() }
        // With no chats, only the empty state shows; the list, the shimmer placeholder and the
        // support button stay hidden.
        assertEquals(View.VISIBLE, chats.shown(R.id.emptyState))
        assertEquals(View.GONE, chats.shown(R.id.recyclerChats))
        assertEquals(View.GONE, chats.shown(R.id.shimmerLayout))
        assertEquals(View.GONE, chats.shown(R.id.fabAdmin))
    }
}
