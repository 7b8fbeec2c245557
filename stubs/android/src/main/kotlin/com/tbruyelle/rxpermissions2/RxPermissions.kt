// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions), which can't be had here.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Runtime permission requests as an Observable: emits true once every permission is granted,
 * false when any is refused. Asks through a headless fragment added to the caller's fragment
 * manager, which receives the system's answer.
 */
class RxPermissions private constructor(private val fragmentManager: () -> FragmentManager) {
    constructor(activity: FragmentActivity) : this({ activity.supportFragmentManager })
    constructor(fragment: Fragment) : this({ fragment.childFragmentManager })

    fun isGranted(permission: String): Boolean =
        requester().let { ContextCompat.checkSelfPermission(it.requireContext(), permission) == PackageManager.PERMISSION_GRANTED }

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val requester = requester()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(requester.requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) Observable.just(true) else requester.ask(missing.toTypedArray())
    }

    private fun requester(): RxPermissionsFragment {
        val manager = fragmentManager()
        (manager.findFragmentByTag(TAG) as? RxPermissionsFragment)?.let { return it }
        val fragment = RxPermissionsFragment()
        manager.beginTransaction().add(fragment, TAG).commitNow()
        return fragment
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

class RxPermissionsFragment : Fragment() {
    /**
     * One subject serves every ask, so a single answer ends all pending requests at once; the
     * public RxPermissions keeps a subject per permission and answers each request for its own
     * permissions.
     */
    private val results = PublishSubject.create<Boolean>()

    internal fun ask(permissions: Array<String>): Observable<Boolean> =
        results.take(1).doOnSubscribe {
            @Suppress("DEPRECATION")
            requestPermissions(permissions, REQUEST_CODE)
        }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        results.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    private companion object {
        const val REQUEST_CODE = 42
    }
}
