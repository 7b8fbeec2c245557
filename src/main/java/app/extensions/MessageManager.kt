package app.extensions

import com.dravafen.igglo.internals.CreateMessageBody
import com.dravafen.igglo.model.MessageThread
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.AutoDispose
import me.a0_2
import me.b_2
import me.m_2
import me.s_2
import te.f_2

/**
 * Registered with LoginManager at init, so onCleanup runs on logout.
 */
object MessageManager : ManagerBase() {

    override fun onCleanup(): b_2 {
        // Clearing the cache keeps one user's threads from being shown to the next.
        threadCache.onLoggedOut()
        return b_2.i()
    }

    val threadCache = object : CachedResource<List<MessageThread>>(emptyList()) {
        override fun createRequest(): a0_2<List<MessageThread>> {
            return withDefaultRetryObservable(RestClient.apiClient.getMessageThreads())
                .C { list -> filterForCurrentUser(list) }
        }

        override val name: String = "MessageThreads"

        /**
         * Returns a filtered list of [MessageThread] from the given [list], including only those
         * where the current user is listed as the 'to' user.
         */
        private fun filterForCurrentUser(list: List<MessageThread>): List<MessageThread> {
            // Threads where the current user is only the sender are dropped.
            return list.filter { it.toUserId == LoginManager.userId }
        }
    }

    init {
        LoginManager.registerManager(this)
        threadCache.observeLoginStatus()
    }

    fun fetchThreads2(): a0_2<List<MessageThread>> = threadCache.refresh()

    fun observeThreads(): s_2<List<MessageThread>> = threadCache.valueSubject

    /**
     * A cache hit is answered without a network call. On a miss the threads are fetched again and
     * searched for the id.
     */
    fun getThreadById(threadId: String): m_2<MessageThread> = threadCache.value.find {
        it.threadId == threadId
    } ?.let {
        m_2.m(it)
    } ?: run {
        fetchThreads2().L(cleanupCompletable)
            .y { list -> s_2.d0(list) }
            .R { it.threadId == threadId }.T()
    }

    /**
     * When several threads share a sender, the first in cache order is returned.
     */
    fun getThreadBySenderId(senderId: String): m_2<MessageThread> = threadCache.value.find {
        it.fromUserId == senderId
    } ?.let {
        m_2.m(it)
    } ?: run {
        fetchThreads2().L(cleanupCompletable)
            .y { list -> s_2.d0(list) }
            .R { it.fromUserId == senderId }.T()
    }

    /**
     * Marks a message thread as read on the server.
     *
     * The cached thread is marked as read right away, before the server responds.
     */
    fun markThreadAsRead(threadId: String) {
        // Works on a copy so the cached list is replaced, not changed in place.
        val threads = threadCache.value.toList()
        val thread = threads.find { it.threadId == threadId }
        if (thread != null) {
            val newThreadProperties: MessageThread =
                thread.copy(isUnread = false)
            val newList = threads.toMutableList()
            val index = newList.indexOf(thread)
            newList[index] = newThreadProperties
            threadCache.setValue(newList)
        }
        // The request is sent even if the thread is not cached. A failed request is only logged,
        // and the local read state stays changed.
        withDefaultRetryObservable(RestClient.apiClient.markMessageThreadRead(threadId)).i(
            AutoDispose.autoDisposable(
                cleanupCompletable
            )
        ).d(
            f_2<Unit> { logMarkReadSuccess(threadId, it) },
            f_2<Throwable> { logMarkReadFailure(threadId, it) }
        )
    }

    /**
     * After the message is created, the threads are fetched again so the list shows it.
     */
    fun sendMessage(threadId: String, toUserId: String, message: String): b_2 =
        RestClient.apiClient.createMessage(
            CreateMessageBody(toUserId, message, threadId)
        ).A()
            .w(cleanupCompletable)
            .k { fetchThreads2() }

    private fun logMarkReadSuccess(threadId: String, ignore: Unit?) {
        LogUtil.debug("MessageManager",
            "markMessageThreadAsRead success for thread $threadId"
        )
    }

    private fun logMarkReadFailure(threadId: String, error: Throwable) {
        LogUtil.warningWithThrowable(
            "MessageManager",
            "markMessageThreadAsRead failed for thread $threadId", error
        )
    }
}
