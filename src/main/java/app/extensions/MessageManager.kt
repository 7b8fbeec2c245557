/*
 * Keeps the current user's message threads in one cache and offers refresh, lookup, mark-read and
 * send operations. All reads go through threadCache, a CachedResource whose request fetches every
 * thread and keeps only those addressed to the current user. Lookups use the cache first and fall
 * back to a full refresh. The init block registers with LoginManager, onCleanup clears the cache,
 * and cleanupCompletable ends requests still running at cleanup.
 */
package app.extensions

import com.dravafen.igglo.internals.CreateMessageBody
import com.dravafen.igglo.model.MessageThread
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.AutoDispose
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer

object MessageManager : ManagerBase() {

    /**
     * The cache is reset and cleanup completes at once, without waiting on any network call.
     */
    override fun onCleanup(): Completable {
        threadCache.onLoggedOut()
        return Completable.complete()
    }

    val threadCache = object : CachedResource<List<MessageThread>>(emptyList()) {
        override fun createRequest(): Single<List<MessageThread>> {
            // Filtering runs after the retries finish, against the user id at response time, so
            // the cache never holds threads addressed to other users.
            return RestClient.apiClient.getMessageThreads().withDefaultRetryObservable()
                .map { list -> filterForCurrentUser(list) }
        }

        override val name: String = "MessageThreads"

        /**
         * Returns a filtered list of [MessageThread] from the given [list], including only those
         * where the current user is listed as the 'to' user.
         */
        private fun filterForCurrentUser(list: List<MessageThread>): List<MessageThread> {
            return list.filter { it.toUserId == LoginManager.userId }
        }
    }

    init {
        LoginManager.registerManager(this)
        threadCache.observeLoginStatus()
    }

    fun fetchThreads(): Single<List<MessageThread>> = threadCache.refresh()

    fun observeThreads(): Observable<List<MessageThread>> = threadCache.valueChanges

    /**
     * A cache hit returns at once. On a miss the whole list is refetched and the first thread with
     * that id is emitted; the Maybe completes empty if none matches, or if cleanup fires first.
     */
    fun getThreadById(threadId: String): Maybe<MessageThread> = threadCache.value.find {
        it.messageThreadId == threadId
    } ?.let {
        Maybe.just(it)
    } ?: run {
        fetchThreads().takeUntil(cleanupCompletable)
            .flatMapObservable { list -> Observable.fromIterable(list) }
            .filter { it.messageThreadId == threadId }.firstElement()
    }

    /**
     * Works like getThreadById but matches on the sender, so when one sender has several threads
     * the first one in list order is returned.
     */
    fun getThreadBySenderId(senderId: String): Maybe<MessageThread> = threadCache.value.find {
        it.fromUserId == senderId
    } ?.let {
        Maybe.just(it)
    } ?: run {
        fetchThreads().takeUntil(cleanupCompletable)
            .flatMapObservable { list -> Observable.fromIterable(list) }
            .filter { it.fromUserId == senderId }.firstElement()
    }

    /**
     * Marks a message thread as read on the server.
     *
     * The cached thread is marked as read right away, before the server responds.
     */
    fun markThreadAsRead(threadId: String) {
        // The cached list is copied and replaced as a whole rather than edited in place. If the
        // thread is not cached, only the server call below is made.
        val threads = threadCache.value.toList()
        val thread = threads.find { it.messageThreadId == threadId }
        if (thread != null) {
            val newThreadProperties: MessageThread =
                thread.copy(isUnread = false)
            val newList = threads.toMutableList()
            // indexOf matches by equality, so among duplicate equal threads only the first is
            // replaced.
            val index = newList.indexOf(thread)
            newList[index] = newThreadProperties
            threadCache.value = newList
        }
        // The local unread flag is not restored if the call fails; failures are only logged. The
        // subscription is disposed when cleanupCompletable fires.
        RestClient.apiClient.markThreadRead(threadId).withDefaultRetryObservable().`as`(
            AutoDispose.autoDisposable<Unit>(
                cleanupCompletable
            )
        ).subscribe(
            Consumer<Unit> { logMarkReadSuccess(threadId, it) },
            Consumer<Throwable> { logMarkReadFailure(threadId, it) }
        )
    }

    /**
     * The response body is ignored and only completion is kept; a thread refresh follows a
     * successful send, and cleanup ends the send early.
     */
    fun sendMessage(threadId: String, toUserId: String, message: String): Completable =
        RestClient.apiClient.sendMessage(
            CreateMessageBody(toUserId, message, threadId)
        ).ignoreElement()
            .takeUntil(cleanupCompletable)
            .doOnComplete { fetchThreads() }

    private fun logMarkReadSuccess(threadId: String, ignore: Unit?) {
        LogUtil.debug("MessageManager",
            "markMessageThreadAsRead success for thread $threadId"
        )
    }

    /**
     * Called only after the default retry has given up on marking the thread read.
     */
    private fun logMarkReadFailure(threadId: String, error: Throwable) {
        LogUtil.warningWithThrowable(
            "MessageManager",
            "markMessageThreadAsRead failed for thread $threadId", error
        )
    }
}
