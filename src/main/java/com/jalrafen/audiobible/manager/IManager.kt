package com.jalrafen.audiobible.manager

/**
 * A long-lived app service that InitActivity creates, initializes and registers with [Managers].
 */
interface IManager {
    val isInitialized: Boolean

    fun initialize()

    /** Called once every manager has been initialized. */
    fun postInitialize()

    /** Called after an app update, before [postInitialize]. */
    fun doUpdate()

    fun shutdown()
}
