/*
 * Writes tagged debug lines to standard output and error lines to standard error.
 */
package com.ixrevan.sns.core

object Logger {

    fun debug(tag: String, message: String) {
        println("D/$tag: $message")
    }

    fun error(tag: String, message: String) {
        System.err.println("E/$tag: $message")
    }

}
