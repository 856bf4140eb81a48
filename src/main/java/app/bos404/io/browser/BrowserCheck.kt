package app.bos404.io.browser

/** Result of the browser privacy check. */
data class BrowserCheck(
    val ip: String = "",
    val error: String = "",
    val headerUa: String = "",
    val jsUa: String = "",
    val workerUa: String = "",
    val frameUa: String = "",
    val platform: String = "",
    val rtc: String = "",
)
