/*
 * Talks to a Lumix camera over HTTP. Simple commands go to cam.cgi and return the raw reply text.
 * Browsing posts a SOAP Browse request to the ContentDirectory and picks the items out of the
 * reply with regular expressions rather than an XML parser. Every call goes through request, which
 * returns the body bytes and the response headers.
 */
package uk.co.dorrelor.lumiximporter.camera

import java.net.HttpURLConnection
import java.net.URL

data class BrowseResult(val totalMatches: Int, val items: List<LumixItem>)

/**
 * cam.cgi goes to host as given (it may carry a port), the UPnP ContentDirectory to port 60606 of
 * its name. Short timeouts make a silent camera fail the step quickly.
 */
class LumixClient(private val host: String) {
    fun getState(): String = camCgi("getstate")

    fun playMode(): String = camCgi("camcmd&value=playmode")

    fun contentInfo(): String = camCgi("get_content_info")

    /** The camera lists nothing until it is in play mode, so it is switched there first. */
    fun safeBrowse(start: Int, count: Int): BrowseResult {
        playMode()
        val browse = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>""" +
            """<u:Browse xmlns:u="urn:schemas-upnp-org:service:ContentDirectory:1"><ObjectID>0</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>""" +
            "<Filter>*</Filter><StartingIndex>$start</StartingIndex><RequestedCount>$count</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>"
        val reply = String(request("http://${host.substringBefore(':')}:60606/Server0/CDS_control", browse).first)
        // Result holds the DIDL-Lite escaped, and the texts in it are escaped once more.
        val items = Regex("(?s)<item[^>]*\\sid=\"([^\"]*)\"[^>]*>(.*?)</item>").findAll(texts(reply, "Result")[0].unescape()).map {
            val (id, item) = it.destructured
            val urls = texts(item, "res").map { url -> url.unescape() }
            // Matches on the file name only: for example, .../DLP2.JPG is found for DL. Gives null
            // when no URL matches.
            fun url(prefix: String) = urls.find { url -> url.substringAfterLast('/').startsWith(prefix) }
            LumixItem(id.unescape(), texts(item, "dc:title")[0].unescape(), url("DO"), url("DL"), url("DT"))
        }
        // TotalMatches counts everything on the camera, so it can exceed this page, as with 3
        // against 1 item in the test.
        return BrowseResult(texts(reply, "TotalMatches")[0].toInt(), items.toList())
    }

    fun downloadBytes(url: String): Pair<ByteArray, Map<String, String>> = request(url)

    private fun camCgi(mode: String): String = String(request("http://$host/cam.cgi?mode=$mode").first)

    private fun request(url: String, soap: String? = null): Pair<ByteArray, Map<String, String>> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 5000
        try {
            if (soap != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"")
                connection.outputStream.use { it.write(soap.toByteArray()) }
            }
            val body = connection.inputStream.use { it.readBytes() }
            // The status line comes back under a null header name and is dropped. Repeated values
            // for one name are joined with commas.
            return body to connection.headerFields.mapNotNull { (name, values) -> name?.let { it to values.joinToString() } }.toMap()
        } finally {
            connection.disconnect()
        }
    }

    private fun texts(xml: String, tag: String) = Regex("(?s)<$tag(?:\\s[^>]*)?>(.*?)</$tag>").findAll(xml).map { it.groupValues[1] }.toList()

    /**
     * &amp; is replaced last, so &amp;lt; becomes &lt; rather than <.
     */
    private fun String.unescape() = replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
