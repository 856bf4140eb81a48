/*
 * Looks up the in-app browser's user-facing texts by key and fills in their named placeholders. A
 * static table maps each key to one text per language, and an instance fixes its language once, in
 * the constructor. get picks that language's text, then replaces every {name} token with the value
 * of the matching pair. Keys missing from the table come back unchanged, and tokens that no pair
 * names stay in the text. The instance holds only its final language code, so one instance can
 * serve any number of lookups.
 */
package app.bos404.io.browser;

import java.util.Map;

import unnamed.DefaultMarker;
import unnamed.IntrinsicsUtil;
import unnamed.MapUtil;
import unnamed.Placeholder;
import unnamed.StringsUtil;

/**
 * Teks browser dalam tiga bahasa.
 */
public final class BrowserText {
    /**
     * The single shared Companion, built through its public constructor with a null marker, which
     * that constructor never reads.
     */
    public static final Companion Companion = new Companion(null);

    // Urutan tiap baris: Indonesia, Inggris, Mandarin.
    private static final Map<String, String[]> MESSAGES = MapUtil.of(
            new Placeholder("starting",
                    new String[]{"Menyiapkan browser", "Preparing the browser", "正在准备浏览器"}),
            new Placeholder("checking", new String[]{"Memeriksa IP dan user agent",
                    "Checking the IP and user agent", "正在检查 IP 和用户代理"}),
            new Placeholder("wait",
                    new String[]{"Halaman baru dibuka setelah semuanya cocok.",
                            "Pages open once everything matches.", "全部匹配后才会打开网页。"}),
            new Placeholder("blocked",
                    new String[]{"Browser belum dibuka", "The browser did not open", "浏览器未打开"}),
            new Placeholder("why_engine",
                    new String[]{"Mesin browser tidak bisa dimulai di HP ini ({d}).",
                            "The browser engine could not start on this phone ({d}).",
                            "此手机无法启动浏览器引擎（{d}）。"}),
            new Placeholder("why_guard",
                    new String[]{"HP ini tidak bisa menutup jalur di luar proxy untuk mesin Chrome. Pakai mesin Firefox di tab Browser.",
                            "This phone cannot close the ways around the proxy for the Chrome engine. Choose the Firefox engine in the Browser tab.",
                            "此手机无法为 Chrome 内核关闭代理之外的通道，请在浏览器标签中选择 Firefox 内核。"}),
            new Placeholder("why_webview",
                    new String[]{"Mesin Chrome di HP ini terlalu lama. Perbarui Android System WebView di Play Store, atau pakai mesin Firefox di tab Browser.",
                            "The Chrome engine on this phone is too old. Update Android System WebView in the Play Store, or choose the Firefox engine in the Browser tab.",
                            "此手机的 Chrome 内核版本过旧。请在 Play 商店更新 Android System WebView，或在浏览器标签中选择 Firefox 内核。"}),
            new Placeholder("why_noanswer",
                    new String[]{"Proxy tidak menjawab. Coba lagi sebentar lagi.",
                            "The proxy did not answer. Try again shortly.",
                            "代理没有响应，请稍后再试。"}),
            new Placeholder("why_ip",
                    new String[]{"IP yang terlihat situs ({a}) bukan IP yang dipilih ({b}). Cari IP yang sama lalu buka lagi.",
                            "Sites would see {a}, not the chosen IP ({b}). Find the same IP again, then open the browser.",
                            "网站看到的 IP 是 {a}，不是所选 IP（{b}）。请重新查找后再打开。"}),
            new Placeholder("why_phone",
                    new String[]{"Situs akan melihat IP asli HP ini. Browser tidak dibuka.",
                            "Sites would see this phone's own IP. The browser stays closed.",
                            "网站会看到本机真实 IP，浏览器未打开。"}),
            new Placeholder("why_ua",
                    new String[]{"User agent yang terlihat situs tidak sama dengan yang ditempel.",
                            "Sites would see another user agent than the one you pasted.",
                            "网站看到的用户代理与粘贴的不一致。"}),
            new Placeholder("why_rtc",
                    new String[]{"WebRTC masih terbuka, jadi IP asli bisa terbaca.",
                            "WebRTC is still open, so the real IP could be read.",
                            "WebRTC 仍处于开启状态，真实 IP 可能泄露。"}),
            new Placeholder("why_whitelist",
                    new String[]{"Proxy menolak HP ini. Izinkan HP di tab Whitelist, lalu coba lagi.",
                            "The proxy refused this phone. Allow it in the Whitelist tab, then try again.",
                            "代理拒绝了此手机。请在白名单中允许后重试。"}),
            new Placeholder("why_auth",
                    new String[]{"Login proxy ditolak. Buka lagi aplikasi lalu coba lagi.",
                            "The proxy login was refused. Reopen the app and try again.",
                            "代理登录被拒绝，请重新打开应用后再试。"}),
            new Placeholder("why_noproxy",
                    new String[]{"Belum ada proxy yang dipilih untuk akun ini.",
                            "No proxy is chosen for this account yet.", "此账户尚未选择代理。"}),
            new Placeholder("why_network",
                    new String[]{"HP tidak bisa mencapai server proxy. Periksa internet HP.",
                            "This phone cannot reach the proxy server. Check its internet connection.",
                            "手机无法连接代理服务器，请检查网络。"}),
            new Placeholder("why_upstream",
                    new String[]{"Proxy yang dipilih sedang tidak online. Cari IP lain.",
                            "The chosen proxy is offline. Find another IP.",
                            "所选代理离线，请查找其他 IP。"}),
            new Placeholder("why_limit",
                    new String[]{"Proxy menahan koneksi akun ini (batas tercapai).",
                            "The proxy is holding this account's connections (limit reached).",
                            "代理已限制此账户的连接（达到上限）。"}),
            new Placeholder("ended",
                    new String[]{"Masa fitur Browser sudah habis. Perpanjang di tab Browser.",
                            "The Browser feature has ended. Extend it in the Browser tab.",
                            "浏览器功能已到期，请在浏览器标签中续期。"}),
            new Placeholder("ending",
                    new String[]{"Fitur Browser habis kurang dari 1 jam lagi.",
                            "The Browser feature ends in less than an hour.",
                            "浏览器功能将在一小时内到期。"}),
            new Placeholder("back", new String[]{"Kembali", "Back", "返回"}),
            new Placeholder("forward", new String[]{"Maju", "Forward", "前进"}),
            new Placeholder("reload", new String[]{"Muat ulang", "Reload", "刷新"}),
            new Placeholder("menu", new String[]{"Menu", "Menu", "菜单"}),
            new Placeholder("retry", new String[]{"Coba lagi", "Try again", "重试"}),
            new Placeholder("close", new String[]{"Tutup browser", "Close the browser", "关闭浏览器"}),
            new Placeholder("cancel", new String[]{"Batal", "Cancel", "取消"}),
            new Placeholder("ok", new String[]{"OK", "OK", "确定"}),
            new Placeholder("continue", new String[]{"Lanjut", "Continue", "继续"}),
            new Placeholder("go_new", new String[]{"Pakai IP baru", "Use the new IP", "使用新 IP"}),
            new Placeholder("address",
                    new String[]{"Ketik alamat atau kata pencarian", "Type an address or search",
                            "输入网址或搜索"}),
            new Placeholder("home_title",
                    new String[]{"Siap membuka situs", "Ready to browse", "可以开始浏览"}),
            new Placeholder("home_text", new String[]{
                    "Situs melihat IP {ip} ({place}).", "Sites see the IP {ip} ({place}).",
                    "网站看到的 IP 是 {ip}（{place}）。"}),
            new Placeholder("home_engine",
                    new String[]{"Mesin {e}", "{e} engine", "{e} 内核"}),
            new Placeholder("ua_own",
                    new String[]{"User agent bawaan", "Default user agent", "默认用户代理"}),
            new Placeholder("bookmarks", new String[]{"Penanda", "Bookmarks", "书签"}),
            new Placeholder("bookmark_add",
                    new String[]{"Simpan penanda", "Add bookmark", "添加书签"}),
            new Placeholder("bookmark_remove",
                    new String[]{"Hapus penanda", "Remove bookmark", "删除书签"}),
            new Placeholder("bookmark_none",
                    new String[]{"Belum ada penanda.", "No bookmarks yet.", "暂无书签。"}),
            new Placeholder("tabs", new String[]{"Tab", "Tabs", "标签页"}),
            new Placeholder("tab_new", new String[]{"Tab baru", "New tab", "新建标签页"}),
            new Placeholder("tab_close", new String[]{"Tutup tab", "Close tab", "关闭标签页"}),
            new Placeholder("tab_empty", new String[]{"Tab kosong", "Empty tab", "空白标签页"}),
            new Placeholder("tab_max", new String[]{
                    "Paling banyak {n} tab. Tutup salah satu dulu.",
                    "At most {n} tabs. Close one first.", "最多 {n} 个标签页，请先关闭一个。"}),
            new Placeholder("copy_link", new String[]{"Salin tautan", "Copy link", "复制链接"}),
            new Placeholder("copied", new String[]{"Tautan disalin.", "Link copied.", "链接已复制。"}),
            new Placeholder("share", new String[]{"Bagikan", "Share", "分享"}),
            new Placeholder("find", new String[]{"Cari di halaman", "Find in page", "页内查找"}),
            new Placeholder("check_again",
                    new String[]{"Periksa IP sekarang", "Check the IP now", "立即检查 IP"}),
            new Placeholder("check_ok", new String[]{
                    "Cocok: situs melihat {ip}.", "Match: sites see {ip}.",
                    "匹配：网站看到 {ip}。"}),
            new Placeholder("clear",
                    new String[]{"Bersihkan data browser", "Clear browser data", "清除浏览数据"}),
            new Placeholder("clear_ask",
                    new String[]{"Cookie, data situs, dan semua tab dihapus.",
                            "Cookies, site data and all tabs are removed.",
                            "将删除 Cookie、网站数据和所有标签页。"}),
            new Placeholder("cleared",
                    new String[]{"Data browser dibersihkan.", "Browser data cleared.",
                            "浏览数据已清除。"}),
            new Placeholder("open_tab",
                    new String[]{"Buka di tab baru", "Open in a new tab", "在新标签页打开"}),
            new Placeholder("open_image",
                    new String[]{"Buka gambar di tab baru", "Open image in a new tab",
                            "在新标签页打开图片"}),
            new Placeholder("outside",
                    new String[]{"Buka aplikasi lain?", "Open another app?", "打开其他应用？"}),
            new Placeholder("outside_text", new String[]{
                    "Aplikasi itu tidak memakai proxy browser ini, jadi bisa memperlihatkan IP asli HP.",
                    "That app does not use this browser's proxy, so it may show the phone's own IP.",
                    "该应用不使用此浏览器的代理，可能暴露手机真实 IP。"}),
            new Placeholder("open", new String[]{"Buka", "Open", "打开"}),
            new Placeholder("no_app", new String[]{
                    "Tidak ada aplikasi untuk tautan ini.", "No app opens this link.",
                    "没有可打开此链接的应用。"}),
            new Placeholder("downloading",
                    new String[]{"Mengunduh {f}", "Downloading {f}", "正在下载 {f}"}),
            new Placeholder("downloaded",
                    new String[]{"Tersimpan di Download: {f}", "Saved to Downloads: {f}",
                            "已保存到下载：{f}"}),
            new Placeholder("download_failed",
                    new String[]{"Unduhan gagal: {f}", "Download failed: {f}", "下载失败：{f}"}),
            new Placeholder("held", new String[]{
                    "Jaringan HP berganti, memeriksa ulang. Halaman ditahan.",
                    "The phone's network changed; checking again. Pages are held.",
                    "手机网络已变化，正在重新检查，网页已暂停。"}),
            new Placeholder("ip_moved",
                    new String[]{"IP berganti", "The IP changed", "IP 已变化"}),
            new Placeholder("ip_moved_text", new String[]{
                    "Situs sekarang melihat {a}, bukan {b}. Halaman ditahan sampai Anda memilih.",
                    "Sites now see {a}, not {b}. Pages are held until you choose.",
                    "网站现在看到 {a}，不是 {b}。在您选择之前网页已暂停。"}),
            new Placeholder("offline", new String[]{
                    "Proxy tidak menjawab. Halaman ditahan supaya IP asli HP tidak terlihat.",
                    "The proxy does not answer. Pages are held so the phone's own IP is not seen.",
                    "代理没有响应，网页已暂停，以免暴露手机真实 IP。"}),
            new Placeholder("err_title", new String[]{
                    "Halaman tidak bisa dibuka", "The page could not be opened", "无法打开网页"}),
            new Placeholder("err_proxy", new String[]{
                    "Proxy tidak menjawab atau IP-nya sedang tidak online. "
                            + "Halaman tidak dibuka lewat IP lain.",
                    "The proxy did not answer or its IP is offline. "
                            + "The page is not opened through any other IP.",
                    "代理没有响应或其 IP 离线，网页不会通过其他 IP 打开。"}),
            new Placeholder("err_host",
                    new String[]{"Alamat tidak ditemukan.", "The address was not found.",
                            "找不到该地址。"}),
            new Placeholder("err_cert",
                    new String[]{"Sertifikat situs tidak valid.",
                            "The site's certificate is not valid.", "网站证书无效。"}),
            new Placeholder("err_generic",
                    new String[]{"Situs tidak menjawab (kode {c}).",
                            "The site did not answer (code {c}).", "网站没有响应（代码 {c}）。"}),
            new Placeholder("site_says",
                    new String[]{"Pesan dari situs", "Message from the site", "来自网站的消息"}),
            new Placeholder("leave", new String[]{
                    "Tinggalkan halaman ini? Perubahan belum disimpan.",
                    "Leave this page? Changes are not saved.", "离开此页面？更改尚未保存。"}),
            new Placeholder("username",
                    new String[]{"Nama pengguna", "Username", "用户名"}),
            new Placeholder("password",
                    new String[]{"Password", "Password", "密码"}),
            new Placeholder("google_title", new String[]{
                    "Google menolak login di browser ini",
                    "Google refused the sign-in in this browser",
                    "Google 拒绝在此浏览器登录"}),
            new Placeholder("google_text", new String[]{
                    "Tutup browser, lalu di tab Browser pilih mesin Firefox "
                            + "dan matikan user agent. Setelah itu login lagi.",
                    "Close the browser, choose the Firefox engine in the Browser tab "
                            + "and turn the user agent off. Then sign in again.",
                    "请关闭浏览器，在浏览器标签中选择 Firefox 内核并关闭用户代理，"
                            + "然后重新登录。"}),
            new Placeholder("location",
                    new String[]{"Lokasi HP tidak diberikan ke situs.",
                            "The phone's location is not given to sites.", "不会向网站提供手机位置。"})
    );

    /**
     * Language code fixed at construction. Only "en" and "zh" pick their own column; any other
     * code falls back to the first column.
     */
    private final String lang;

    /**
     * The code is stored without any check, so an unsupported code is not an error and simply
     * yields first-column texts.
     */
    public BrowserText(String lang) {
        this.lang = lang;
    }

    /**
     * Returns the text for key in this instance's language, with placeholders filled from vars.
     * Each Placeholder is read as a name/value pair through first and second, and both are cast to
     * String, so a non-String item throws ClassCastException. Pairs are applied one after another
     * to the already-filled text. A value that itself contains another pair's token, such as
     * "{b}", is therefore filled by a later pair for b, but not by earlier pairs.
     */
    public final String get(String key, Placeholder... vars) {
        // Rows are looked up by exact key. Each row holds three texts, so indexes 0 to 2 below are
        // always in range for the table as built.
        String[] row = MESSAGES.get(key);
        if (row == null) {
            // An unknown key is not an error: the key itself is returned and vars are ignored, so
            // a missing entry shows up on screen as the raw key.
            return key;
        }
        String msg;
        // For example, with lang "en", get("retry") picks index 1, "Try again". With lang "zh" it
        // picks index 2, and with any other code it picks index 0.
        if (IntrinsicsUtil.areEqual(lang, "en")) {
            msg = row[1];
        } else if (IntrinsicsUtil.areEqual(lang, "zh")) {
            msg = row[2];
        } else {
            msg = row[0];
        }
        // With an empty vars array, the picked text is returned as it stands, braces included. For
        // example, get("home_engine") in English returns "{e} engine".
        for (Placeholder v : vars) {
            String name = (String) v.first;
            String value = (String) v.second;
            // The token is the name wrapped in braces, so names are passed bare, such as "n", not
            // "{n}". Matching is by exact text, and a name that no token uses has no effect.
            String token = "{" + name + "}";
            // Ganti setiap kemunculan {nama} dengan nilainya.
            int index = StringsUtil.indexOf(msg, token, 0, false);
            // When the token does not occur, this pair is skipped and msg is left untouched for
            // the next pair.
            if (index >= 0) {
                // The token has at least two characters, its braces. So step always equals the
                // token length here, and the guard against a step below 1 never takes effect.
                int tokenLength = token.length();
                int step = tokenLength < 1 ? 1 : tokenLength;
                // The estimated capacity is the length of the text after replacing one occurrence.
                // For example, "At most {n} tabs. Close one first." has 34 characters, and with n
                // = "5" the estimate is 1 + 34 − 3 = 32, exactly the final length. With more
                // occurrences or longer values, the builder simply grows past this estimate.
                int rest = msg.length() - tokenLength;
                int capacity = value.length() + rest;
                // A negative sum can only come from int overflow with huge inputs. It is turned
                // into OutOfMemoryError here rather than passed to StringBuilder as a negative
                // size.
                if (capacity < 0) {
                    // Thrown before any copying, so msg is left as it was.
                    throw new OutOfMemoryError();
                }
                StringBuilder builder = new StringBuilder(capacity);
                // start marks where the part of the original msg that has not yet been copied
                // begins. It always ends up just past the latest token.
                int start = 0;
                do {
                    // Copies the text between the previous token and this match, then writes the
                    // value in place of the token. If the value is null, the value.length() call
                    // above has already thrown NullPointerException.
                    builder = builder.append(msg, start, index).append(value);
                    // Moves start past the token, so the token's own characters are never copied.
                    start = index + tokenLength;
                    if (index >= msg.length()) {
                        break;
                    }
                    // The search resumes in the original msg, not in the builder, and starts right
                    // after the matched token. Text just inserted from value is therefore never
                    // rescanned for this same token, and a value containing "{n}" stays literal
                    // for this pair. A result of -1 ends the loop. A later match always lies past
                    // index, so it is never 0.
                    index = StringsUtil.indexOf(msg, token, index + step, false);
                } while (index > 0);
                // The tail after the last match is appended, and msg is replaced so the next pair
                // works on the filled text. In the tab_max example, the first match is at 8. The
                // next search from 11 returns -1, and the tail " tabs. Close one first." follows
                // "At most 5".
                msg = builder.append(msg, start, msg.length()).toString();
            }
        }
        // Result: the chosen-language text with each named token filled in. Unmatched tokens keep
        // their braces.
        return msg;
    }

    /**
     * Companion has no fields or methods, only its two constructors, and its one instance is the
     * static field above.
     */
    public static final class Companion {
        /**
         * The marker argument is never read. The constructor only delegates to the private
         * no-argument constructor, so passing null, as the static field does, is fine.
         */
        public Companion(DefaultMarker marker) {
            this();
        }

        /**
         * Has an empty body, since Companion keeps no state to set up.
         */
        private Companion() {
        }
    }
}
