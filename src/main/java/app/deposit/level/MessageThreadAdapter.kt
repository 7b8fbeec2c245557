/*
 * Lists message threads, one row per thread, kept in step with MessageManager.observeThreads. The
 * subscription starts when the adapter is constructed and passes every emission, on the main
 * thread, to updateItems; dispose() ends it along with the base adapter. Each row shows the
 * sender, avatar, a plain-text preview, the relative time of the last message and an unread dot. A
 * tap opens MessageThreadViewActivity for that thread's id.
 */
package app.deposit.level

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.MessageThreadViewActivity
import com.dravafen.igglo.model.MessageThread
import com.dravafen.igglo.util.FormatUtils
import com.dravafen.igglo.view.setVisibleOrInvisible

import app.extensions.MessageManager
import app.extensions.SortedListAdapter
import app.extensions.fromHtml

import io.reactivex.android.schedulers.AndroidSchedulers

class MessageThreadAdapter :
    SortedListAdapter<MessageThread, MessageThreadAdapter.ThreadViewHolder>(MessageThread::class.java) {

    /**
     * Created in the property initializer, so threads can arrive before any row is bound.
     */
    private val subscription = MessageManager.observeThreads()
        .observeOn(AndroidSchedulers.mainThread()).subscribe(::onThreadsLoaded)

    private fun onThreadsLoaded(threads: List<MessageThread>) {
        updateItems(threads)
    }

    override fun dispose() {
        super.dispose()
        subscription.dispose()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_message_thread, parent, false)
        return ThreadViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ThreadViewHolder, position: Int) {
        holder.bind(sortedList[position])
    }

    inner class ThreadViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val context = rootView.context
        private val profileImageView = rootView.findViewById<SimpleDraweeView>(R.id.profile_image)
        private val senderNameText = rootView.findViewById<TextView>(R.id.sender_name_text)
        private val messagePreviewText = rootView.findViewById<TextView>(R.id.message_preview_text)
        private val sentTimeText = rootView.findViewById<TextView>(R.id.sent_time_text)
        private val newMessageIndicatorDot = rootView.findViewById<View>(R.id.new_message_indicator_dot)

        fun bind(thread: MessageThread) {
            profileImageView.setImageURI(thread.fromUserImage, context)
            senderNameText.text = thread.fromUser
            // fromHtml parses the markup and toString drops its spans, so the preview is plain
            // text.
            messagePreviewText.text = fromHtml(thread.message).toString()
            sentTimeText.text = FormatUtils.formatRelativeTime(thread.lastMessage)
            newMessageIndicatorDot.setVisibleOrInvisible(thread.isUnread)
            // Set on every bind, replacing the listener for whichever thread this recycled row
            // showed before.
            rootView.setOnClickListener { onThreadClick(this, thread) }
        }

        /**
         * Starts the activity from the row view's context, passing only the thread id under
         * MESSAGE_THREAD_ID.
         */
        private fun onThreadClick(holder: ThreadViewHolder, thread: MessageThread) {
            val context = holder.context
            val intent = Intent(context, MessageThreadViewActivity::class.java)
            intent.putExtra(MessageThreadViewActivity.MESSAGE_THREAD_ID, thread.messageThreadId)
            context.startActivity(intent)
        }
    }
}
