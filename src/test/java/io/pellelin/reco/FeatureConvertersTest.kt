/*
 * Tests how Feature's converters read a results value. Anything that isn't a JSON object gives no
 * data, entries of the wrong kind are dropped, and keyword trends are read only when their key is
 * present.
 */
package io.pellelin.reco

import com.google.gson.Gson
import io.pellelin.reco.models.Feature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Feature's converters on results as Gson reads them from a reply. */
class FeatureConvertersTest {

    /**
     * Gson reads into Any as plain values: maps for objects, lists for arrays, and Double for
     * every number.
     */
    private fun results(json: String): Any? = Gson().fromJson(json, Any::class.java)

    private val product = """{"id": "p1", "gcs_id": "g1", "href": "/p/1", "name": "Shoe", "metadata": {}}"""

    @Test
    fun resultsThatAreNoMapGiveNoData() {
        // null, a string and a number (3.0, the way Gson reads numbers) are each results that are
        // no object.
        for (results in listOf(null, "text", 3.0)) {
            assertNull(Feature.resultAsProduct(results))
            assertEquals(listOf<Any>(), Feature.resultAsCanvas(results).data)
            assertEquals(listOf<Any>(), Feature.resultAsString(results).data)
            assertEquals(listOf<Any>(), Feature.resultAsExtension(results).data)
        }
        // An empty object differs from no object: resultAsProduct gives a result with empty data
        // rather than null.
        assertEquals(listOf<Any>(), Feature.resultAsProduct(results("{}"))!!.data)
    }

    @Test
    fun entriesOfTheWrongKindAreSkipped() {
        assertEquals(listOf("p1"), Feature.resultAsProduct(results("""{"data": ["x", $product]}"""))!!.data.map { it.id })
        assertEquals(listOf("a", "b"), Feature.resultAsString(results("""{"data": ["a", 3, {}, "b"]}""")).data)
        val extension = """{"id": "e1", "name": "New", "size": 12, "color": "#fff", "radius": 4, "position": 1}"""
        assertEquals(listOf("e1"), Feature.resultAsExtension(results("""{"data": [7, $extension]}""")).data.map { it.id })
    }

    @Test
    fun keywordTrendsAreReadWhenPresent() {
        // The trends come from keyword_trends; without that key they are an empty list, not null.
        assertEquals(listOf("shoe"), Feature.resultAsProduct(results("""{"data": [$product], "keyword_trends": ["shoe"]}"""))!!.keywords)
        assertEquals(listOf<String>(), Feature.resultAsProduct(results("""{"data": [$product]}"""))!!.keywords)
    }
}
