/*
 * Minimal Optional wrapper in which a null value means empty.
 */
package com.dravafen.igglo.util

import java.util.NoSuchElementException

class Optional<T> private constructor(private val value: T?) {
    companion object {
        /**
         * Identical to ofNullable, so passing null to a nullable T gives an empty Optional.
         */
        fun <T> of(value: T) = Optional(value)
        fun <T> empty() = Optional<T>(null)
        fun <T> ofNullable(value: T?) = Optional(value)
    }

    /**
     * Throws NoSuchElementException when empty.
     */
    fun get(): T = value ?: throw NoSuchElementException()
    fun isPresent(): Boolean = value != null
    fun orElse(value: T): T = this.value ?: value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Optional<*>

        // Compares the wrapped values, so two empty Optionals are equal and both hash to 0.
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int = value?.hashCode() ?: 0

    override fun toString(): String = "Optional(value=$value)"
}
