package io.pellelin.reco.models

/**
 * Built by Feature's converters. resultAsProduct makes missing data or keywords empty lists,
 * never null; the canvas, string and extension converters leave keywords null.
 */
data class ProductResult<T>(
    val data: List<T>,
    val keywords: List<String>?
)
