package app.extensions

import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.Optional
import com.google.android.gms.tasks.Task
import com.google.maps.android.SphericalUtil
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import java.security.MessageDigest
import java.util.Calendar
import java.util.Currency
import java.util.GregorianCalendar
import java.util.SortedSet

// ─────────────────────────────────────────────────────────────────────────────
//  CommonExtensionsKt — small Kotlin utilities used across the app.
//
//  Because most of these are extension functions they appear as if they were
//  members of the type they extend — e.g. `location.toLatLng()` or
//  `"abc".sha256Hex()`.
// ─────────────────────────────────────────────────────────────────────────────

// Reused by [distanceTo] so no new Location is allocated per call.
private val locationFrom = Location("dummy")
private val locationTo = Location("dummy")

// Calendar fields from the largest to the smallest unit, used by [isAfterByFields].
private val COMPARED_CALENDAR_FIELDS =
    listOf(
        Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR,
        Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
    )

/** A GregorianCalendar built from all-zero fields. */
private val ZERO_CALENDAR = GregorianCalendar(0, 0, 0, 0, 0, 0)

// Perfect-hash table of whitespace characters: a char is whitespace when it
// sits at its own hashed slot.
private const val WHITESPACE_CODES =
    "\u2002\u3000\r\u0085\u200a\u2005\u2000\u3000\u2029\u000b\u3000\u2008\u2003\u205f\u3000\u1680\t \u2006\u2001\u202f\u00a0\u000c\u2009\u3000\u2004\u3000\u3000\u2028\n\u2007\u3000"
private const val WHITESPACE_MULTIPLIER = 1682554634
private val WHITESPACE_SHIFT = Integer.numberOfLeadingZeros(31)

/** ISO codes of every currency known to the JVM. */
private val CURRENCY_CODES: SortedSet<String> =
    Currency.getAvailableCurrencies().map { it.currencyCode }.toSortedSet()

// ─────────────────────────────────────────────────────────────────────────────
//  1.  GENERAL SYSTEM HELPERS
// ─────────────────────────────────────────────────────────────────────────────

/** Parses HTML into a [Spanned], using the newer API where available. */
fun fromHtml(source: String): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(source)

/** The canonical class name of this fragment. */
val Fragment.canonicalClassName: String
    get() = javaClass.canonicalName!!

/** True when `c` is any Unicode whitespace / invisible space. */
val Char.isWhitespace: Boolean
    get() = WHITESPACE_CODES[(WHITESPACE_MULTIPLIER * code) ushr WHITESPACE_SHIFT] == this

// ── "sha256Hex" — hash a String into lowercase hex. ──
fun String.sha256Hex(): String {
    // A new MessageDigest is taken on every call, so calls never share digest state.
    val md = MessageDigest.getInstance("SHA-256")
    // UTF-8 is fixed so the same text hashes the same whatever the platform's default charset is.
    val hashBytes = md.digest(toByteArray(Charsets.UTF_8))

    // Two lowercase hex digits per byte of the 32-byte SHA-256 digest.
    return hashBytes.joinToString("") { "%02x".format(it) }
}

// ── Small Calendar helpers ──

/** Returns the shared all-zero calendar. */
fun getZeroCalendar(): GregorianCalendar = ZERO_CALENDAR

/** True when this date's year is AFTER 1800 (i.e. looks like a modern calendar date). */
val Calendar.isModernDate: Boolean
    get() = get(0x1) > 0x708

/** A calendar set to the given epoch milliseconds. */
fun Long.toCalendar(): GregorianCalendar {
    val calendar = GregorianCalendar()
    calendar.timeInMillis = this
    return calendar
}

// ─────────────────────────────────────────────────────────────────────────────
//  2.  OPTIONAL
// ─────────────────────────────────────────────────────────────────────────────

// ── Generic Optional<T> ⇄ T bridge. Optional is a tiny "Option" type: it can
//    be present or empty. `getOrNull` returns the value or null. ──
fun <T> Optional<T>.getOrNull(): T? =
    if (isPresent()) {
        get()
    } else {
        null
    }

/** Wraps this value into an [Optional]. */
fun <T> T.toOptional(): Optional<T> = Optional.of(this)

// ─────────────────────────────────────────────────────────────────────────────
//  3.  RESOURCE ATTRIBUTE HELPERS
// ─────────────────────────────────────────────────────────────────────────────

// ── Pull a *dimension* (int px) out of a theme attribute. The TypedArray is
//    recycled on both the normal and the error path. ──
fun Resources.Theme.getAttrDimensionPixelSize(attr: Int): Int {
    // Declared outside the try so the finally block recycles the array only if
    // obtainStyledAttributes returned one.
    var array: TypedArray? = null
    try {
        array = obtainStyledAttributes(intArrayOf(attr))
        // Falls back to 0 px when the theme does not define the attribute.
        return array.getDimensionPixelSize(0, 0)
    } finally {
        array?.recycle()
    }
}

// Sibling helper but for drawables.
fun Resources.Theme.getAttrDrawable(attr: Int): Drawable? {
    var array: TypedArray? = null
    try {
        array = obtainStyledAttributes(intArrayOf(attr))
        // Null when the theme does not define the attribute.
        return array.getDrawable(0)
    } finally {
        array?.recycle()
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  4.  MAP + GEOGRAPHY HELPERS
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Add a circle to a [LatLngBounds.Builder] by including the four cardinal
 * edge points at the given radius.
 */
fun LatLngBounds.Builder.includeCircle(
    center: LatLng,
    radiusMeters: Float
): LatLngBounds.Builder {
    val distance = radiusMeters.toDouble()
    // Bearings 0, 90, 180 and 270 are the four edge points named above.
    include(SphericalUtil.computeOffset(center, distance, 0.0))
    include(SphericalUtil.computeOffset(center, distance, 90.0))
    include(SphericalUtil.computeOffset(center, distance, 180.0))
    include(SphericalUtil.computeOffset(center, distance, 270.0))
    return this
}

/** Same as [includeCircle] but uses the search's own center and radius. */
fun LatLngBounds.Builder.includeSearch(search: Search): LatLngBounds.Builder =
    includeCircle(
        search.toLatLng,
        search.radius.toFloat()
    )

fun Location.toLatLng(): LatLng = LatLng(latitude, longitude)

/** Distance in meters between this point and [other]. */
fun LatLng.distanceTo(other: LatLng): Float {
    // Every field read by distanceTo is overwritten here, so values left by an earlier call never
    // leak into the result.
    val from = locationFrom
    from.latitude = latitude
    from.longitude = longitude
    val to = locationTo
    to.latitude = other.latitude
    to.longitude = other.longitude
    return from.distanceTo(to)
}

// ─────────────────────────────────────────────────────────────────────────────
//  5.  PREDICATES / COMPARISONS — small yes/no checks.
// ─────────────────────────────────────────────────────────────────────────────

/** True if the calendar is on or after the first day of next month. */
val Calendar.isAfterNextMonthStart: Boolean
    get() {
        // Starts from the current time, not from this calendar's date, in this calendar's time
        // zone so the month boundary is midnight there.
        val nextMonth = Calendar.getInstance(this.timeZone)
        // The month is added before the day is reset, so a day past the end of the shorter next
        // month is clamped. For example, Jan 31 becomes Feb 28 or 29, then Feb 1.
        nextMonth.add(Calendar.MONTH, 0x1)
        nextMonth.set(Calendar.DAY_OF_MONTH, 0x1)
        // HOUR_OF_DAY rather than HOUR, so the result is midnight regardless of AM/PM.
        nextMonth.set(Calendar.HOUR_OF_DAY, 0x0)
        nextMonth.set(Calendar.MINUTE, 0x0)
        nextMonth.set(Calendar.SECOND, 0x0)
        nextMonth.set(Calendar.MILLISECOND, 0x0)
        // compareTo compares instants, so exactly midnight on the first counts as true.
        return compareTo(nextMonth) >= 0x0
    }

/** True when this date is in the past (before "now"). */
val Calendar.isInPast: Boolean
    get() = timeInMillis < System.currentTimeMillis()

/** A Double is "whole" when it has no fractional part (e.g. 3.0 but not 3.2). */
val Double.isWholeNumber: Boolean
    get() = Math.floor(this) == this

/** True if this code matches any of [CURRENCY_CODES]. */
fun isCurrencyCode(code: String): Boolean =
    CURRENCY_CODES.contains(code)

/**
 * Compares two calendars field by field, from the year down to [field]
 * (a Calendar field constant). True when this calendar is after or equal to
 * [other] on those fields.
 */
fun Calendar.isAfterByFields(
    other: Calendar,
    field: Int
): Boolean {
    // The constants in COMPARED_CALENDAR_FIELDS increase in list order, so takeWhile keeps the
    // year down to and including [field]. A field earlier in the list stops the comparison there.
    COMPARED_CALENDAR_FIELDS
        .takeWhile { f -> f <= field }
        // The hour is compared on the 24-hour clock so that PM sorts after AM.
        .map { f -> if (f == Calendar.HOUR) Calendar.HOUR_OF_DAY else f }
        .forEach { f ->
            if (get(f) > other.get(f)) {
                return true
            }
            if (get(f) < other.get(f)) {
                return false
            }
        }
    // Equal on every compared field counts as true.
    return true
}

// ─────────────────────────────────────────────────────────────────────────────
//  6.  STRING HELPERS
// ─────────────────────────────────────────────────────────────────────────────

/** Every string of the array, in order. */
fun JSONArray.toStringList(): List<String> {
    val list = ArrayList<String>()
    for (i in 0 until length()) {
        // Non-string entries come back as their text form and missing ones as an empty string, so
        // the list has one entry per index.
        val s = optString(i)
        if (s != null) {
            list.add(s)
        }
    }
    return list
}

/** Trims every Unicode whitespace (see [isWhitespace]) from both ends. */
fun CharSequence.trimWhitespace(): CharSequence {
    val start = indexOfFirst { !it.isWhitespace }
    // Empty or all-whitespace input trims to an empty string.
    if (start < 0) {
        return ""
    }
    val length = length
    // endOffset counts trailing whitespace. For "  ab ", start is 2, endOffset is 1 and length is
    // 5, giving subSequence(2, 4) = "ab".
    val endOffset = reversed().indexOfFirst { !it.isWhitespace }
    return subSequence(start, length - endOffset)
}

fun String.trimWhitespace(): String = (this as CharSequence).trimWhitespace().toString()

/**
 * Build a single best-effort human label for a geocoder [Address].
 */
val Address.addressLabel: String?
    get() {
        // Street plus number, such as "Main St" and "12" giving "Main St 12", only when both exist
        // and differ.
        if (featureName != null && thoroughfare != null && thoroughfare != "Unnamed Road" && thoroughfare != featureName) {
            return thoroughfare + " " + featureName
        }
        // "Unnamed Road" is treated like a missing street, falling back to ever broader areas in
        // this order.
        if (thoroughfare == null || thoroughfare == "Unnamed Road") {
            if (subAdminArea != null) {
                return subAdminArea
            }
            if (adminArea != null) {
                return adminArea
            }
            if (locality != null) {
                return locality
            }
            // maxAddressLineIndex is -1 when the address has no lines.
            return if (maxAddressLineIndex >= 0x0) {
                getAddressLine(0x0)
            } else {
                null
            }
        }
        // Reached when the street is real but featureName is null or equal to it.
        return thoroughfare
    }

// ─────────────────────────────────────────────────────────────────────────────
//  7.  RX BRIDGES
// ─────────────────────────────────────────────────────────────────────────────

/** Reverse-geocodes the coordinates into an [addressLabel] on the io scheduler. */
fun Geocoder.addressForCoordinates(latitude: Double, longitude: Double): Maybe<String> =
    Maybe.create { emitter: MaybeEmitter<String> ->
        try {
            // Only one result is requested because only the first is used.
            val fromLocation: List<Address> = getFromLocation(latitude, longitude, 1) ?: emptyList()
            val label = fromLocation.firstOrNull()?.addressLabel
            // A blank label is treated the same as no address at all.
            if (label.isNullOrBlank()) {
                emitter.onComplete()
            } else {
                emitter.onSuccess(label)
            }
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }.subscribeOn(Schedulers.io())

/** Bridges this task into a Maybe; results after disposal are dropped. */
fun <T> Task<T>.asMaybe(): Maybe<T> =
    Maybe.create { emitter ->
        var canceled = false
        // The flag set in this callback guards all three listeners below.
        emitter.setCancellable { canceled = true }
        addOnSuccessListener { if (!canceled) emitter.onSuccess(it) }
        addOnFailureListener { if (!canceled) emitter.onError(it) }
        addOnCanceledListener { if (!canceled) emitter.onComplete() }
    }

/** Emits the wrapped value when present, otherwise completes empty. */
fun <T> Single<Optional<T>>.filterPresent(): Maybe<T> =
    this.filter { it.isPresent() }.map { it.get() }

/** Drops empty items and unwraps the present ones. */
fun <T> Observable<Optional<T>>.filterPresentItems(): Observable<T> =
    this.filter { it.isPresent() }.map { it.get() }
