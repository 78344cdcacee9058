/*
 * Renders the importer's main screen in a scaffold's content area: a host field, four action
 * buttons, a cache-clear button, a status message and a grid of photo tiles. Every value is read
 * from state.value, so Compose redraws whenever the MainUiState holder changes. Every action goes
 * to a method on activity.viewModel, so the screen keeps no state of its own.
 */
package uk.co.dorrelor.lumiximporter

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.dorrelor.lumiximporter.ui.MainUiState

/**
 * Holds the activity, whose viewModel receives all actions, the observed UI state, and the Context
 * handed to downloadOriginal.
 */
internal class ScaffoldContent(
    private val activity: MainActivity,
    private val state: State<MainUiState>,
    private val context: Context,
) {
    /**
     * As an invoke operator taking PaddingValues, an instance can be called like a composable
     * lambda with the padding a scaffold supplies.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The incoming scaffold padding is applied first and the fixed 16dp margin inside it, so
        // content clears both the bars and the screen edge.
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Lumix GX880 Importer", style = MaterialTheme.typography.headlineSmall)
            Text("v0.4 safe-step build", style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(8.dp))
            // Each keystroke goes to setHost, and the field shows state.value.host, so the text
            // changes only after the view model updates the state.
            OutlinedTextField(
                value = state.value.host,
                onValueChange = activity.viewModel::setHost,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Camera host") },
                singleLine = true,
            )

            // Camera actions are disabled while loading or downloading.
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // All four action buttons share this test, so any one condition disables them:
                // busy = false with downloadingId set still gives enabled = false.
                Button(
                    onClick = activity.viewModel::fillDefaultHost,
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.busy && state.value.downloadingId == null,
                ) {
                    Text("Use 192.168.0.10")
                }
                Button(
                    onClick = activity.viewModel::getState,
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.busy && state.value.downloadingId == null,
                ) {
                    Text("Discover")
                }
            }

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = activity.viewModel::listPhotosSafe,
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.busy && state.value.downloadingId == null,
                ) {
                    Text("Refresh")
                }
                Button(
                    onClick = activity.viewModel::downloadVisibleContent,
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.busy && state.value.downloadingId == null,
                ) {
                    Text("Download all visible")
                }
            }

            Spacer(Modifier.height(8.dp))
            // This button has no enabled argument, so it stays clickable while loading or
            // downloading, unlike the buttons above.
            OutlinedButton(
                onClick = activity.viewModel::clearThumbnailCache,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Clear thumbnail cache")
            }

            Spacer(Modifier.height(8.dp))
            Text(state.value.message)

            Spacer(Modifier.height(12.dp))
            // Adaptive(140.dp) fits as many columns of at least 140dp as the width allows: 360dp
            // gives two columns of 180dp. Each tile finds its thumbnail and preview paths by
            // item.id, and these are null when the map has no entry. Every tile gets the same
            // downloadingId to compare against its own item. onDownload wraps downloadOriginal so
            // it also gets the Context.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize(),
                content = {
                    items(state.value.items) { item ->
                        LumixThumbnail(
                            item = item,
                            thumbnailPath = state.value.thumbnailPaths[item.id],
                            previewPath = state.value.previewPaths[item.id],
                            downloaded = item.id in state.value.downloaded,
                            downloadingId = state.value.downloadingId,
                            onLoadPreview = activity.viewModel::loadPreview,
                            onDownload = { selected ->
                                activity.viewModel.downloadOriginal(context, selected)
                            }
                        )
                    }
                }
            )
        }
    }
}
