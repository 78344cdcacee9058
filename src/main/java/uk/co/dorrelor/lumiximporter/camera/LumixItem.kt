package uk.co.dorrelor.lumiximporter.camera

/** A photo on the camera, with the URLs of its original (DO…), large preview (DL…) and thumbnail (DT…). */
data class LumixItem(
    val id: String,
    val title: String,
    val originalUrl: String?,
    val previewUrl: String?,
    val thumbnailUrl: String?
)
