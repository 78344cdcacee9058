/*
 * Draws one photo cell in Compose. It takes the cached preview file over the thumbnail file and
 * decodes it to a bitmap once per path, then shows it in a 4:3 frame, or a light grey box if
 * nothing decodes. The title follows on one line, then a Preview button and a Download button that
 * hand the item back to the caller's callbacks.
 */
package uk.co.dorrelor.lumiximporter

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import uk.co.dorrelor.lumiximporter.camera.LumixItem

/** A grid cell: the cached preview, else the thumbnail, else a grey placeholder; the title; its buttons. */
@Composable
fun LumixThumbnail(
    item: LumixItem,
    thumbnailPath: String?,
    previewPath: String?,
    downloaded: Boolean,
    downloadingId: String?,
    onLoadPreview: (LumixItem) -> Unit,
    onDownload: (LumixItem) -> Unit,
) {
    Column(Modifier.padding(4.dp)) {
        val path = previewPath ?: thumbnailPath
        // Decoding runs again only when the path changes. A null path, or a file that fails to
        // decode, gives null and so the grey box.
        val image = remember(path) { path?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
        val frame = Modifier.fillMaxWidth().aspectRatio(4f / 3f)
        if (image != null) Image(image, item.title, frame) else Box(frame.background(Color.LightGray))
        Text(item.title, maxLines = 1)
        OutlinedButton(onClick = { onLoadPreview(item) }) {
            Text("Preview")
        }
        // A download in progress disables the Download button of every cell, not just the one
        // being fetched.
        Button(onClick = { onDownload(item) }, enabled = downloadingId == null) {
            Text(if (downloadingId == item.id) "Downloading…" else if (downloaded) "Saved" else "Download")
        }
    }
}
