// Stand-in for Algolia's search client (1.x API): the raw-string value classes of com.algolia.search.model.
package com.algolia.search.model

data class ApplicationID(val raw: String) {
    override fun toString(): String = raw
}

data class APIKey(val raw: String) {
    override fun toString(): String = raw
}

data class IndexName(val raw: String) {
    override fun toString(): String = raw
}

data class ObjectID(val raw: String) {
    override fun toString(): String = raw
}

data class Attribute(val raw: String) {
    override fun toString(): String = raw
}

data class QueryID(val raw: String) {
    override fun toString(): String = raw
}
