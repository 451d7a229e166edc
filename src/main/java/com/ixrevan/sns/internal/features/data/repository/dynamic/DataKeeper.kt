/*
 * Caches one value of type T in a StateFlow and reloads it through the suspend updater, which gets
 * the caller's params and the last good value. Readers either take the cached state or call
 * refresh, which uses a mutex so concurrent callers share one running load job and each waits for
 * it. A failed load keeps the previous value inside an error state. update and clear write the
 * state directly, bypassing the job.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import com.ixrevan.sns.core.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DataKeeper<T, P : Any>(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val updater: suspend (P?, T?) -> T,
    private val tag: String,
) {

    private var job: Job? = null
    private val mutex = Mutex()

    private val mutableState = MutableStateFlow<DataState<T>>(DataState.EmptyState())
    val state: StateFlow<DataState<T>> = mutableState

    // if latest data is already loaded, return it.
    // otherwise launch an update task & wait till it's finished
    suspend fun getAsResult(reload: Boolean, params: P? = null): DataState<T> {
        if (!reload) {
            mutableState.value.takeIf { it.isLoaded }?.let { return it }
        }
        Logger.debug(tag, "DataKeeper $tag getAsResult, need to refresh, force=$reload")
        refresh(params)
        // StateFlow always holds a value, so first() returns at once: the state the job wrote, or
        // whatever update or clear set since.
        return mutableState.first()
    }

    suspend fun getOrThrow(reload: Boolean, params: P? = null): T {
        if (!reload) {
            mutableState.value.valueOrNull()?.let { return it }
        }
        Logger.debug(tag, "DataKeeper $tag getOrThrow, need to refresh, force=$reload")
        refresh(params)
        return mutableState.first().getOrThrow()
    }

    suspend fun refresh(params: P? = null) {
        mutex.withLock {
            job.let {
                // A new job starts only if none exists or the last one has completed; otherwise
                // this call's params are dropped and it waits on the running load.
                if (it == null || !it.isActive && it.isCompleted) {
                    Logger.debug(tag, "DataKeeper $tag Updating ...")
                    job = refreshInternal(params)
                } else {
                    Logger.debug(tag, "DataKeeper $tag refresh: waiting for existing update job to finish")
                }
            }
        }
        // Joining outside the lock lets other callers reach the same job while this one waits.
        job?.join()
    }

    private fun refreshInternal(params: P?): Job {
        return scope.launch(dispatcher) {
            // Read before calling updater so the catch branch can still carry it in the error
            // state.
            val currentValue = mutableState.value.valueOrNull()
            try {
                val result = updater(params, currentValue)
                mutableState.value = DataState.success(result)
                Logger.debug(tag, "DataKeeper $tag Updated")
            } catch (e: Throwable) {
                Logger.error(tag, "DataKeeper $tag Updating failed: ${e.message}")
                mutableState.value = DataState.error(currentValue, e)
            }
        }
    }

    suspend fun refreshIfEmpty() {
        if (!mutableState.value.isLoaded) {
            Logger.debug(tag, "DataKeeper $tag refreshIfEmpty, refreshing")
            refresh()
        } else {
            Logger.debug(tag, "DataKeeper $tag refreshIfEmpty, no need to refresh")
        }
    }

    fun update(value: T) {
        Logger.debug(tag, "DataKeeper $tag Update")
        mutableState.value = DataState.success(value)
    }

    fun clear() {
        Logger.debug(tag, "DataKeeper $tag Cleared")
        mutableState.value = DataState.EmptyState()
    }

}
