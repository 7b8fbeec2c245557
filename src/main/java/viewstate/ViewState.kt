package viewstate

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.AbsSavedState
import android.view.View
import java.io.Serializable
import java.util.WeakHashMap
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Per-View properties that survive instance-state saving. Each delegate registers itself under its
 * owning view and its property name; saveState writes every registered value into a Bundle, and
 * restoreState puts them back. Values must be primitives, Strings, Parcelables or Serializables.
 */
class SavedStateProperty<T> internal constructor(internal var value: T) : ReadWriteProperty<View, T> {
    override fun getValue(thisRef: View, property: KProperty<*>): T = value

    override fun setValue(thisRef: View, property: KProperty<*>, value: T) {
        this.value = value
    }
}

class SavedStateProvider<T> internal constructor(private val default: T) :
    PropertyDelegateProvider<View, SavedStateProperty<T>> {
    override operator fun provideDelegate(thisRef: View, property: KProperty<*>): SavedStateProperty<T> =
        SavedStateProperty(default).also {
            registry.getOrPut(thisRef) { LinkedHashMap() }[property.name] = it
        }
}

private val registry = WeakHashMap<View, MutableMap<String, SavedStateProperty<*>>>()

/** A saved property holding [default] until it is set or restored. */
fun <T> savedState(default: T): SavedStateProvider<T> = SavedStateProvider(default)

/** A saved property that starts as null. */
fun <T> nullableSavedState(): SavedStateProvider<T?> = SavedStateProvider(null)

fun <T : Parcelable> savedParcelable(): SavedStateProvider<T?> = SavedStateProvider(null)

fun savedString(): SavedStateProvider<String?> = SavedStateProvider(null)

/** Wraps [superState] together with the values of this view's saved properties. */
fun View.saveState(superState: Parcelable?): Parcelable {
    val values = Bundle()
    registry[this]?.forEach { (name, property) -> values.putValue(name, property.value) }
    return ViewState(superState ?: AbsSavedState.EMPTY_STATE, values)
}

/**
 * Puts the saved values back into this view's properties and returns the wrapped super state.
 * A state this helper did not write is returned unchanged.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun View.restoreState(state: Parcelable?): Parcelable? {
    if (state !is ViewState) return state
    val values = state.values
    values.classLoader = javaClass.classLoader
    registry[this]?.forEach { (name, property) ->
        if (values.containsKey(name)) {
            (property as SavedStateProperty<Any?>).value = values.get(name)
        }
    }
    return state.superState
}

private fun Bundle.putValue(key: String, value: Any?) {
    when (value) {
        null -> putString(key, null)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is String -> putString(key, value)
        is Parcelable -> putParcelable(key, value)
        is Serializable -> putSerializable(key, value)
        is CharSequence -> putCharSequence(key, value)
        else -> throw IllegalArgumentException("Cannot save $key of type ${value.javaClass.name}")
    }
}

class ViewState : AbsSavedState {
    val values: Bundle

    constructor(superState: Parcelable, values: Bundle) : super(superState) {
        this.values = values
    }

    private constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
        values = source.readBundle(loader) ?: Bundle()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeBundle(values)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ViewState> = object : Parcelable.ClassLoaderCreator<ViewState> {
            override fun createFromParcel(source: Parcel, loader: ClassLoader?) = ViewState(source, loader)
            override fun createFromParcel(source: Parcel) = ViewState(source, null)
            override fun newArray(size: Int) = arrayOfNulls<ViewState>(size)
        }
    }
}
