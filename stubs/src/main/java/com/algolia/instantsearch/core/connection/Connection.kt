// Stand-in for Algolia InstantSearch Android (2.x API): a link between components that can be made and undone.
package com.algolia.instantsearch.core.connection

interface Connection {
    val isConnected: Boolean
    fun connect()
    fun disconnect()
}

/** Keeps isConnected; subclasses do their linking in connect() and disconnect() after calling super. */
abstract class ConnectionImpl : Connection {

    override var isConnected: Boolean = false
        protected set

    override fun connect() {
        isConnected = true
    }

    override fun disconnect() {
        isConnected = false
    }
}
