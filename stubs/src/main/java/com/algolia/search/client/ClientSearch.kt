// Stand-in for Algolia's search client (1.x API): ClientSearch, which sends multiple queries to the replacement
// server's search service (POST <onecart.servicesUrl>services/search/1/indexes/*/queries) and reads its answer
// into ResponseSearches, keeping each hit as a kotlinx.serialization JsonObject.
package com.algolia.search.client

import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.QueryID
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.response.ResponseSearches
import com.algolia.search.model.search.Query
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.client.features.logging.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ClientSearch(
    val applicationID: ApplicationID,
    val apiKey: APIKey,
    val logLevel: LogLevel = LogLevel.NONE
) {

    /** Runs the queries in one request, off the calling thread; the answers come in the order of the queries. */
    suspend fun multipleQueries(queries: List<IndexQuery>): ResponseSearches {
        val body = requestBody(queries)
        return withContext(Dispatchers.IO) { parse(post(body)) }
    }

    private fun requestBody(queries: List<IndexQuery>): String {
        val requests = JsonArray()
        queries.forEach { indexQuery ->
            val request = JsonObject()
            request.addProperty("indexName", indexQuery.indexName.raw)
            request.addProperty("params", params(indexQuery.query))
            requests.add(request)
        }
        val body = JsonObject()
        body.add("requests", requests)
        return body.toString()
    }

    private fun params(query: Query): String {
        val pairs = listOf(
            "query" to query.query,
            "filters" to query.filters,
            "page" to query.page,
            "hitsPerPage" to query.hitsPerPage,
            "analytics" to query.analytics,
            "clickAnalytics" to query.clickAnalytics
        )
        return pairs.filter { it.second != null }
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value.toString(), "UTF-8").replace("+", "%20") }
    }

    private fun post(body: String): String {
        val connection = URL(servicesUrl() + "services/search/1/indexes/*/queries").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Algolia-Application-Id", applicationID.raw)
            connection.setRequestProperty("X-Algolia-API-Key", apiKey.raw)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code !in 200..299) throw IOException("Search failed with HTTP $code: $text")
            return text
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(text: String): ResponseSearches {
        val root = Json(JsonConfiguration.Stable).parseJson(text).jsonObject
        val results = root.getArrayOrNull("results")?.content ?: emptyList()
        return ResponseSearches(results.map { responseSearch(it) })
    }

    private fun responseSearch(element: JsonElement): ResponseSearch {
        val json = element.jsonObject
        fun int(key: String) = json.getPrimitiveOrNull(key)?.intOrNull ?: 0
        val hits = json.getArrayOrNull("hits")?.content ?: emptyList()
        return ResponseSearch(
            hits = hits.map { ResponseSearch.Hit(it.jsonObject) },
            nbHits = int("nbHits"),
            page = int("page"),
            nbPages = int("nbPages"),
            hitsPerPage = int("hitsPerPage"),
            query = json.getPrimitiveOrNull("query")?.contentOrNull ?: "",
            queryIDOrNull = json.getPrimitiveOrNull("queryID")?.contentOrNull?.let { QueryID(it) }
        )
    }

    private companion object {
        const val TIMEOUT_MS = 30_000

        fun servicesUrl(): String {
            val root = System.getProperty("onecart.servicesUrl") ?: "http://localhost:8080/"
            return if (root.endsWith("/")) root else "$root/"
        }
    }
}
