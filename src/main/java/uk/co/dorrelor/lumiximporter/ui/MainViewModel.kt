/*
 * Drives a camera over its network client and keeps the screen's whole status in one MainUiState
 * flow. Each action resolves the host, launches one IO coroutine stored in activeJob, catches its
 * failure, and writes busy flags, messages and results back into that flow. Listing fetches items
 * and then caches their thumbnails in the app cache, and previews are cached the same way.
 * Downloads fetch original bytes and save them to the shared Pictures collection through
 * MediaStore on Android 10 and later, or as plain files before that.
 */
package uk.co.dorrelor.lumiximporter.ui

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorrelor.lumiximporter.camera.LumixClient
import uk.co.dorrelor.lumiximporter.camera.LumixItem

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the single UI state; every change replaces it with a copy, so observers always see
     * whole snapshots.
     */
    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state
    /**
     * Only the most recently launched job is kept here, so cancel reaches just that one.
     */
    private var activeJob: Job? = null

    fun setHost(host: String) {
        // Trimmed so pasted spaces never reach request URLs; a blank result falls back to the
        // default in host().
        _state.update { it.copy(host = host.trim()) }
    }

    fun fillDefaultHost() = setHost("192.168.0.10")

    fun cancel() {
        activeJob?.cancel()
        activeJob = null
        // Set at once, without waiting for the job, so the UI leaves its busy state straight away.
        _state.value = _state.value.copy(
            busy = false,
            downloadingId = null,
            message = "Stopped. If the camera seems unhappy, turn WiFi off/on on the camera before retrying."
        )
    }

    fun getState() = runStep("Get state") {
        LumixClient(it).getState().cleanXml()
    }

    fun switchPlayMode() = runStep("Switch to play mode") {
        LumixClient(it).playMode().cleanXml()
    }

    fun getContentInfo() = runStep("Get content info") {
        LumixClient(it).contentInfo().cleanXml()
    }

    fun listPhotosSafe() {
        val h = host()
        _state.value = _state.value.copy(busy = true, message = "Switching to play mode, then listing photos…")
        activeJob = viewModelScope.launch(Dispatchers.IO) {
            // Failures become a Result, so a network error turns into a message instead of ending
            // the coroutine with an exception.
            val result = runCatching { LumixClient(h).safeBrowse(0, 30) }
            // Throws if cancel ran during the request, so a stopped listing cannot overwrite the
            // Stopped message.
            ensureActive()
            result.onSuccess {
                // One at a time; a thumbnail that fails leaves its cell's placeholder.
                val thumbnails = it.items.mapNotNull { item -> runCatching { item.id to cacheImage(h, item.thumbnailUrl) }.getOrNull() }
                ensureActive()
                // New thumbnail paths are merged over the old map, so an id fetched again points
                // at its latest file.
                _state.value = _state.value.copy(
                    busy = false,
                    totalMatches = it.totalMatches,
                    items = it.items,
                    thumbnailPaths = _state.value.thumbnailPaths + thumbnails,
                    message = "Loaded ${it.items.size}/${it.totalMatches}. If thumbnails show, try one download."
                )
            }.onFailure {
                _state.value = _state.value.copy(busy = false, message = "List failed quickly: ${it.message ?: it.javaClass.simpleName}")
            }
        }
    }

    fun loadPreview(item: LumixItem) = runStep("Preview ${item.title}") {
        cacheImage(it, item.previewUrl).also { path ->
            _state.update { it.copy(previewPaths = it.previewPaths + (item.id to path)) }
        }
    }

    /** Usable while a step runs: it touches only the cache, not the camera. */
    fun clearThumbnailCache() {
        thumbnailCache().deleteRecursively()
        _state.update { it.copy(thumbnailPaths = emptyMap(), previewPaths = emptyMap(), message = "Thumbnail cache cleared.") }
    }

    /**
     * The block gets the host resolved before launch; a success message shows only the first 220
     * characters, so a 1000-character reply is cut down to 220.
     */
    private fun runStep(label: String, block: (String) -> String) {
        val h = host()
        _state.value = _state.value.copy(busy = true, message = "$label at $h…")
        activeJob = viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { block(h) }
            ensureActive()
            result.onSuccess {
                _state.update { s -> s.copy(busy = false, message = "$label OK: ${it.take(220)}") }
            }.onFailure {
                _state.update { s -> s.copy(busy = false, message = "$label failed quickly: ${it.message ?: it.javaClass.simpleName}") }
            }
        }
    }

    fun downloadOriginal(context: Context, item: LumixItem) {
        val h = host()
        // Sets no busy flag; download itself marks the item through downloadingId.
        activeJob = viewModelScope.launch(Dispatchers.IO) { download(context, h, item) }
    }

    /** One at a time, as the safe mode asks; Stop acts between two items. */
    fun downloadVisibleContent() {
        val h = host()
        // Taken once, before launch: with 30 listed items and 5 already downloaded, 25 are queued.
        val pending = _state.value.items.filter { it.id !in _state.value.downloaded }
        _state.update { it.copy(busy = true) }
        activeJob = viewModelScope.launch(Dispatchers.IO) {
            // filterNot keeps the items whose download returned false; ensureActive before each
            // one lets Stop end the loop between items, and then the summary below is never
            // written.
            val failed = pending.filterNot { ensureActive(); download(getApplication(), h, it) }
            val names = if (failed.isEmpty()) "" else " Failed: ${failed.joinToString { it.title }}"
            // With 25 pending and 2 failing, this reads Saved 23 of 25 followed by the two failed
            // titles.
            _state.update { it.copy(busy = false, message = "Saved ${pending.size - failed.size} of ${pending.size}.$names") }
        }
    }

    /** True when the item's original was saved. */
    private fun download(context: Context, h: String, item: LumixItem): Boolean {
        val url = item.originalUrl
        if (url == null) {
            _state.update { it.copy(message = "No original URL for ${item.title}") }
            return false
        }
        _state.update { it.copy(downloadingId = item.id, message = "Downloading ${item.title}…") }
        val result = runCatching {
            val (bytes, headers) = LumixClient(h).downloadBytes(url)
            // A URL ending in a slash gives a blank name, so the title with .JPG is used instead.
            val name = fileNameFromUrl(url).ifBlank { "${item.title}.JPG" }
            saveJpeg(context.applicationContext, name, bytes)
            // The header only feeds the success message; if it is missing, the text unknown date
            // is shown.
            name to (headers["X-REC_DATE_TIME"] ?: "unknown date")
        }
        result.onSuccess { (name, date) ->
            _state.update { it.copy(downloadingId = null, downloaded = it.downloaded + item.id, message = "Saved $name ($date)") }
        }.onFailure {
            _state.update { s -> s.copy(downloadingId = null, message = "Download failed: ${it.message ?: it.javaClass.simpleName}") }
        }
        return result.isSuccess
    }

    /** Caches an image under the name in its URL. */
    private fun cacheImage(h: String, url: String?): String {
        // A null URL throws here, and the caller's runCatching turns that into a failed step; a
        // file named after its URL is overwritten when the same image is fetched again.
        val file = java.io.File(thumbnailCache().apply { mkdirs() }, fileNameFromUrl(url ?: error("No image URL")))
        file.writeBytes(LumixClient(h).downloadBytes(url).first)
        return file.path
    }

    private fun thumbnailCache() = java.io.File(getApplication<Application>().cacheDir, "thumbnails")

    private fun host(): String = _state.value.host.ifBlank { "192.168.54.1" }
    /**
     * Collapses each run of whitespace to one space, so multi-line XML fits on a single message
     * line.
     */
    private fun String.cleanXml(): String = replace(Regex("\\s+"), " ").trim()

    /**
     * For a URL ending /P100.JPG?size=1, this yields P100.JPG.
     */
    private fun fileNameFromUrl(url: String): String = url.substringAfterLast('/').substringBefore('?')

    private fun saveJpeg(context: Context, filename: String, bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The item stays pending (hidden) until its bytes have been written
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Lumix GX880")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null Uri means the row was not created, so this throws and the download counts as
            // failed.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("Could not create MediaStore item")
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("Could not open output stream")
            // The values are cleared first, so the update changes only the pending flag and makes
            // the finished image visible.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
        } else {
            val dir = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Lumix GX880")
            dir.mkdirs()
            java.io.File(dir, filename).writeBytes(bytes)
        }
    }
}
