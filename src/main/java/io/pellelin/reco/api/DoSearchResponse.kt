package io.pellelin.reco.api

/**
 * This class represents the response data of a search request.
 *
 * This response is empty, so it's just an stub
 *
 */
class DoSearchResponse
