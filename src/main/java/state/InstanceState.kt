package state

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import java.util.WeakHashMap
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Values of the instanceState-delegated properties, per owner (an Activity or a Fragment) and
 * property name. The values must fit in a Bundle (Serializable, Parcelable, primitives, Strings).
 */
private val values = WeakHashMap<Any, MutableMap<String, Any?>>()

private const val BUNDLE_KEY = "state.InstanceState"

private class InstanceStateProperty<T>(private val owner: Any) : ReadWriteProperty<Any?, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        values.getValue(owner)[property.name] as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        values.getValue(owner)[property.name] = value
    }
}

/**
 * A property whose value is written to the owner's saved state by [saveInstanceState] and read back
 * by [restoreInstanceState], under the property's name.
 */
fun <T> instanceState(default: T): PropertyDelegateProvider<Any, ReadWriteProperty<Any?, T>> =
    PropertyDelegateProvider { owner, property ->
        values.getOrPut(owner) { mutableMapOf() }[property.name] = default
        InstanceStateProperty(owner)
    }

fun <T> nullableInstanceState(): PropertyDelegateProvider<Any, ReadWriteProperty<Any?, T?>> =
    instanceState(null)

/** Writes the instanceState-delegated properties of [owner] into [outState]. */
fun saveInstanceState(owner: Any, outState: Bundle) {
    val state = values[owner] ?: return
    outState.putBundle(BUNDLE_KEY, bundleOf(*state.toList().toTypedArray()))
}

/** Does nothing for a null bundle (a fresh start), so the defaults stay. */
fun restoreInstanceState(owner: Any, savedState: Bundle?) {
    val saved = savedState?.getBundle(BUNDLE_KEY) ?: return
    val state = values[owner] ?: return
    for (key in saved.keySet()) {
        @Suppress("DEPRECATION")
        if (key in state) state[key] = saved.get(key)
    }
}

fun Fragment.saveInstanceState(outState: Bundle) = saveInstanceState(this, outState)

fun Fragment.restoreInstanceState(savedState: Bundle?) = restoreInstanceState(this, savedState)
