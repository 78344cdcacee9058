/*
 * Immutable screen state for the importer: camera host, status text, listed items, busy and
 * download markers, and string-keyed maps of thumbnail and preview paths.
 */
package uk.co.dorrelor.lumiximporter.ui

import uk.co.dorrelor.lumiximporter.camera.LumixItem

/**
 * Defaults describe the state before anything is fetched: no items, zero matches, not busy,
 * nothing downloaded.
 */
data class MainUiState(
    val host: String = "192.168.54.1",
    val message: String = "GX880 safe mode. Connect to camera WiFi, then use one button at a time.",
    val totalMatches: Int = 0,
    val items: List<LumixItem> = emptyList(),
    val busy: Boolean = false,
    val downloadingId: String? = null,
    val thumbnailPaths: Map<String, String> = emptyMap(),
    val previewPaths: Map<String, String> = emptyMap(),
    val downloaded: Set<String> = emptySet()
)
