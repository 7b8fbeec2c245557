package timing

/**
 * A fixed point in time (2018-01-01T00:00:00Z) from which elapsed milliseconds are counted, e.g.
 * to derive notification ids from the current time.
 */
object ReferenceClock {
    private const val REFERENCE_TIME_MILLIS = 1514764800000L

    fun referenceTimeMillis(): Long = REFERENCE_TIME_MILLIS
}
