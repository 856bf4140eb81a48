/*
 * Persists the tunnel settings in one private SharedPreferences file and reads them back, with
 * defaults for absent keys. save writes every field in one edit; load rebuilds the data class,
 * splitting the newline-joined apps string back into a list; setWanted rewrites only the wanted
 * flag.
 */
package app.bos404.io

import android.content.Context
import android.content.SharedPreferences

// The app's saved tunnel settings, kept in SharedPreferences. The password is stored in plain text
// in this private preferences file.
data class TunnelConfig(
    val host: String,
    val port: Int,
    val label: String,
    val proto: String,
    val user: String,
    val pass: String,
    val appsMode: String,
    val apps: List<String>,
    val family: String,
    val expect: String,
    val wanted: Boolean,
) {
    /**
     * apply writes to disk asynchronously. Apps are joined with newlines, so no app entry may
     * contain one.
     */
    fun save(ctx: Context) {
        prefs(ctx).edit()
            .putString("host", host).putInt("port", port).putString("label", label)
            .putString("proto", proto).putString("user", user).putString("pass", pass)
            .putString("appsMode", appsMode).putString("apps", apps.joinToString("\n"))
            .putString("family", family).putString("expect", expect).putBoolean("wanted", wanted)
            .apply()
    }

    // Usable only with a host and a positive port.
    val valid get() = host.isNotEmpty() && port > 0

    companion object {
        private const val FILE = "bos404_tunnel"

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

        /**
         * Missing keys fall back to port 0 (so valid is false), proto http, appsMode all and
         * family 4. The empty-entry filter turns a stored empty string into an empty list.
         */
        fun load(ctx: Context): TunnelConfig {
            val p = prefs(ctx)
            return TunnelConfig(
                host = p.getString("host", "") ?: "",
                port = p.getInt("port", 0),
                label = p.getString("label", "") ?: "",
                proto = p.getString("proto", "http") ?: "http",
                user = p.getString("user", "") ?: "",
                pass = p.getString("pass", "") ?: "",
                appsMode = p.getString("appsMode", "all") ?: "all",
                apps = (p.getString("apps", "") ?: "").split("\n").filter { it.isNotEmpty() },
                family = p.getString("family", "4") ?: "4",
                expect = p.getString("expect", "") ?: "",
                wanted = p.getBoolean("wanted", false),
            )
        }

        /**
         * Touches only this key, so the other saved settings stay as they were.
         */
        fun setWanted(ctx: Context, wanted: Boolean) {
            prefs(ctx).edit().putBoolean("wanted", wanted).apply()
        }
    }
}
