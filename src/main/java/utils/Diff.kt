package utils

/**
 * The new value when it differs from the old one, else null (no change); ProfileDiff sends only
 * the non-null fields.
 */
fun <T> diff(old: T, new: T): T? = if (old == new) null else new
