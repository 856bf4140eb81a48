/*
 * Robolectric unit tests for the browser's pure helpers, each driving one helper with fixed inputs
 * and comparing flattened results. ChromeHints turns a user-agent string plus device defaults into
 * client-hint metadata. BrowserConfig round-trips through an Intent and derives desktop, platform
 * and appVersion from its UA. BrowserText looks up per-language strings with placeholders.
 * BrowserDownloads names and saves downloads through the MediaStore content resolver, whose shadow
 * records every insert, update and delete so the test can check the pending-flag sequence and the
 * cleanup.
 */
package app.bos404.io.browser

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.BrandEntry
import unnamed.BrandVersion
import unnamed.NoArgFunction
import unnamed.Placeholder
import unnamed.UaMetadata

@RunWith(RobolectricTestRunner::class)
class BrowserPartsTest {
    /**
     * Sample UAs for a Samsung phone, Edge on Windows and Firefox on Windows, shared by the tests
     * below.
     */
    private val android = "Mozilla/5.0 (Linux; Android 13; SM-S918B Build/TP1A) AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/23.0 Chrome/115.0.0.0 Mobile Safari/537.36"
    private val windows = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36 Edg/121.0.2277.83"
    private val firefox = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0"

    @Test
    fun hintsFollowTheUa() {
        // Device defaults: the WebView's own brands, full version, platform Android 14.0.0, an
        // empty architecture, model Pixel 8, mobile true and bitness 0.
        val defaults = UaMetadata(listOf(BrandEntry("Android WebView", "120", "120.0.6099.43"), BrandEntry("Chromium", "120", "120.0.6099.43"),
            BrandEntry("Not_A Brand", "24", "24.0.0.0")), "120.0.6099.43", "Android", "14.0.0", "", "Pixel 8", true, 0, false, null)
        // Flattens the hints as "brand version extra, …" then " | fullVersion platform
        // platformVersion architecture model mobile bitness", so an empty architecture shows as
        // two spaces.
        fun hints(ua: String) = ChromeHints.INSTANCE.of(ua, defaults).run {
            brands.joinToString { (it as BrandVersion).run { "$brand $version $extra" } } + " | $fullVersion $platform $platformVersion $architecture $model $mobile $bitness"
        }
        // Samsung Internet takes its brand and 23.0 from SamsungBrowser/, Chromium and the full
        // version from Chrome/115, 13.0.0 from "Android 13" and the model from the segment before
        // Build.
        assertEquals("Samsung Internet 23 23.0, Chromium 115 115.0.0.0, Not_A Brand 24 24.0.0.0 | 115.0.0.0 Android 13.0.0  SM-S918B true 0", hints(android))
        val own = ChromeHints.INSTANCE.ownUa("Mozilla/5.0 (Linux; Android 14; Pixel 8; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.43 Mobile Safari/537.36")
        assertEquals("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36", own)
        // For the reduced UA the hints keep the defaults' 120.0.6099.43, Android 14.0.0 and Pixel
        // 8 instead of the frozen 10 and K, and brand it Google Chrome.
        assertEquals("Google Chrome 120 120.0.6099.43, Chromium 120 120.0.6099.43, Not_A Brand 24 24.0.0.0 | 120.0.6099.43 Android 14.0.0  Pixel 8 true 0", hints(own))
        assertEquals("Microsoft Edge 121 121.0.2277.83, Chromium 121 121.0.0.0, Not_A Brand 24 24.0.0.0 | 121.0.0.0 Windows 15.0.0 x86  false 64", hints(windows))
        // The Chrome OS and macOS versions in the hints are not those written in the UA, and Linux
        // gets an empty version.
        assertTrue(hints("Mozilla/5.0 (X11; CrOS x86_64 14541.0.0) Chrome/120.0.0.0 Safari/537.36").endsWith("Chrome OS 16093.0.0 x86  false 64"))
        assertTrue(hints("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) Chrome/120.0.0.0 Safari/537.36").endsWith("macOS 14.6.0 x86  false 64"))
        assertTrue(hints("Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0.0.0 Safari/537.36").endsWith("Linux  x86  false 64"))
        // An empty UA drops the Android WebView entry and keeps only Chromium and the grease brand
        // from the defaults.
        assertEquals("Chromium 120 120.0.6099.43, Not_A Brand 24 24.0.0.0 | 120.0.6099.43 Android 14.0.0  Pixel 8 true 0", hints(""))
    }

    @Test
    fun configFromIntentAndUa() {
        // A config with every field set, including a Firefox Windows UA, so that round-tripping
        // through an Intent can be checked field by field.
        val cfg = BrowserConfig("proxy.example", 8080, true, "u", "p", "203.0.113.9", "6", "198.51.100.2", "ID", firefox, "Firefox", "en", true, false,
            "https://api.example", "t", "k", 99L, "192.0.2.1", "192.0.2.2")
        assertEquals(cfg, BrowserConfig.of(cfg.put(Intent())))
        // Only apiUrl and family are given: the http URL comes back empty, family 5 falls back to
        // 4, lang defaults to id, and the config is not valid.
        val empty = BrowserConfig.of(Intent().putExtra("apiUrl", "http://api.example").putExtra("family", "5"))
        assertEquals(listOf("", "4", "id", true, false), listOf(empty.apiUrl, empty.family, empty.lang, empty.clearOnChange, empty.valid))
        assertTrue(cfg.valid)
        // Blanking expect alone is enough to make the config invalid.
        assertFalse(cfg.copy(expect = "").valid)
        // The Firefox Windows UA counts as desktop and Firefox, with platform Win32 and the short
        // appVersion "5.0 (Windows)".
        assertEquals(listOf(true, true, "Win32", "5.0 (Windows)"), listOf(cfg.desktop, cfg.firefox, cfg.platform, cfg.getAppVersion()))
        val phone = cfg.copy(ua = android)
        assertEquals(listOf(false, false, "Linux armv8l"), listOf(phone.desktop, phone.firefox, phone.platform))
        // For a non-Firefox UA, appVersion is the whole UA minus the "Mozilla/" prefix.
        assertEquals(android.removePrefix("Mozilla/"), phone.getAppVersion())
        assertNull(cfg.copy(ua = "Mozilla/5.0 (Android 14; Mobile; rv:121.0) Gecko/121.0 Firefox/121.0").platform)
        // The platform is picked from the first parenthesised tokens: Macintosh, iPhone and X11
        // map to fixed strings, and an empty UA gives null.
        assertEquals(listOf("MacIntel", "iPhone", "Linux x86_64", null), listOf("(Macintosh; Intel)", "(iPhone; CPU)", "(X11; Linux)", "").map { cfg.copy(ua = it).platform })
        assertFalse(cfg.copy(ua = "").desktop)
        // sameIp compares parsed addresses, so ::1 matches its long form; two empty strings never
        // match, while identical unparseable text does.
        assertTrue(BrowserConfig.sameIp("::1", "0:0:0:0:0:0:0:1"))
        assertFalse(BrowserConfig.sameIp("127.0.0.1", "127.0.0.2"))
        assertFalse(BrowserConfig.sameIp("", ""))
        assertTrue(BrowserConfig.sameIp("[x", "[x"))
    }

    @Test
    fun textsPerLanguage() {
        assertEquals("Preparing the browser", BrowserText("en").get("starting"))
        assertEquals("正在准备浏览器", BrowserText("zh").get("starting"))
        // A tag with a region does not match "en" and comes back with the Indonesian text.
        assertEquals("Menyiapkan browser", BrowserText("en-US").get("starting"))
        // Placeholders a and b are replaced by name inside the looked-up template.
        assertEquals("Sites would see 1.2.3.4, not the chosen IP (5.6.7.8). Find the same IP again, then open the browser.",
            BrowserText("en").get("why_ip", Placeholder("a", "1.2.3.4"), Placeholder("b", "5.6.7.8")))
        // An unknown key is returned as the text itself.
        assertEquals("no_such_key", BrowserText("en").get("no_such_key"))
    }

    @Test
    fun downloadNamesAndSaving() {
        val context = RuntimeEnvironment.getApplication()
        val saver = BrowserDownloads(context)
        // Builds a download offer whose open lambda stands in for the source stream; the MIME type
        // carries a charset.
        fun offer(disposition: String, open: () -> Any?) = BrowserDownload("https://dl.example/get?id=1", disposition, "text/plain; charset=utf-8", NoArgFunction { open() })
        // The characters ':' and '*' in the header's filename become underscores.
        assertEquals("a_b_c.txt", saver.nameOf(offer("attachment; filename=\"a:b*c.txt\"") { null }))
        val resolver = shadowOf(context.contentResolver)
        val saved = ByteArrayOutputStream()
        // The shadow resolver numbers inserts from 1, so this stream receives the bytes of the
        // first saved download.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        assertEquals("r.txt", saver.save(offer("attachment; filename=r.txt") { "payload".byteInputStream() }))
        assertEquals("payload", saved.toString())
        val values = resolver.insertStatements.single().contentValues
        // The entry is inserted under the header's name, with the MIME type stripped of its
        // charset and is_pending 1; the single update then clears it to 0.
        assertEquals(listOf("r.txt", "text/plain", 1), listOf(values.get("_display_name"), values.get("mime_type"), values.get("is_pending")))
        assertEquals(0, resolver.updateStatements.single().contentValues.get("is_pending"))
        // a source that can't be opened, or breaks while copying: null, and the entry is removed
        assertNull(saver.save(offer("") { throw IOException("gone") }))
        // The second insert gets id 2; it belongs to the download whose stream breaks mid-copy.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), ByteArrayOutputStream())
        assertNull(saver.save(offer("") { object : InputStream() { override fun read(): Int = throw IOException("cut") } }))
        // One delete in total shows that only one of the two failed saves had an entry to remove.
        assertEquals(1, resolver.deleteStatements.size)
    }
}
