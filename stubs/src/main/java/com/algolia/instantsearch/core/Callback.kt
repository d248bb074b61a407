// Stand-in for Algolia InstantSearch Android (2.x API): the callback type of its views.
package com.algolia.instantsearch.core

typealias Callback<T> = (T) -> Unit
