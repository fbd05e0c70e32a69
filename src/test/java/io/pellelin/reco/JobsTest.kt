/*
 * Runs each SDK job once against a RecoApiServer that is started before every test, with shop-1 in
 * the manifest, and stopped after it. Each test checks the (error, data) pair its callback got.
 * The job tests call init first. The server computes its answers from the data file and the
 * request body, so search and next results depend on what the SDK sends.
 */
package io.pellelin.reco

import io.pellelin.reco.internal.PellelinReco
import io.pellelin.reco.models.Canvas
import io.pellelin.reco.models.Extension
import io.pellelin.reco.models.Feature
import io.pellelin.reco.models.Product
import io.pellelin.reco.stub.RecoApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** One test a job, each against the stand-in with the container "shop-1" in the manifest. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class JobsTest {

    /**
     * Replaced by start for each test, so no test sees another's requests.
     */
    private lateinit var server: RecoApiServer

    @Before
    fun start() {
        server = startStandIn("shop-1")
    }

    @After
    fun stop() = server.stop()

    /**
     * Job tests call this and drop the result; only its run counts for them.
     */
    private fun init() = callBack<List<Feature>> { PellelinReco.init(app, callback = it) }

    private fun products(featureID: String) = callBack<List<Product>> { PellelinReco.getProductList(app, featureID, it) }

    /** The view that the last request's context carried. */
    private fun sentView() = server.requests.last().body.getAsJsonObject("context").getAsJsonObject("view")

    @Test
    fun initGetsTheContainersFeatures() {
        val (error, features) = init()
        assertNull(error)
        // The ids come back in the order the data file lists them for shop-1.
        assertEquals(listOf("top-1", "search-1", "next-1", "canvas-1", "ab-1", "ext-1"), features!!.map { it.id })
        assertEquals(Feature.CATEGORY_ID_AB_TESTING, features[4].categoryID)
    }

    @Test
    fun getContainerIDTellsTheManifestsContainer() {
        // No init is made first, yet the manifest's container is reported.
        assertEquals("shop-1", PellelinReco.getContainerID(app))
    }

    @Test
    fun getFeatureDetailGetsOneFeature() {
        init()
        val (error, feature) = callBack<Feature> { PellelinReco.getFeatureDetail(app, "canvas-1", it) }
        assertNull(error)
        assertEquals("Home banners", feature!!.name)
        assertEquals("shop-1", feature.containerID)
    }

    @Test
    fun getProductListListsTheFeaturesProducts() {
        init()
        val (error, products) = products("top-1")
        assertNull(error)
        assertEquals(listOf("p1", "p2"), products!!.map { it.id })
        assertEquals("shoes", products[0].metadata!!.category)
    }

    @Test
    fun anUnknownFeatureGivesTheServersError() {
        init()
        // The server answers 200 with its error field set; the SDK passes that text on as the
        // error and gives null data.
        assertEquals("feature nope not found in container shop-1" to null, products("nope"))
    }

    @Test
    fun aServerThatCantBeReachedGivesAMessage() {
        init()
        // Stopping the server makes the request fail to connect; only the presence of an error
        // text is checked, not its wording.
        server.stop()
        val (error, products) = products("top-1")
        assertNotNull(error)
        assertNull(products)
    }

    @Test
    fun doSearchFindsTheProductsThatMatch() {
        init()
        // Upper-case JACKET still matches, because the server compares names and descriptions
        // while ignoring case.
        val (error, products) = callBack<List<Product>> { PellelinReco.doSearch(app, "search-1", listOf("JACKET"), it) }
        assertNull(error)
        assertEquals(listOf("Rain jacket"), products!!.map { it.name })
    }

    @Test
    fun doNextSendsTheProductAsTheView() {
        init()
        // The first product of top-1, p1, is the one sent as viewed.
        val viewed = products("top-1").second!![0]
        val (error, products) = callBack<List<Product>> { PellelinReco.doNext(app, "next-1", viewed, it) }
        assertNull(error)
        // The server leaves out the product whose id the view names, so p1 is missing from the
        // answer.
        assertEquals(listOf("p3"), products!!.map { it.id })
        val view = sentView()
        assertEquals("p1", view.get("id").asString)
        assertEquals("Trail running shoe", view.get("title").asString)
    }

    @Test
    fun doNextsViewUrlIsTheLinkElseTheCdnLinkElseEmpty() {
        init()
        fun urlSentFor(link: String?, cdnLink: String?): String {
            // Only cdnLink and link change between calls.
            val product = Product("p9", "g9", "/p/9", "Cap", null, cdnLink, link, null)
            callBack<List<Product>> { PellelinReco.doNext(app, "next-1", product, it) }
            return sentView().get("url").asString
        }
        assertEquals("l", urlSentFor("l", "c"))
        // An empty link counts as missing, so the CDN link is sent. With both null, the url is an
        // empty string, not absent.
        assertEquals("c", urlSentFor("", "c"))
        assertEquals("", urlSentFor(null, null))
    }

    @Test
    fun doCanvasGetsTheCanvases() {
        init()
        val (error, canvases) = callBack<List<Canvas>> { PellelinReco.doCanvas(app, "canvas-1", it) }
        assertNull(error)
        assertEquals("Winter sale", canvases!!.single().name)
        assertEquals(listOf("sale", "winter"), canvases[0].metadata.tags)
    }

    @Test
    fun abTestingGetsTheVariants() {
        init()
        // Each variant comes back as a plain string, with a null error.
        assertEquals(null to listOf("Buy now", "Add to cart"), callBack<List<String>> { PellelinReco.abTesting(app, "ab-1", it) })
    }

    @Test
    fun doExtensionGetsTheExtensionsWithTheirNumbers() {
        init()
        val (error, extensions) = callBack<List<Extension>> { PellelinReco.doExtension(app, "ext-1", it) }
        assertNull(error)
        // The first extension must equal one built from these six values.
        assertEquals(Extension("e1", "New", 12, "#FF5722", 4, 1), extensions!![0])
        assertEquals(2, extensions.size)
    }
}
