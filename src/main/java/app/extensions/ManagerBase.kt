package app.extensions

import io.reactivex.subjects.PublishSubject
import io.reactivex.Completable
import io.reactivex.Maybe

abstract class ManagerBase {
	/**
	 * A PublishSubject replays nothing, so only cleanups that happen after subscribing count.
	 */
	private val cleanupSubject = PublishSubject.create<Boolean>()
	val cleanupCompletable = cleanupSubject.firstElement().ignoreElement()

	/**
	 * First cleanup, if any
	 */
	val firstCleanup: Maybe<Boolean> = cleanupSubject.firstElement()

	/**
	 * Scope for AutoDispose: subscriptions bound to it are disposed on the next cleanup.
	 */
	fun scope(): Completable = cleanupCompletable

	/**
	 * Clears the state of the Manager, removing all cached data
	 */
	fun cleanup(): Completable {
		// This signals before onCleanup, so takeUntil(cleanupCompletable) streams end first.
		cleanupSubject.onNext(true)
		return onCleanup()
	}

	protected abstract fun onCleanup(): Completable
}
