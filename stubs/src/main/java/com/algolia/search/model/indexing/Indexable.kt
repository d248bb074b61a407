// Stand-in for Algolia's search client (1.x API): a record that carries its objectID.
package com.algolia.search.model.indexing

import com.algolia.search.model.ObjectID

interface Indexable {
    val objectID: ObjectID
}
