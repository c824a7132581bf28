/*
 * Each acquire should be paired with one release; busy reports true while any acquire remains
 * unreleased.
 */
package com.evlelor.home

import java.util.concurrent.atomic.AtomicInteger

// Counts current microphone users; never drops below zero.
object MicArbiter {
    private val users = AtomicInteger(0)
    fun acquire() { users.incrementAndGet() }
    fun release() { if (users.decrementAndGet() < 0) users.set(0) }
    fun busy(): Boolean = users.get() > 0
}
