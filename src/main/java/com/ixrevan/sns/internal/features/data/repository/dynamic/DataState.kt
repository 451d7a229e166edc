/*
 * Models a loaded value as empty, successful or failed, where a failure still keeps the last good
 * value. valueOrNull returns that fallback value, while getOrThrow raises the failure instead.
 * Only SuccessState counts as loaded, so an ErrorState that still holds a value is not loaded.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

internal sealed class DataState<T> {

    class EmptyState<T> : DataState<T>()

    data class SuccessState<T>(val value: T) : DataState<T>()

    // Keeps the previous value so a failed update does not lose the last good data.
    data class ErrorState<T>(val previousValue: T?, val throwable: Throwable) : DataState<T>()

    val isLoaded: Boolean
        get() = this is SuccessState

    fun valueOrNull(): T? = when (this) {
        is EmptyState -> null
        is SuccessState -> value
        is ErrorState -> previousValue
    }

    /**
     * EmptyState throws a new IllegalStateException, but ErrorState rethrows its stored throwable
     * itself, so callers can compare it by identity.
     */
    fun getOrThrow(): T = when (this) {
        is EmptyState -> throw IllegalStateException("No data loaded")
        is SuccessState -> value
        is ErrorState -> throw throwable
    }

    companion object {
        fun <T> success(value: T): DataState<T> = SuccessState(value)

        fun <T> error(previousValue: T?, throwable: Throwable): DataState<T> =
            ErrorState(previousValue, throwable)
    }

}
