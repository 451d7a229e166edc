package com.ixrevan.sns.internal.features.data.repository.dynamic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

// Adds each argument, read as a number, to the kept value and prints the state after each.
fun main(args: Array<String>) = runBlocking {
    val keeper = DataKeeper<Int, String>(
        scope = this,
        dispatcher = Dispatchers.Default,
        updater = { params, previous -> (previous ?: 0) + params!!.toInt() },
        tag = "example",
    )
    for (arg in args) {
        println("$arg -> ${keeper.getAsResult(reload = true, params = arg)}")
    }
}
