/*
 * Shows the messages of one thread in a RecyclerView, with sent and received rows inflated from
 * separate layouts. A CachedResource fetches the thread by threadId, and refresh() subscribes to
 * it on the main thread and passes each result to updateItems. setupLoadingViews connects the
 * loader's state to the progress and error views. Each bound row may show a timestamp, enlarges
 * emoji-only bodies and swaps URL spans for in-app link spans. dispose() tears down the base
 * adapter, the loader and any refresh subscription.
 */
package app.deposit.level

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Message
import com.dravafen.igglo.util.FormatUtils
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.setGone

import java.util.concurrent.TimeUnit

import app.extensions.CachedResource
import app.extensions.DeepLinkHelper
import app.extensions.RestClient
import app.extensions.SortedListAdapter
import app.extensions.fromHtml
import app.extensions.withDefaultRetryObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class MessageAdapter(val threadId: String, val remoteProfileImageUri: Uri, resources: Resources) :
    SortedListAdapter<Message, MessageAdapter.MessageViewHolder>(Message::class.java) {

    companion object {
        // Local drawable shown as the profile image of system messages
        private val placeholderUri = Uri.parse("res:///" + R.drawable.message_system_avatar)
    }

    private var refreshSubscription: Disposable? = null

    /**
     * Starts from an empty list, and createRequest builds the request from threadId, so one
     * adapter only ever loads one thread.
     */
    private val loader = object : CachedResource<List<Message>>(listOf(), false) {
        override val name = "MessageThread"
        override fun createRequest() = RestClient.apiClient.getThreadMessages(threadId).withDefaultRetryObservable()
    }

    private val bodyFontSize = resources.getDimension(R.dimen.message_body_font_size)
    private val emojiFontSize = resources.getDimension(R.dimen.message_body_font_size_emoji_only)

    init {
        loader.observeLoginStatus()
    }

    /**
     * Type 0 marks the user's own messages and 1 all others; onCreateViewHolder relies on these
     * same two values to pick the layout.
     */
    override fun getItemViewType(position: Int) =
        if (sortedList[position].own_message) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val itemLayoutId =
            if (viewType == 0) R.layout.list_item_sent_message else R.layout.list_item_received_message
        val itemView = LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
        return MessageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // The first row has no previous message to compare with, so it always shows its timestamp.
        if (position == 0) {
            holder.bind(sortedList[position], true)
        } else {
            val timeDiffMs =
                sortedList[position].sent_time.timeInMillis - sortedList[position - 1].sent_time.timeInMillis
            // Shown only when strictly more than two hours (7,200,000 ms) passed since the
            // previous row: 10:00 then 12:30 gives 9,000,000 ms and shows it, while 10:00 then
            // 12:00 does not.
            val showTimestamp = timeDiffMs > TimeUnit.HOURS.toMillis(2)
            holder.bind(sortedList[position], showTimestamp)
        }
    }

    inner class MessageViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val context = rootView.context
        private val profileImageView = rootView.findViewById<SimpleDraweeView?>(R.id.profile_image)
        private val bodyText = rootView.findViewById<TextView>(R.id.message_body_text)
        private val timestampText = rootView.findViewById<TextView>(R.id.message_timestamp_text)

        init {
            // Needed for in-app links to work
            bodyText.movementMethod = LinkMovementMethod.getInstance()
        }

        fun bind(message: Message, showTimestamp: Boolean) {
            // Own messages get no avatar; received system messages use the local placeholder and
            // the rest use the thread's remote profile image.
            if (!message.own_message) {
                profileImageView?.setImageURI(
                    if (message.system_message) placeholderUri else remoteProfileImageUri, context
                )
            }

            timestampText.setGone(!showTimestamp)

            if (showTimestamp) {
                timestampText.text = FormatUtils.formatTimestamp(message.sent_time)
            }

            // System bodies are parsed as HTML and keep the normal size, while user bodies stay
            // plain text, get links from Linkify and switch to the emoji size when isEmojiOnly
            // holds; an empty body counts as emoji-only because all() is true when there are no
            // code points.
            if (message.system_message) {
                bodyText.text = fromHtml(message.message)
                bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyFontSize)
            } else {
                bodyText.text = message.message
                Linkify.addLinks(bodyText, Linkify.ALL)
                val bodyIsEmojiOnly = isEmojiOnly(message.message)
                bodyText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, if (bodyIsEmojiOnly) emojiFontSize else bodyFontSize
                )
            }

            // Make in-app links clickable
            makeLinksClickable(bodyText)

            rootView.setOnClickListener { }
        }

        /**
         * Copies the text into a SpannableString, replaces each URLSpan (from fromHtml or from
         * Linkify) with an InAppLinkSpan over the same range and flags, then sets the copy back;
         * it must run after Linkify so those spans exist.
         */
        private fun makeLinksClickable(textView: TextView) {
            val text = SpannableString(textView.text)

            text.getSpans(0, text.length, URLSpan::class.java).forEach {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                val flags = text.getSpanFlags(it)
                text.removeSpan(it)
                text.setSpan(InAppLinkSpan(context, Uri.parse(it.url)), start, end, flags)
            }

            textView.text = text
        }
    }

    /**
     * forceInvalidate only decides whether the loader is invalidated first; results reach
     * updateItems on the main thread, and errors are only logged.
     */
    fun refresh(forceInvalidate: Boolean = false) {
        if (forceInvalidate) {
            loader.invalidate()
        }
        refreshSubscription = loader.refresh().observeOn(AndroidSchedulers.mainThread())
            .subscribe(::updateItems, ::onRefreshError)
    }

    override fun dispose() {
        super.dispose()
        loader.dispose()
        refreshSubscription?.dispose()
        refreshSubscription = null
    }


    fun setupLoadingViews(progressView: View, errorView: View, refreshFailMessage: String,
                          animationSceneRoot: ViewGroup) {
        bindUpdateState(loader.stateSubject, null, progressView, errorView, refreshFailMessage, animationSceneRoot)
    }

    private fun onRefreshError(error: Throwable) {
        LogUtil.errorWithThrowable("MessageAdapter", "refresh() onError", error)
    }

    /**
     * Passes the URI string to URLSpan so getURL still reports it, but a tap goes to
     * DeepLinkHelper.handleUri with this context instead of URLSpan's default handling.
     */
    private class InAppLinkSpan(private val context: Context, private val uri: Uri) : URLSpan(uri.toString()) {
        override fun onClick(view: View) {
            DeepLinkHelper.handleUri(context, uri, true, false)
        }
    }
}
