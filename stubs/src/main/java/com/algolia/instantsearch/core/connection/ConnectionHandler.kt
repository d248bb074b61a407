// Stand-in for Algolia InstantSearch Android (2.x API): holds connections, connecting each as it is added.
package com.algolia.instantsearch.core.connection

class ConnectionHandler(vararg connections: Connection) {

    val connections: MutableList<Connection> = mutableListOf()

    init {
        connections.forEach { this += it }
    }

    operator fun plusAssign(connection: Connection) {
        if (!connection.isConnected) connection.connect()
        if (connections.none { it === connection }) connections += connection
    }

    /** Disconnects every connection; they stay held, so adding one again reconnects it. */
    fun disconnect() {
        connections.forEach { if (it.isConnected) it.disconnect() }
    }

    /** Disconnects every connection and forgets them. */
    fun clear() {
        disconnect()
        connections.clear()
    }
}
