/*
 * Serves a recommendation API for the app through one shared instance that holds the container
 * configuration, a stored visitor ID and a shared InitContext. Each suspend entry point gets that
 * instance from getInstance, switches to Dispatchers.IO, builds a request from the visitor ID and
 * context, and calls CoreApiClient. It then switches to Dispatchers.Main and reports the outcome
 * to the caller's callback as an (error message, data) pair. Only init needs a container
 * configuration. The other calls are addressed by feature ID and work whether or not init has run.
 */
package io.pellelin.reco.internal

import android.content.Context
import android.util.Log
import io.pellelin.reco.api.DoNextRequest
import io.pellelin.reco.api.DoSearchProperty
import io.pellelin.reco.api.DoSearchRequest
import io.pellelin.reco.api.InitRequest
import io.pellelin.reco.api.View
import io.pellelin.reco.data.SharedData
import io.pellelin.reco.models.Canvas
import io.pellelin.reco.models.Extension
import io.pellelin.reco.models.Feature
import io.pellelin.reco.models.Product
import io.pellelin.reco.models.ProductResult
import io.pellelin.reco.models.context.InitContext
import io.pellelin.reco.utils.SingletonHolder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the per-app state sent with every request: the API client, the optional container
 * configuration, the visitor ID and the request context.
 */
internal class PellelinReco(val context: Context) {
    /**
     * The constructor reference lets SingletonHolder create the instance on the first getInstance
     * call, so the init block below runs only when that instance is built.
     */
    companion object : SingletonHolder<PellelinReco, Context>(::PellelinReco) {
        val TAG: String? = PellelinReco::class.simpleName

        /**
         * The result reaches the callback on the main thread: (null, features) on success, or
         * (message, null) on failure, whether the configuration is missing or the server returns
         * an error.
         */
        suspend fun init(
            context: Context,
            containerID: String? = null,
            callback: (String?, List<Feature>?) -> Unit
        ) {
            val instance: PellelinReco = getInstance(context)

            // A non-null containerID replaces any configuration parsed from the manifest, and it
            // does so before the null check below. Passing it therefore lets init proceed even
            // when parsing found nothing, and getContainerID returns it afterwards.
            containerID?.let {
                instance.sdkConfiguration = SdkConfiguration(it)
            }

            withContext(Dispatchers.IO) {
                val sdkConfiguration: SdkConfiguration? = instance.sdkConfiguration

                if (sdkConfiguration == null) {
                    withContext(Dispatchers.Main) {
                        Log.e(
                            TAG,
                            "PellelinReco couldn't be initialized. Please recheck your app manifest"
                        )
                        callback("Failed to init Reco SDK", null)
                    }

                    // Leaves only the IO block, so init returns normally after the error callback
                    // and sends no network request.
                    return@withContext
                }

                val initRequest = InitRequest(instance.visitorID, instance.initContext)
                val response = instance.apiClient.init(sdkConfiguration.containerId, initRequest)

                withContext(Dispatchers.Main) {
                    // A non-null responseData counts as success even when its features list is
                    // null. Only a missing responseData sends the message from errorData.
                    response.responseData?.let {
                        callback(null, it.features)
                    } ?: run {
                        val errmsg = response.errorData.message
                        Log.e(TAG, "Couldn't init container. Error: $errmsg")
                        callback(errmsg, null)
                    }
                }
            }
        }

        /**
         * Returns null until either the manifest parse or an init call with a containerID has set
         * the configuration.
         */
        fun getContainerID(context: Context) : String? {
            val instance: PellelinReco = getInstance(context)
            return instance.sdkConfiguration?.containerId
        }


        /**
         * Sends the same visitor and context payload as init, but to the feature endpoint, and
         * returns the single Feature from the response's data field.
         */
        suspend fun getFeatureDetail(
            context: Context,
            id: String,
            callback: (String?, Feature?) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                val instance = getInstance(context)

                val initRequest = InitRequest(instance.visitorID, instance.initContext)
                val response = instance.apiClient.getFeature(id, initRequest)

                withContext(Dispatchers.Main) {
                    response.responseData?.let {
                        callback(null, it.data)
                    } ?: run {
                        val errmsg = response.errorData.message
                        Log.e(TAG, "Couldn't init container. Error: $errmsg")
                        callback(errmsg, null)
                    }
                }
            }
        }

        /**
         * Errors are checked at two levels. A missing responseData reports errorData.message. A
         * response whose data is null reports the response's own error field. Otherwise the raw
         * results are decoded into products.
         */
        suspend fun getProductList(
            context: Context,
            featureID: String,
            callback: (String?, List<Product>?) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                val instance = getInstance(context)

                val initRequest = InitRequest(instance.visitorID, instance.initContext)
                val response = instance.apiClient.getFeature(featureID, initRequest)

                withContext(Dispatchers.Main) {
                    val responseFeature = response.responseData
                    if (responseFeature != null) {
                        val feature = responseFeature.data
                        if (feature != null) {
                            feature.results?.let {
                                // resultAsProduct returns a nullable result. When it returns null,
                                // the callback receives (null, null) and has no error message to
                                // show.
                                val productResult: ProductResult<Product>? =
                                    Feature.resultAsProduct(it)
                                callback(null, productResult?.data)
                            }
                        } else {
                            responseFeature.error?.let {
                                callback(it, null)
                            }
                        }
                    } else {
                        callback(response.errorData.message, null)
                    }
                }
            }
        }

        suspend fun doSearch(
            context: Context,
            featureID: String,
            keywords: List<String>,
            callback: (String?, List<Product>?) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                val instance = getInstance(context)


                // Keywords go inside DoSearchProperty next to the usual visitor ID and context,
                // and the request uses the client's doSearch endpoint rather than getFeature.
                val searchRequest = DoSearchRequest(instance.visitorID, instance.initContext, DoSearchProperty(keywords))
                val response = instance.apiClient.doSearch(featureID, searchRequest)

                withContext(Dispatchers.Main) {
                    val responseFeature = response.responseData
                    if (responseFeature != null) {
                        val feature = responseFeature.data
                        if (feature != null) {
                            feature.results?.let {
                                val productResult: ProductResult<Product>? =
                                    Feature.resultAsProduct(it)
                                callback(null, productResult?.data)
                            }
                        } else {
                            responseFeature.error?.let {
                                callback(it, null)
                            }
                        }
                    } else {
                        callback(response.errorData.message, null)
                    }
                }
            }
        }

        suspend fun doNext(
            context: Context,
            featureID: String,
            product: Product?,
            callback: (String?, List<Product>?) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                val instance = getInstance(context)

                // This is the same object the instance keeps, not a copy. Setting view below
                // therefore changes the context for every later request built from
                // instance.initContext, not only this doNext call.
                val initContext: InitContext = instance.initContext

                // With a null product the view is left as it was, so a view set by an earlier
                // doNext call is sent again.
                product?.let {
                    // The URL prefers link, falls back to cdnLink, and stays empty when both are
                    // null or empty. For example, link "" and cdnLink "c" give url "c".
                    var url: String = ""

                    val link = it.link
                    val cdnLink = it.cdnLink

                    if (!link.isNullOrEmpty()) {
                        url = link
                    } else if (!cdnLink.isNullOrEmpty()) {
                        url = cdnLink
                    }

                    initContext.view = View(it.id, it.name ,url)
                }

                val nextRequest = DoNextRequest(instance.visitorID, initContext)

                val response = instance.apiClient.doNext(featureID, nextRequest)

                withContext(Dispatchers.Main) {
                    val responseFeature = response.responseData
                    if (responseFeature != null) {
                        val feature = responseFeature.data
                        if (feature != null) {
                            feature.results?.let {
                                val productResult: ProductResult<Product>? =
                                    Feature.resultAsProduct(it)
                                callback(null, productResult?.data)
                            }
                        } else {
                            responseFeature.error?.let {
                                callback(it, null)
                            }
                        }
                    } else {
                        callback(response.errorData.message, null)
                    }
                }
            }
        }

        /**
         * Handled like getProductList, except the results are decoded with resultAsCanvas. Its
         * data is read without a null check on the decoded result.
         */
        suspend fun doCanvas(
            context: Context,
            featureID: String,
            callback: (String?, List<Canvas>?) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                val instance = getInstance(context)

                val initRequest = InitRequest(instance.visitorID, instance.initContext)
                val response = instance.apiClient.getFeature(featureID, initRequest)

                withContext(Dispatchers.Main) {
                    val responseFeature = response.responseData
                    if (responseFeature != null) {
                        val feature = responseFeature.data
                        if (feature != null) {
                            feature.results?.let {
                                callback(null, Feature.resultAsCanvas(it).data)
                            }
                        } else {
                            responseFeature.error?.let {
                                callback(it, null)
                            }
                        }
                    } else {
                        callback(response.errorData.message, null)
                    }
                }
            }
        }

        /**
         * Fetches the feature and decodes its results as plain strings, one entry for each
         * returned value.
         */
        suspend fun abTesting(
            context: Context,
            featureID: String,
            callback: (String?, List<String>?) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                val instance = getInstance(context)

                val initRequest = InitRequest(instance.visitorID, instance.initContext)
                val response = instance.apiClient.getFeature(featureID, initRequest)

                withContext(Dispatchers.Main) {
                    val responseFeature = response.responseData
                    if (responseFeature != null) {
                        val feature = responseFeature.data
                        if (feature != null) {
                            feature.results?.let {
                                callback(null, Feature.resultAsString(it).data)
                            }
                        } else {
                            responseFeature.error?.let {
                                callback(it, null)
                            }
                        }
                    } else {
                        callback(response.errorData.message, null)
                    }
                }
            }
        }

        /**
         * Fetches the feature and decodes its results into Extension items, with the same error
         * handling as the other feature calls.
         */
        suspend fun doExtension(
            context: Context,
            featureID: String,
            callback: (String?, List<Extension>?) -> Unit
        ) {
            withContext(Dispatchers.IO) {
                val instance = getInstance(context)

                val initRequest = InitRequest(instance.visitorID, instance.initContext)
                val response = instance.apiClient.getFeature(featureID, initRequest)

                withContext(Dispatchers.Main) {
                    val responseFeature = response.responseData
                    if (responseFeature != null) {
                        val feature = responseFeature.data
                        if (feature != null) {
                            feature.results?.let {
                                callback(null, Feature.resultAsExtension(it).data)
                            }
                        } else {
                            responseFeature.error?.let {
                                callback(it, null)
                            }
                        }
                    } else {
                        callback(response.errorData.message, null)
                    }
                }
            }
        }
    }

    /**
     * The API client is also taken from a getInstance call, so every request in this class goes
     * through the one client the instance holds.
     */
    private val apiClient = CoreApiClient.getInstance(context)

    /**
     * Mutable so the companion's init can overwrite it with a caller-supplied containerID after
     * construction.
     */
    private var sdkConfiguration: SdkConfiguration? = null

    /**
     * Kept across app launches through SharedData, so the server sees the same visitor on each
     * run.
     */
    private val visitorID: String

    private val initContext: InitContext

    /**
     * The steps run in this order: parse the manifest configuration, take the shared InitContext,
     * then resolve the visitor ID. Both vals must be assigned here before the instance can be
     * used.
     */
    init {
        val parser = SdkConfigurationParser()
        val configuration = parser.parse(context)

        // When parsing returns null, sdkConfiguration stays null. init then reports failure unless
        // it is given a containerID.
        configuration?.let {
            sdkConfiguration = it
        }

        initContext = InitContext.getInstance(context)

        val sharedData = SharedData.getInstance(context)

        // A missing or empty stored ID produces a new random UUID, which is saved at once so later
        // instances read it back. For example, the first launch stores a new UUID, and the next
        // launch takes the else branch with that same value.
        if (sharedData.visitorID == null || sharedData.visitorID!!.isEmpty()) {
            val uuid = UUID.randomUUID().toString()
            sharedData.saveVisitorID(uuid)
            visitorID = uuid
        } else {
            visitorID = sharedData.visitorID!!
        }
    }
}
