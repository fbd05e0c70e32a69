/*
 * Feature holds one recommendation feature as Gson reads it, with its category, strategies and an
 * untyped results value. Because results is declared Any?, Gson leaves it as a String, null or
 * LinkedTreeMap, and the companion helpers turn that map's "data" array into a typed
 * ProductResult. resultAsList does the shared map check for the canvas, string and extension
 * converters. resultAsProduct repeats that check so it can also read "keyword_trends". The
 * category ID and name constants are paired by position.
 */
package io.pellelin.reco.models

import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.io.Serializable

/**
 * Results stays raw here, so the caller picks the converter that fits the feature's category.
 */
data class Feature(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("container_id") val containerID: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("feature_category_id") val categoryID: Int,
    @SerializedName("feature_category_name") val categoryName: String,
    @SerializedName("description") val description: String,
    @SerializedName("strategies") val strategies: List<Strategy>,
    @SerializedName("results") val results: Any?
) : Serializable {

    companion object {

        /**
         * Returns null for a string, null or any non-map value; otherwise it wraps the raw "data"
         * list, unconverted, with empty keyword trends.
         */
        private fun resultAsList(results: Any?): ProductResult<*>? {
            return when (results) {
                is String, null -> null
                is LinkedTreeMap<*, *> -> {
                    val d = results as Map<String, Any?>
                    // A missing "data" key gives null, which is handled the same way as an empty
                    // array.
                    val data = d["data"] as List<Any?>?
                    if (data.isNullOrEmpty()) {
                        ProductResult(listOf(), listOf())
                    } else ProductResult(data, listOf())
                }
                else -> null
            }
        }

        /**
         * Unlike the other converters, this returns null rather than an empty result when results
         * is not a map.
         */
        fun resultAsProduct(results: Any?): ProductResult<Product>? {
            return when (results) {
                is String, null -> null
                is LinkedTreeMap<*, *> -> {
                    val d = results as Map<String, Any?>
                    val data = d["data"] as List<Any?>?
                    if (data.isNullOrEmpty()) {
                        ProductResult(listOf(), listOf())
                    } else {
                        // One Product is built per map entry, and entries that are not maps are
                        // skipped, so ["x", {…}] yields one product. The id, gcs_id, href and name
                        // fields are cast to non-null String, so a missing key throws.
                        val products =
                            data.filterIsInstance<LinkedTreeMap<String, Any?>>().map { p ->
                                val metadata = p["metadata"] as LinkedTreeMap<String, Any?>
                                Product(
                                    p["id"] as String,
                                    p["gcs_id"] as String,
                                    p["href"] as String,
                                    p["name"] as String,
                                    p["description"] as String?,
                                    p["cdn_link"] as String?,
                                    p["link"] as String?,
                                    Metadata(
                                        metadata["category"] as String?
                                    )
                                )
                            }
                        // Keyword trends are read from the same map as "data", and each entry is
                        // cast to String.
                        when (val kts = d["keyword_trends"] as List<Any?>?) {
                            // This branch compares by equality, so both a missing key and any
                            // empty list give an empty trends list.
                            null, emptyList<Any?>() -> return ProductResult(products, listOf())
                            else -> return ProductResult(products, kts.map { k -> k as String })
                        }

                    }
                }
                else -> null
            }
        }

        /**
         * This never returns null: non-map input yields an empty list with null keyword trends.
         * Every canvas field except metadata platform is cast non-null, and each entry needs a
         * metadata map holding a tags list.
         */
        fun resultAsCanvas(results: Any?): ProductResult<Canvas> {
            val r = resultAsList(results)
            return when (r) {
                null -> ProductResult(listOf(), null)
                else -> {
                    ProductResult(
                        r.data.filterIsInstance<LinkedTreeMap<String, Any?>>().map { p ->
                            val metadata = p["metadata"] as LinkedTreeMap<String, Any?>
                            Canvas(
                                p["id"] as String,
                                p["gcs_id"] as String,
                                p["name"] as String,
                                p["href"] as String,
                                p["link"] as String,
                                Canvas.Metadata(
                                    (metadata["tags"] as List<Any?>).map { t -> t as String },
                                    metadata["format"] as String,
                                    metadata["source"] as String,
                                    metadata["dimension"] as String,
                                    metadata["platform"] as String?
                                )
                            )
                        },
                        null
                    )
                }
            }
        }

        /**
         * Only the String entries of "data" are kept, so ["a", 3, "b"] gives ["a", "b"]; non-map
         * input gives an empty list.
         */
        fun resultAsString(results: Any?): ProductResult<String> {
            val r = resultAsList(results)
            return when (r) {
                null -> ProductResult(listOf(), null)
                else -> {
                    ProductResult(r.data.filterIsInstance<String>(), null)
                }
            }
        }

        /**
         * Each map entry in "data" becomes an Extension; size, radius and position come from
         * Gson as Double and are read as whole numbers with toInt.
         */
        fun resultAsExtension(results: Any?): ProductResult<Extension> {
            val r = resultAsList(results)
            return when (r) {
                null -> ProductResult(listOf(), null)
                else -> {
                    ProductResult(
                        r.data.filterIsInstance<LinkedTreeMap<String, Any?>>().map { e ->
                            Extension(
                                e["id"] as String,
                                e["name"] as String,
                                (e["size"] as Number).toInt(),
                                e["color"] as String,
                                (e["radius"] as Number).toInt(),
                                (e["position"] as Number).toInt()
                            )
                        },
                        null
                    )
                }
            }
        }

        /**
         * The category IDs are not contiguous, and 4 to 6 have no constant here.
         */
        const val CATEGORY_ID_SEARCH = 1
        const val CATEGORY_ID_TOP = 2
        const val CATEGORY_ID_NEXT = 3
        const val CATEGORY_ID_AB_TESTING = 7
        const val CATEGORY_ID_EXTENSIONS = 8
        const val CATEGORY_ID_CANVAS = 9

        /**
         * The names match the IDs above by order, so CATEGORY_ID_AB_TESTING, which is 7, pairs
         * with "A/B TESTING".
         */
        const val CATEGORY_NAME_SEARCH = "SEARCH"
        const val CATEGORY_NAME_TOP = "TOP"
        const val CATEGORY_NAME_NEXT = "NEXT"
        const val CATEGORY_NAME_AB_TESTING = "A/B TESTING"
        const val CATEGORY_NAME_EXTENSIONS = "EXTENSIONS"
        const val CATEGORY_NAME_CANVAS = "CANVAS"
    }
}
