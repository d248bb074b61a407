// Stand-in for Algolia InstantSearch Android (2.x API): scrolls a list back to its start when new items come in.
package com.algolia.instantsearch.helper.android.list

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.autoScrollToStart(adapter: RecyclerView.Adapter<*>) {
    val list = this
    adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            list.scrollToPosition(0)
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            if (positionStart == 0) list.scrollToPosition(0)
        }
    })
}
