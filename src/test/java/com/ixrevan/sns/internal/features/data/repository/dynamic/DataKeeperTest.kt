/*
 * Checks DataKeeper's contract using small updaters that record their calls. Each updater receives
 * the params and the previous value. It runs once, and runs again only when a reload is asked for
 * or the state is not loaded. Each test hands its runBlocking scope to the keeper helper, which
 * also fixes the dispatcher and tag.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class DataKeeperTest {

    private fun keeper(scope: CoroutineScope, updater: suspend (String?, Int?) -> Int) =
        DataKeeper(scope, Dispatchers.Default, updater, "test")

    @Test
    fun `getAsResult loads once, getOrThrow reloads from the previous value`() = runBlocking {
        val calls = mutableListOf<Pair<String?, Int?>>()
        // Each call returns one more than the previous value, so the first load gives 1 and the
        // reload gives 2.
        val keeper = keeper(this) { params, previous -> calls += params to previous; (previous ?: 0) + 1 }
        assertEquals(DataState.success(1), keeper.getAsResult(reload = false))
        // The value is already loaded and no reload is asked for, so the updater is not called
        // again.
        assertEquals(DataState.success(1), keeper.getAsResult(reload = false))
        assertEquals(2, keeper.getOrThrow(reload = true, params = "p"))
        // The first call had no params and no previous value; the reload got "p" and the previous
        // value 1.
        assertEquals(listOf(null to null, "p" to 1), calls)
    }

    @Test
    fun `failed updates keep the last good value and rethrow`() = runBlocking {
        val failure = IllegalStateException("boom")
        var calls = 0
        // The first call returns 5, and every later call throws the same failure instance.
        val keeper = keeper(this) { _, _ -> if (++calls > 1) throw failure else 5 }
        keeper.getAsResult(reload = false)
        val state = keeper.getAsResult(reload = true)
        assertFalse(state.isLoaded)
        assertEquals(5, state.valueOrNull())
        assertSame(failure, runCatching { state.getOrThrow() }.exceptionOrNull())
        assertSame(failure, runCatching { keeper.getOrThrow(reload = true) }.exceptionOrNull())
        // Not loaded after a failure, so even without reload it updates again.
        assertEquals(5, keeper.getAsResult(reload = false).valueOrNull())
        // The four calls are the first load, the failed reload, the failed getOrThrow reload, and
        // the update forced by the unloaded state.
        assertEquals(4, calls)
    }

    @Test
    fun `concurrent refreshes share one update that outlives a cancelled caller`() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val calls = mutableListOf<String?>()
        // Every call waits on gate, so both refreshes are still running when the first caller is
        // cancelled.
        val keeper = keeper(this) { params, _ -> calls += params; gate.await(); 1 }
        val first = launch { keeper.refresh("a") }
        val second = launch { keeper.refresh("b") }
        yield()
        first.cancelAndJoin()
        gate.complete(Unit)
        second.join()
        // Only "a" reached the updater. The second refresh shared the first update, and that
        // update finished even though its caller was cancelled.
        assertEquals(listOf<String?>("a"), calls)
        assertEquals(DataState.success(1), keeper.state.value)
    }

    @Test
    fun `refreshIfEmpty loads only when empty, update and clear set state`() = runBlocking {
        var calls = 0
        val keeper = keeper(this) { _, _ -> ++calls }
        keeper.refreshIfEmpty()
        keeper.refreshIfEmpty()
        assertEquals(1, calls)
        keeper.update(7)
        assertEquals(DataState.success(7), keeper.state.value)
        // After clear the state is not loaded, so the next refreshIfEmpty calls the updater again,
        // bringing the count to 2.
        keeper.clear()
        assertFalse(keeper.state.value.isLoaded)
        keeper.refreshIfEmpty()
        assertEquals(2, calls)
    }

}
