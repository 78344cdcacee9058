/*
 * Runs the whole app under Robolectric against a stub camera: a Python script serves three red
 * JPEGs from target/photos on port 60606. Each test drives the screen through Compose semantics
 * nodes, reading texts and firing click and set-text actions. Camera steps finish off the main
 * thread, so settle polls a condition while advancing the main looper. draw renders the window to
 * a PNG and counts red pixels to tell whether photos reached the screen.
 */
package uk.co.dorrelor.lumiximporter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uk.co.dorrelor.lumiximporter.camera.LumixClient
import uk.co.dorrelor.lumiximporter.camera.LumixItem

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1000dp")
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so every test starts with only the three photos written
     * in start.
     */
    private val photos = File("target/photos").apply { deleteRecursively(); mkdirs() }
    private val cameraButtons = listOf("Use 192.168.0.10", "Discover", "Refresh", "Download all visible")
    private lateinit var camera: Process
    /**
     * The activity is built lazily, on first use, which is after start has the stub listening.
     */
    private val app by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val model get() = app.get().viewModel
    private val state get() = model.state.value

    @Before
    fun start() {
        for (name in listOf("P1", "P2", "P3")) File(photos, "$name.JPG").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The stub is given the photo folder as its argument; its error output goes to
        // target/camera.log.
        camera = ProcessBuilder("python3", "stubs/camera.py", photos.path).redirectError(File("target/camera.log")).start()
        // Waits until the stub accepts connections on 60606, giving up after 500 rounds of about
        // 40 ms.
        settle { runCatching { Socket("127.0.0.1", 60606).close() }.isSuccess }
    }

    @After
    fun stop() {
        camera.destroy()
        camera.waitFor()
        // Compose's main dispatcher outlives the test: leave nothing queued for it.
        app.pause().stop().destroy()
        settle()
    }

    @Test
    fun startShowsTheScreen() {
        assertEquals(0, draw("screen"))
        // The status message is on screen too, whatever text it holds at start.
        assertTrue(texts().containsAll(cameraButtons + listOf("Lumix GX880 Importer", "192.168.54.1", "Clear thumbnail cache", state.message)))
    }

    @Test
    fun hostFieldTrimsAndDefaultHostFillsIt() {
        type("  192.168.54.7 ")
        assertTrue(state.host == "192.168.54.7" && "192.168.54.7" in texts())
        click("Use 192.168.0.10")
        assertTrue(state.host == "192.168.0.10" && "192.168.0.10" in texts())
    }

    @Test
    fun discoverShowsTheCameraStateOrTheFailure() {
        run("Discover")
        assertTrue(state.message.startsWith("Get state OK: <?xml version=\"1.0\"?> <camrply><result>ok</result><state><cammode>rec<"))
        type("127.0.0.1:1")
        click("Discover")
        settle { !state.busy }
        assertTrue(state.message.startsWith("Get state failed quickly: ") && enabled("Discover"))
    }

    @Test
    fun cameraButtonsWaitForAStepThatStopEnds() = ServerSocket(0).use { silent ->
        type("127.0.0.1:${silent.localPort}")
        click("Discover")
        assertTrue(cameraButtons.none(::enabled) && enabled("Clear thumbnail cache"))
        model.cancel()
        settle()
        assertTrue(texts().any { it.startsWith("Stopped.") } && cameraButtons.all(::enabled))
    }

    @Test
    fun safeBrowsePagesInPlayModeAndTheStepsShowTheReplies() {
        val client = LumixClient("127.0.0.1:60606")
        val url = "http://127.0.0.1:60606/"
        val page = client.safeBrowse(1, 1)
        // Starting at index 1 with count 1 gives only the second photo. Its URLs are absolute on
        // the stub's host and port.
        assertEquals(listOf(LumixItem("P2.JPG", "P2", url + "DOP2.JPG", url + "DLP2.JPG", url + "DTP2.JPG")), page.items)
        // The browse has switched the stub to play mode, which getState now reports.
        assertTrue(page.totalMatches == 3 && "<cammode>play<" in client.getState())
        type("127.0.0.1:60606")
        model.switchPlayMode()
        settle { !state.busy }
        assertEquals("Switch to play mode OK: <?xml version=\"1.0\"?> <camrply><result>ok</result></camrply>", state.message)
        model.getContentInfo()
        settle { !state.busy }
        assertTrue(state.message.endsWith("<total_content_number>3</total_content_number></camrply>"))
    }

    @Test
    fun refreshDrawsThumbnailsThenPreviewAndClearTheCache() {
        run("Refresh")
        assertEquals("Loaded 3/3. If thumbnails show, try one download.", state.message)
        assertEquals(listOf("P1", "P2", "P3"), state.items.map { it.title })
        for (item in state.items) assertArrayEquals(photo(item.id), File(state.thumbnailPaths.getValue(item.id)).readBytes())
        // Only the red photos add red pixels, so more than 3000 shows that the thumbnails were
        // drawn.
        assertTrue(draw("refreshed") > 3000)
        // The first Preview button in tree order belongs to P1.
        click("Preview")
        settle { !state.busy }
        assertArrayEquals(photo("P1.JPG"), File(state.previewPaths.getValue("P1.JPG")).readBytes())
        val cached = state.thumbnailPaths.values + state.previewPaths.values
        click("Clear thumbnail cache")
        assertTrue(state.thumbnailPaths.isEmpty() && state.previewPaths.isEmpty() && cached.none { File(it).exists() })
        assertEquals(0, draw("cleared"))
        // With the stub gone, Preview has to fail rather than reuse a deleted cache file.
        camera.destroy()
        camera.waitFor()
        click("Preview")
        settle { !state.busy }
        assertTrue(state.message.startsWith("Preview P1 failed quickly: "))
    }

    @Test
    fun downloadsSaveTheOriginalsThroughMediaStore() {
        run("Refresh")
        // An item with no original URL only sets a message; the single insert checked below shows
        // nothing was saved.
        model.downloadOriginal(app.get(), LumixItem("X", "Nameless", null, null, null))
        settle { state.message == "No original URL for Nameless" }
        click("Download")
        settle { state.downloaded.isNotEmpty() }
        assertTrue(state.message.startsWith("Saved DOP1.JPG (20") && "Saved" in texts())
        // Robolectric's resolver records the insert, so its relative path and written bytes can be
        // checked.
        val insert = shadowOf(app.get().contentResolver).insertStatements.single()
        assertEquals("Pictures/Lumix GX880", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertArrayEquals(photo("P1.JPG"), app.get().contentResolver.openInputStream(insert.uri)!!.readBytes())
        click("Download all visible")
        settle { !state.busy }
        // P1 is already saved, so only the other two are counted.
        assertEquals("Saved 2 of 2.", state.message)
        assertEquals(setOf("P1.JPG", "P2.JPG", "P3.JPG"), state.downloaded)
    }

    private fun photo(name: String) = File(photos, name).readBytes()

    private fun run(button: String) {
        type("127.0.0.1:60606")
        click(button)
        settle { !state.busy }
    }

    /**
     * The check runs before the looper is idled for 20 ms, so a true result still lets one more
     * round of queued work run. After 500 rounds it returns silently and leaves the caller's
     * assert to fail.
     */
    private fun settle(condition: () -> Boolean = { true }) {
        repeat(500) {
            val done = condition()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done) return
            Thread.sleep(20)
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        // The Compose root sits two views below android.R.id.content.
        val root = (app.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Layout is forced first so the semantics tree reflects the latest state.
        root.measureAndLayoutForTest()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    /**
     * Editable text counts too, so the value in the host field appears in texts.
     */
    private fun SemanticsNode.texts() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun texts() = nodes().flatMap { it.texts() }

    /**
     * Takes the first clickable node in tree order whose texts include the label.
     */
    private fun button(text: String) = nodes().first { SemanticsActions.OnClick in it.config && text in it.texts() }.config

    private fun enabled(text: String) = SemanticsProperties.Disabled !in button(text)

    private fun click(text: String) {
        button(text)[SemanticsActions.OnClick].action!!()
        settle()
    }

    private fun type(text: String) {
        // The first node that accepts SetText is the host field, which the tests type into.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    /** Writes the screen to target/NAME.png; gives its count of red pixels. */
    private fun draw(name: String): Int {
        val view = app.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pixels = IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
        // Counts near-pure red, the colour of the stub photos; the ranges allow for JPEG shifting
        // the colour slightly.
        return pixels.count { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 }
    }
}
