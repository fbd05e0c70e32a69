package io.pellelin.reco.models

/**
 * Built by Feature.resultAsProduct. Missing data or keywords become empty lists, never null.
 */
data class ProductResult(
    val data: List<Product>,
    val keywords: List<String>
)
