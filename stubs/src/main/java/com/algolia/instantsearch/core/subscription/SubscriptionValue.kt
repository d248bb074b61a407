// Stand-in for Algolia InstantSearch Android (2.x API): a value whose subscribers are told of every value set.
package com.algolia.instantsearch.core.subscription

class SubscriptionValue<T>(initialValue: T) {

    private val subscriptions = mutableListOf<(T) -> Unit>()

    var value: T = initialValue
        set(value) {
            field = value
            subscriptions.toList().forEach { it(value) }
        }

    fun subscribe(subscription: (T) -> Unit) {
        subscriptions += subscription
    }

    fun unsubscribe(subscription: (T) -> Unit) {
        subscriptions -= subscription
    }
}
