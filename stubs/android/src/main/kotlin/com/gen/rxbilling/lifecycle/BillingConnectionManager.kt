// Stand-in for RxBilling's Connectable and BillingConnectionManager (com.gen.rxbilling), which
// can't be had here.
package com.gen.rxbilling.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

interface Connectable<T> {
    fun connect(): Flowable<T>
}

/** Keeps the billing connection open from onStart to onStop of its lifecycle owner. */
class BillingConnectionManager<T>(private val connectable: Connectable<T>) : LifecycleObserver {
    private var disposable: Disposable? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun connect() {
        disposable?.dispose()
        disposable = connectable.connect().subscribe({}, {})
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun disconnect() {
        disposable?.dispose()
        disposable = null
    }
}
