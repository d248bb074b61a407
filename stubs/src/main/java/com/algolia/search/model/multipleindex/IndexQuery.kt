// Stand-in for Algolia's search client (1.x API): one index and the query to run on it in a multiple-queries call.
package com.algolia.search.model.multipleindex

import com.algolia.search.model.IndexName
import com.algolia.search.model.search.Query

data class IndexQuery(val indexName: IndexName, val query: Query = Query())
