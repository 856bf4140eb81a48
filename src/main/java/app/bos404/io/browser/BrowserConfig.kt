package app.bos404.io.browser

import android.content.Intent
import java.net.InetAddress
import java.util.regex.Pattern

/**
 * Browser settings, passed to the browser activity via intent extras.
 */
data class BrowserConfig(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val user: String,
    val pass: String,
    val expect: String,
    val family: String,        // "4" or "6"
    val phoneIp: String,
    val place: String,
    val ua: String,
    val uaName: String,
    val lang: String,          // defaults to "id" when no language is passed
    val dark: Boolean,
    val clearOnChange: Boolean,
    val apiUrl: String,
    val apiToken: String,
    val apiKey: String,
    val until: Long,
    val addr: String = "",
    val apiAddr: String = ""
) {
    /** App version string derived from the UA. */
    fun getAppVersion(): String {
        // Without "Mozilla/" the whole UA is returned, since substringAfter falls back to its
        // second argument; "Mozilla/5.0 (X11; Linux x86_64) ..." gives "5.0 (X11; Linux x86_64)
        // ...".
        if (!firefox) return ua.substringAfter("Mozilla/", ua)
        // First token inside the UA's parentheses; Windows variants collapse to "Windows".
        val platform = Regex("\\(([^;)]+)").find(ua)?.groupValues?.get(1).orEmpty().trim()
        // "(Windows NT 10.0; Win64" gives "5.0 (Windows)", "(X11; Linux" gives "5.0 (X11)", and a
        // UA with no parentheses gives "5.0 ()".
        return "5.0 (" + (if (platform.startsWith("Windows")) "Windows" else platform) + ")"
    }

    /** Desktop UA — anything that doesn't announce itself as a mobile/tablet device. */
    val desktop: Boolean
        get() = ua.isNotEmpty() && !Pattern.compile("Mobile|Android|iPhone|iPad", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(ua).find()

    /** Firefox UA shape. */
    val firefox: Boolean get() = FIREFOX.containsMatchIn(ua)

    /** navigator.platform implied by the UA. */
    val platform: String?
        get() = when {
            ua.isEmpty() -> null
            // Order matters: Android must be tested before the generic Linux check, because
            // Android UAs also contain "Linux".
            firefox && ua.contains("Android") -> null  // no platform for Android Firefox
            ua.contains("iPhone") -> "iPhone"
            ua.contains("iPad") -> "iPad"
            ua.contains("Macintosh") -> "MacIntel"
            ua.contains("Windows") -> "Win32"
            ua.contains("Android") -> "Linux armv8l"
            ua.contains("X11") || ua.contains("Linux") -> "Linux x86_64"
            else -> null
        }

    /**
     * A missing port extra reads as 0, so a config built from an intent without one is never
     * valid.
     */
    val valid: Boolean get() = host.isNotEmpty() && port in 1..65535 && expect.isNotEmpty()

    /**
     * These keys must match the ones read back in of(), or the value silently takes its default.
     */
    fun put(intent: Intent): Intent = intent
        .putExtra("host", host).putExtra("port", port).putExtra("tls", tls)
        .putExtra("user", user).putExtra("pass", pass).putExtra("expect", expect).putExtra("family", family)
        .putExtra("phoneIp", phoneIp).putExtra("place", place).putExtra("ua", ua)
        .putExtra("uaName", uaName).putExtra("lang", lang).putExtra("dark", dark)
        .putExtra("clearOnChange", clearOnChange)
        .putExtra("apiUrl", apiUrl).putExtra("apiToken", apiToken).putExtra("apiKey", apiKey)
        .putExtra("until", until).putExtra("addr", addr).putExtra("apiAddr", apiAddr)

    companion object {
        // Needs a space before "Gecko/" and a digit after "Firefox/".
        private val FIREFOX = " Gecko/\\S+ Firefox/\\d".toRegex()

        fun of(intent: Intent) = BrowserConfig(
            host = intent.getStringExtra("host") ?: "",
            port = intent.getIntExtra("port", 0),
            tls = intent.getBooleanExtra("tls", false),
            user = intent.getStringExtra("user") ?: "",
            pass = intent.getStringExtra("pass") ?: "",
            expect = intent.getStringExtra("expect") ?: "",
            family = if (intent.getStringExtra("family") == "6") "6" else "4",
            phoneIp = intent.getStringExtra("phoneIp") ?: "",
            place = intent.getStringExtra("place") ?: "",
            ua = (intent.getStringExtra("ua") ?: "").trim(),
            uaName = intent.getStringExtra("uaName") ?: "",
            lang = intent.getStringExtra("lang").orEmpty().ifEmpty { "id" },
            dark = intent.getBooleanExtra("dark", false),
            clearOnChange = intent.getBooleanExtra("clearOnChange", true),
            apiUrl = (intent.getStringExtra("apiUrl") ?: "").takeIf { it.startsWith("https://") }.orEmpty(),
            apiToken = intent.getStringExtra("apiToken") ?: "",
            apiKey = intent.getStringExtra("apiKey") ?: "",
            until = intent.getLongExtra("until", 0),
            addr = intent.getStringExtra("addr") ?: "",
            apiAddr = intent.getStringExtra("apiAddr") ?: ""
        )

        /**
         * True when both strings denote the same address. Both sides go through InetAddress,
         * so the same address in a different textual form still matches; falls back to plain
         * string equality when that fails.
         */
        fun sameIp(a: String, b: String): Boolean {
            // An empty side never matches, not even two empty strings.
            if (a.isEmpty() || b.isEmpty()) return false
            return try {
                // A host name here may trigger a DNS lookup. Any exception falls back to exact
                // text comparison.
                InetAddress.getByName(a) == InetAddress.getByName(b)
            } catch (e: Exception) {
                a == b
            }
        }
    }
}
