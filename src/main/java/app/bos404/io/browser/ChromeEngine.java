/*
 * Runs the app's browser on Android WebView with all traffic sent through a local BrowserRelay,
 * built lazily on first use. start checks the SDK level and the NativeGuard calls, starts the
 * relay, and points Java networking and WebView's proxy override at it. It then reports through
 * afterProxy, which runs prepare to set up the profile header, service workers, cookies and user
 * agent. webView() builds every WebView from that state, and each Page wraps one WebView in a box
 * that show swaps in the shared stage. check and readIp ask public IP echo services through the
 * relay, one from a script inside a WebView and one from Java, and both deliver on the main
 * thread.
 */
package app.bos404.io.browser;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.WebStorageBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SettingsBridge;
import unnamed.BoundaryProxy;
import unnamed.ProfileStoreHolder;
import unnamed.Header;
import unnamed.Copies;
import unnamed.UserAgentOverride;
import unnamed.Task;
import unnamed.LazyImpl;
import unnamed.Streams;
import unnamed.UnitValue;
import unnamed.WebSettingsTweaks;
import unnamed.ProxyRule;
import unnamed.Feature;
import unnamed.DefaultMarker;
import unnamed.Features;
import unnamed.ResourceUtil;
import unnamed.IpCallback;
import unnamed.WebkitConverterHolder;
import unnamed.IpDelivery;
import unnamed.Bootstrap;
import unnamed.WebViewGlue;
import unnamed.WebFeature;
import unnamed.ProxyOverrider;
import unnamed.CharsetsHolder;
import unnamed.RegexMatch;
import unnamed.StringExt;
import unnamed.Collect;
import unnamed.Callbacks;
import unnamed.IntrinsicsUtil;
import unnamed.Dispatch;
import unnamed.Thunk;
import unnamed.Flag;
import unnamed.LazyValue;
import unnamed.DoneTask;
import unnamed.ProxySetup;
import unnamed.Holder;
import unnamed.Done;
import unnamed.CheckTimeout;
import unnamed.FlushThen;
import unnamed.Callback;
import unnamed.NameSource;
import unnamed.RegexHolder;
import unnamed.StringTests;
import unnamed.Lists;

public final class ChromeEngine implements BrowserEngine {

    /**
     * start reports "sdk" below this API level, which is Android 9.
     */
    public static final int MIN_SDK = 28;
    public static final String PROFILE = "bosbrowser";
    private static final String TAG = "BosBrowser";
    public static final Companion Companion = new Companion(null);
    /**
     * Matches 3 to 45 characters of hex digits, colons and dots. That covers IPv4 and IPv6 text
     * forms, though it does not check that the address is well formed.
     */
    private static final RegexHolder IP = new RegexHolder("^[0-9a-fA-F:.]{3,45}$");
    /**
     * Echo services tried in order by readIp and by the check script, where the first usable
     * address wins. The trace endpoint answers with key=value lines, which is why both places look
     * for an ip= line.
     */
    private static final List<String> ECHO_4 =
            Arrays.asList("https://ipinfo.io/ip", "https://1.1.1.1/cdn-cgi/trace", "https://api4.ipify.org");
    /**
     * Used in place of ECHO_4 when the configured family is exactly "6".
     */
    private static final List<String> ECHO_6 =
            Arrays.asList("https://v6.ipinfo.io/ip", "https://api6.ipify.org");
    /**
     * Holds every host the check contacts: all echo hosts of both families plus the trace host
     * used for the header UA. It is given to the relay when it is built and passed to its drop
     * before each check.
     */
    private static final LinkedHashSet<String> CHECK_HOSTS = new LinkedHashSet<>(Arrays.asList(
            "ipinfo.io", "1.1.1.1", "one.one.one.one",
            "api4.ipify.org", "v6.ipinfo.io", "api6.ipify.org",
            "www.cloudflare.com"
    ));
    /**
     * Support-library features start requires; if any one is missing, start reports "webview".
     */
    private static final List<String> NEEDED = Arrays.asList(
            "PROXY_OVERRIDE", "USER_AGENT_METADATA", "MULTI_PROFILE", "CUSTOM_REQUEST_HEADERS"
    );
    /**
     * Substrings of a main-frame error description that make PageWebViewClient report a proxy
     * error. For example, "net::ERR_TUNNEL_CONNECTION_FAILED" matches TUNNEL.
     */
    static final List<String> PROXY_ERRORS = Arrays.asList(
            "TUNNEL", "PROXY", "EMPTY_RESPONSE", "TIMED_OUT",
            "CONNECTION_RESET", "CONNECTION_CLOSED",
            "CONNECTION_ABORTED", "SOCKET_NOT_CONNECTED"
    );
    /**
     * Script the check page runs, called with the mark and the echo URL list. Each echo URL gets 9
     * s and the loop stops at the first body, or ip= line, that looks like an address. Only when
     * an address was found does it also gather four things in parallel: the UA the trace host saw
     * in the request header, the UAs of a worker and an iframe, and whether WebRTC produced any
     * ICE candidate ('open' or 'closed'). Whatever happened, it finishes by logging mark plus the
     * JSON object, which CheckChromeClient picks up.
     */
    private static final String CHECK_JS = "async (mark, urls) => {\n" +
            "  const out = { ip: '', error: '', headerUa: '', jsUa: navigator.userAgent" +
            ", workerUa: '', frameUa: '', platform: navigator.platform, rtc: '' };\n" +
            "  const text = async (u, ms) => {\n" +
            "    const stop = new AbortController();\n" +
            "    const timer = setTimeout(() => stop.abort(), ms);\n" +
            "    try {\n" +
            "      const r = await fetch(u, { cache: 'no-store', credentials: 'omit'" +
            ", referrerPolicy: 'no-referrer', signal: stop.signal });\n" +
            "      return r.ok ? (await r.text()).trim() : '';\n" +
            "    } finally { clearTimeout(timer); }\n" +
            "  };\n" +
            "  for (const u of urls) {\n" +
            "    try {\n" +
            "      const body = await text(u, 9000);\n" +
            "      const line = /^ip=(.*)$/m.exec(body);\n" +
            "      const ip = line ? line[1].trim() : body;\n" +
            "      if (/^[0-9a-fA-F:.]{3,45}$/.test(ip)) { out.ip = ip; out.error = ''; break; }\n" +
            "    } catch (e) { out.error = String((e && e.message) || e); }\n" +
            "  }\n" +
            "  const header = async () => {\n" +
            "    try { const m = /^uag=(.*)$/m.exec(await text('https://www.cloudflare.com/cdn-cgi/trace', 12000)); out.headerUa = m ? m[1] : ''; } catch (e) { out.headerUa = ''; }\n" +
            "  };\n" +
            "  const worker = () => new Promise((done) => {\n" +
            "    const timer = setTimeout(done, 4000);\n" +
            "    try {\n" +
            "      const w = new Worker(URL.createObjectURL(new Blob(['postMessage(navigator.userAgent)'], { type: 'text/javascript' })));\n" +
            "      w.onmessage = (e) => { out.workerUa = String(e.data); clearTimeout(timer); done(); };\n" +
            "      w.onerror = () => { clearTimeout(timer); done(); };\n" +
            "    } catch (e) { clearTimeout(timer); done(); }\n" +
            "  });\n" +
            "  const frame = async () => {\n" +
            "    const f = document.createElement('iframe');\n" +
            "    document.documentElement.appendChild(f);\n" +
            "    out.frameUa = f.contentWindow ? f.contentWindow.navigator.userAgent : '';\n" +
            "    f.remove();\n" +
            "  };\n" +
            "  const rtc = () => new Promise((done) => {\n" +
            "    const end = (v) => { out.rtc = v; done(); };\n" +
            "    if (typeof RTCPeerConnection === 'undefined') return end('closed');\n" +
            "    try {\n" +
            "      let seen = 0;\n" +
            "      const p = new RTCPeerConnection();\n" +
            "      p.onicecandidate = (e) => { if (e.candidate && e.candidate.candidate) seen++; };\n" +
            "      p.createDataChannel('x');\n" +
            "      p.createOffer().then((o) => p.setLocalDescription(o)).catch(() => {});\n" +
            "      setTimeout(() => { p.close(); end(seen ? 'open' : 'closed'); }, 1500);\n" +
            "    } catch (e) { end('closed'); }\n" +
            "  });\n" +
            "  if (out.ip) await Promise.all([header(), worker(), frame(), rtc()]);\n" +
            "  console.log(mark + JSON.stringify(out));\n" +
            "}";

    final BrowserHost host;
    private final BrowserConfig cfg;
    final boolean debug;
    /**
     * Main-looper handler. Check results, IP results, relay refusals and delayed completions are
     * posted here from other threads and WebView callbacks.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout stage;
    /**
     * The relay is created on the first getRelay() call, so start, check, readIp and downloads all
     * share one instance.
     */
    private final LazyValue relayLazy = new LazyImpl(new Callbacks(this, 0));
    /**
     * Every open Page, including popups from PageChromeClient.openChild. Page.close removes
     * entries, and show and shutdown walk the list.
     */
    final ArrayList<Page> pages = new ArrayList<>();
    private final ContextThemeWrapper themed;
    /**
     * Set by the host. refusedOnMain reports "refused" through it and does nothing while it is
     * null.
     */
    private Callback onProxyError;
    /**
     * Starts as the configured UA. If that is empty, prepare replaces it with one ChromeHints
     * derives from WebView's default. It is also sent as User-Agent on relay fetches from readIp
     * and downloads.
     */
    private String ua;
    private final LazyValue nameLazy = new LazyImpl(new NameSource(4));

    public ChromeEngine(BrowserHost host, BrowserConfig cfg, boolean debug) {
        this.host = host;
        this.cfg = cfg;
        this.debug = debug;
        this.stage = new FrameLayout(host.getActivity());
        // Dialog fields and WebViews are built from this context so they follow the configured
        // dark or light device theme.
        this.themed = new ContextThemeWrapper(
                host.getActivity(),
                cfg.getDark()
                        ? android.R.style.Theme_DeviceDefault_NoActionBar
                        : android.R.style.Theme_DeviceDefault_Light_NoActionBar
        );
        this.ua = cfg.getUa();
    }

    public ChromeEngine(BrowserHost host, BrowserConfig cfg, boolean debug, int defaults, DefaultMarker marker) {
        // When bit 4 of defaults is set, debug is false whatever the argument says.
        this(host, cfg, (defaults & 4) != 0 ? false : debug);
    }

    /**
     * Gives "Chrome " plus the WebView package's major version. For example, versionName
     * "120.0.6099.230" gives "Chrome 120". With no WebView package or no version name, it gives
     * "Chrome ".
     */
    private static String browserName() {
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        String versionName = webViewPackage != null ? webViewPackage.versionName : null;
        return "Chrome ".concat(StringExt.substringBefore(versionName == null ? "" : versionName, '.'));
    }

    public static String webViewName() {
        return browserName();
    }

    /**
     * Shows a username and password dialog for an HTTP auth challenge. OK proceeds with the typed
     * values, while the cancel button and dismissal by back or outside tap cancel the challenge.
     */
    final void askLogin(HttpAuthHandler handler, String site) {
        // A finishing activity cannot show a dialog, so the challenge is cancelled at once rather
        // than left open.
        if (this.host.getActivity().isFinishing()) {
            handler.cancel();
            return;
        }
        EditText user = new EditText(this.themed);
        user.setHint(this.host.getSay().get("username"));
        EditText pass = new EditText(this.themed);
        pass.setHint(this.host.getSay().get("password"));
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 20 dp of side padding in pixels; for example, a density of 2.0 gives 40 px.
        int pad = (int) (20 * this.host.getActivity().getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this.themed);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, 0, pad, 0);
        for (EditText edt : new EditText[]{user, pass}) {
            col.addView(edt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        this.host.dialog()
                .setTitle(site)
                .setView(col)
                .setPositiveButton(this.host.getSay().get("ok"), (di, w) -> {
                    handler.proceed(user.getText().toString(), pass.getText().toString());
                })
                .setNegativeButton(this.host.getSay().get("cancel"), (dialog, which) -> handler.cancel())
                .setOnCancelListener(di -> handler.cancel())
                .show();
    }

    private static void onLoginCancel(HttpAuthHandler handler, DialogInterface dialog, int which) {
        handler.cancel();
    }

    public static void cancelLogin(HttpAuthHandler handler, DialogInterface dialog, int which) {
        onLoginCancel(handler, dialog, which);
    }

    // The local relay answers its own auth challenge; anything else goes to the fallback.
    final void authorize(HttpAuthHandler handler, String host, String realm, Done fallback) {
        // The relay token is given only to a loopback host with the relay's own realm. Any other
        // challenge runs fallback instead.
        if (IntrinsicsUtil.areEqual(host, "127.0.0.1") && IntrinsicsUtil.areEqual(realm, getRelay().getRealm())) {
            // The fixed user name "bos" with the relay's token is how WebView authenticates to the
            // relay itself.
            handler.proceed("bos", getRelay().getToken());
        } else {
            fallback.run();
        }
    }

    /**
     * Loads CHECK_JS in a fresh WebView with its own clients and reports to done, once, a
     * BrowserCheck or null. Null covers a renderer crash, the 45 s timeout and unparseable output.
     */
    @Override
    public void check(final Callback done) {
        getRelay().drop(CHECK_HOSTS);
        // A random mark per run, so console lines from the page or from earlier runs cannot pass
        // for this result.
        final String mark = UUID.randomUUID().toString();
        final WebView view = webView();
        // Shared by both clients and the timeout. Whichever calls checkEnd first reports, and the
        // rest return early.
        final Flag ended = new Flag();
        view.setWebViewClient(new CheckWebViewClient(this, ended, done, view));
        view.setWebChromeClient(new CheckChromeClient(mark, ended, this, done, view));
        // The IPv6 list is used only when the family is exactly "6"; any other value, including
        // empty, gets IPv4.
        JSONArray list = new JSONArray(IntrinsicsUtil.areEqual(this.cfg.getFamily(), "6") ? ECHO_6 : ECHO_4);
        // mark is JSON-quoted and the list is serialised as a JSON array, so both reach the script
        // call as JavaScript literals.
        String page = "<!doctype html><meta charset=utf-8><script>(" + CHECK_JS + ")(" + JSONObject.quote(mark) + "," + list + ")</script>";
        // The reserved .invalid host gives the document an https origin with no request for the
        // page itself, because the HTML comes from this string.
        view.loadDataWithBaseURL("https://check.invalid/", page, "text/html", "utf-8", null);
        // Backstop if no console line ever arrives. The script's own worst case for IPv4 is 3 × 9
        // s for the echo URLs plus 12 s for the header fetch, 39 s in all, which stays under 45 s.
        this.main.postDelayed(new CheckTimeout(ended, this, done, view, 1), 45000L);
    }

    /**
     * Runs at most once per check, because the flag turns any later console line, crash or timeout
     * into a no-op. Missing keys become "" through optString, and a null scratch reports null to
     * done.
     */
    static void checkEnd(final Flag ended, ChromeEngine engine, final Callback done, final WebView view, final JSONObject scratch) {
        if (ended.done) {
            return;
        }
        ended.done = true;
        // The view is handed over in a posted task rather than used here, since checkEnd can run
        // from inside the view's own callbacks.
        engine.main.post(new Task(7, view));
        BrowserCheck browserCheck = null;
        if (scratch != null) {
            String ip = scratch.optString("ip");
            String error = scratch.optString("error");
            String headerUa = scratch.optString("headerUa");
            String jsUa = scratch.optString("jsUa");
            String workerUa = scratch.optString("workerUa");
            String frameUa = scratch.optString("frameUa");
            String platform = scratch.optString("platform");
            String rtc = scratch.optString("rtc");
            browserCheck = new BrowserCheck(ip, error, headerUa, jsUa, workerUa, frameUa, platform, rtc);
        }
        done.invoke(browserCheck);
    }

    private static void destroyCheck(WebView view) {
        view.destroy();
    }

    public static void destroyView(WebView view) {
        destroyCheck(view);
    }

    private static void onCheckTimeout(Flag ended, ChromeEngine engine, Callback done, WebView view) {
        checkEnd(ended, engine, done, view, null);
    }

    public static void checkTimedOut(Flag ended, ChromeEngine engine, Callback done, WebView view) {
        onCheckTimeout(ended, engine, done, view);
    }

    /**
     * Wipes browsing data, then calls done. If DELETE_BROWSING_DATA is supported, the library's
     * single delete call does the work and reports through DoneTask. Otherwise web storage, a
     * throwaway WebView's cache and form data, and all cookies are removed one by one.
     */
    @Override
    public void clearData(final Done done) {
        WebStorage ws = WebStorage.getInstance();
        if (IntrinsicsUtil.isFeatureSupported("DELETE_BROWSING_DATA")) {
            Thunk onMain = new Thunk(this, 0);
            DoneTask cleared = new DoneTask(done, 0);
            if (Features.WEB_STORAGE.isSupported()) {
                WebStorageBoundaryInterface boundary = (WebStorageBoundaryInterface) BoundaryProxy.create(WebStorageBoundaryInterface.class,
                        ((WebkitToCompatConverterBoundaryInterface) WebkitConverterHolder.converter.target).convertWebStorage(ws));
                boundary.deleteBrowsingData(onMain, cleared);
                return;
            }
            // Reached when DELETE_BROWSING_DATA is reported but WEB_STORAGE is not; the exception
            // goes to the caller and done is not called.
            throw Features.unsupported();
        }
        ws.deleteAllData();
        // The temporary view exists only to reach the shared cache and form data, and is destroyed
        // straight after.
        WebView wv = webView();
        wv.clearCache(true);
        wv.clearFormData();
        wv.destroy();
        CookieManager.getInstance().removeAllCookies(new FlushThen(done, 0));
    }

    private static void clearExecute(ChromeEngine engine, Runnable runnable) {
        engine.main.post(runnable);
    }

    public static void postOnMain(ChromeEngine engine, Runnable runnable) {
        clearExecute(engine, runnable);
    }

    private static void afterClear(Done done) {
        done.run();
    }

    public static void clearDone(Done done) {
        afterClear(done);
    }

    private static void afterDelete(Done done, Boolean removed) {
        // Writes cookie changes to storage before done runs, so data deleted by the library call
        // does not return from memory.
        CookieManager.getInstance().flush();
        done.run();
    }

    public static void browsingDataDeleted(Done done, Boolean removed) {
        afterDelete(done, removed);
    }

    @Override
    public void fresh(final Done done) {
        // Only relay state is reset here; WebView storage and cookies are kept, unlike clearData.
        getRelay().dropAll();
        done.run();
    }

    @Override
    public String getName() {
        return (String) this.nameLazy.getValue();
    }

    @Override
    public Callback getOnProxyError() {
        return this.onProxyError;
    }

    @Override
    public View getView() {
        return this.stage;
    }

    @Override
    public void hold(boolean idle, final Callback done) {
        // done gets true whatever the relay does with the idle flag.
        getRelay().hold(idle);
        done.invoke(true);
    }

    @Override
    public BrowserPage page(PageEvents events) {
        // New pages start detached from the stage; show attaches them.
        Page page = new Page(webView(), events);
        this.pages.add(page);
        return page;
    }

    @Override
    public void readIp(final IpCallback onResult) {
        // The echo fetches block, so they run on a new thread rather than the caller's.
        new Thread(new Dispatch(12, this, onResult)).start();
    }

    /**
     * Tries each echo URL of the configured family through the relay with a plain Java request. It
     * keeps the first 200 answer whose trimmed text, or its ip= line, matches IP, then posts the
     * address and the last error to the main thread. error starts as "no answer", so an empty
     * address always comes with a reason.
     */
    private static void readIpWork(ChromeEngine engine, IpCallback onResult) {
        Holder ip = new Holder();
        ip.value = "";
        Holder error = new Holder();
        error.value = "no answer";
        for (String address : IntrinsicsUtil.areEqual(engine.cfg.getFamily(), "6") ? ECHO_6 : ECHO_4) {
            try {
                BrowserRelay relay = engine.getRelay();
                URL url = new URL(address);
                Header[] headers = new Header[2];
                headers[0] = new Header("User-Agent", engine.ua);
                headers[1] = new Header("Accept", "*/*");
                BrowserRelay.Answer answer = relay.fetch(url, Collect.mapOf(headers));
                InputStream body = answer.getBody();
                String text;
                try {
                    // Starts with a buffer of at least 8 KiB; available() is only a size hint.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(Math.max(8192, body.available()));
                    Streams.copy(body, stream, 8192);
                    // only the first 1024 bytes matter; shorter answers are padded with zeros
                    byte[] head = Arrays.copyOf(stream.toByteArray(), 1024);
                    text = new String(head, CharsetsHolder.DECODE);
                } catch (Throwable thrown) {
                    ResourceUtil.closeFinally(body, thrown);
                    throw thrown;
                }
                body.close();
                char[] blanks = {'\0', ' ', '\r', '\n'};
                int end = text.length() - 1;
                int start = 0;
                boolean startFound = false;
                // The loop first moves start to the first non-blank character, then moves end back
                // to the last one. An all-blank text leaves start at end + 1, which gives an empty
                // string.
                while (start <= end) {
                    char c = text.charAt(!startFound ? start : end);
                    boolean blank = false;
                    for (char b : blanks) {
                        if (c == b) {
                            blank = true;
                            break;
                        }
                    }
                    if (!startFound) {
                        if (!blank) {
                            startFound = true;
                        } else {
                            start++;
                        }
                        continue;
                    }
                    if (!blank) {
                        break;
                    }
                    end--;
                }
                String found = text.subSequence(start, end + 1).toString();
                // the trace endpoint answers with "ip=..." lines
                Matcher matcher = Pattern.compile("(?m)^ip=(.*)$").matcher(found);
                RegexMatch match = !matcher.find(0) ? null : new RegexMatch(matcher, found);
                if (match != null) {
                    String group = match.groupValues().get(1);
                    if (group != null) {
                        found = StringExt.trim(group).toString();
                    }
                }
                // A body that looks like an address still counts only on status 200; otherwise the
                // loop tries the next URL.
                if (answer.getStatus() == 200 && IP.pattern.matcher(found).matches()) {
                    ip.value = found;
                    break;
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    message = e.getClass().getSimpleName();
                }
                error.value = message;
                // A relay refusal with any reason other than "network" or "upstream" stops further
                // attempts. Those two reasons, and every other exception, move on to the next URL
                // with the message kept as the error.
                if (e instanceof BrowserRelay.Refused) {
                    BrowserRelay.Refused refused = (BrowserRelay.Refused) e;
                    if (!IntrinsicsUtil.areEqual(refused.getReason(), "network") && !IntrinsicsUtil.areEqual(refused.getReason(), "upstream")) {
                        break;
                    }
                }
            }
        }
        if (engine.debug) {
            Log.i(TAG, "ip check: " + ip.value + " " + error.value);
        }
        engine.main.post(new IpDelivery(onResult, ip, error, 4));
    }

    public static void runReadIp(ChromeEngine engine, IpCallback onResult) {
        readIpWork(engine, onResult);
    }

    private static void readIpDeliver(IpCallback onResult, Holder ip, Holder error) {
        Object found = ip.value;
        // The error text is passed only when no address was found; a found address comes with "".
        onResult.onResult(found, ((CharSequence) found).length() == 0 ? (String) error.value : "");
    }

    public static void deliverIp(IpCallback onResult, Holder ip, Holder error) {
        readIpDeliver(onResult, ip, error);
    }

    /**
     * Resolves the configured address and builds the relay. Any failure, checked or not, is
     * rethrown unchecked through sneakyThrow, so getRelay can throw it to whichever method first
     * needs the relay.
     */
    private static BrowserRelay relayBuild(ChromeEngine engine) {
        try {
            BrowserConfig cfg = engine.cfg;
            return new BrowserRelay(cfg, InetAddress.getByName(cfg.getAddr()), CHECK_HOSTS);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static BrowserRelay makeRelay(ChromeEngine engine) {
        return relayBuild(engine);
    }

    @Override
    public String refusal() {
        return getRelay().refusal();
    }

    @Override
    public void setOnProxyError(Callback callback) {
        this.onProxyError = callback;
    }

    /**
     * Detaches and pauses every other attached page, then attaches the visible one if needed and
     * resumes it. If visible is not a Page of this engine, or is null, all pages are detached and
     * nothing is shown.
     */
    @Override
    public void show(BrowserPage visible) {
        Iterator<Page> it = this.pages.iterator();
        while (it.hasNext()) {
            Page other = it.next();
            // Compared by identity; the page being shown is neither paused nor removed, even if it
            // is already attached.
            if (other != visible && other.getBox().getParent() != null) {
                other.active(false);
                this.stage.removeView(other.getBox());
            }
        }
        Page page = visible instanceof Page ? (Page) visible : null;
        if (page == null) {
            return;
        }
        if (page.getBox().getParent() == null) {
            this.stage.addView(page.getBox(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        page.active(true);
    }

    /**
     * Closes pages, flushes cookies and closes the relay. Any failure is logged rather than
     * thrown, and done is still posted to run 300 ms later.
     */
    @Override
    public void shutdown(final Done done) {
        try {
            // Page.close removes the page from pages during this loop, so it walks the list from
            // Copies.snapshot instead of pages itself.
            for (Page page : Copies.snapshot(this.pages)) {
                page.close();
            }
            CookieManager.getInstance().flush();
            getRelay().close();
        } catch (Throwable bad) {
            Log.w(TAG, "shutdown: " + bad);
        }
        this.main.postDelayed(new DoneTask(done, 1), 300L);
    }

    private static void shutdownDone(Done done) {
        done.run();
    }

    public static void finishShutdown(Done done) {
        shutdownDone(done);
    }

    /**
     * Sets the engine up and reports through done. Failures report "sdk", "guard" or "webview",
     * and afterProxy reports "" once prepare succeeds. The order matters: the guards run first,
     * then the relay starts, then Java and WebView traffic is pointed at it.
     */
    @Override
    public void start(final Callback done) {
        try {
            if (Build.VERSION.SDK_INT < MIN_SDK) {
                done.invoke("sdk");
                return;
            }
            NativeGuard guard = NativeGuard.INSTANCE;
            // Both NativeGuard calls must return true before the relay starts; either one failing
            // reports "guard".
            if (!guard.blockDatagrams()) {
                done.invoke("guard");
                return;
            }
            if (!guard.blockLookups()) {
                done.invoke("guard");
                return;
            }
            getRelay().start();
            getRelay().setOnRefused(new Callbacks(this, 1));
            // all plain Java networking goes through the local relay too
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Every URI gets the relay as its HTTP proxy, and the port is read on each
                    // call.
                    return Lists.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ChromeEngine.this.getRelay().getPort())));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException ioException) {
                }
            });
            Bootstrap.init();
            // Checked after Bootstrap.init. A missing feature stops start with "webview" before
            // the proxy override is applied.
            for (String feature : NEEDED) {
                if (!IntrinsicsUtil.isFeatureSupported(feature)) {
                    done.invoke("webview");
                    return;
                }
            }
            ArrayList rules = new ArrayList();
            ArrayList bypass = new ArrayList();
            String addr = "http://127.0.0.1:" + getRelay().getPort();
            rules.add(new ProxyRule(addr));
            // This rule removes WebView's implicit loopback bypass, so loopback URLs also go
            // through the relay.
            bypass.add("<-loopback>");
            ProxySetup pc = new ProxySetup(rules, bypass);
            if (!IntrinsicsUtil.isFeatureSupported("PROXY_OVERRIDE")) {
                throw new UnsupportedOperationException("Proxy override not supported");
            }
            ProxyOverrider controller = ProxyOverrider.INSTANCE;
            controller.setProxyOverride(pc, new Thunk(this, 1), new Dispatch(11, this, done));
        } catch (Throwable bad) {
            // Any exception, including an unchecked one from a failed relay build or an
            // unsupported feature, is reported as "webview".
            Log.w(TAG, "start: " + bad);
            done.invoke("webview");
        }
    }

    private static UnitValue onRelayRefused(ChromeEngine engine) {
        engine.main.post(new Task(6, engine));
        return UnitValue.INSTANCE;
    }

    public static UnitValue relayRefused(ChromeEngine engine) {
        return onRelayRefused(engine);
    }

    /**
     * Reports "refused" to the host's proxy-error callback, if one is set.
     */
    private static void refusedOnMain(ChromeEngine engine) {
        Callback onProxyError = engine.getOnProxyError();
        if (onProxyError != null) {
            onProxyError.invoke("refused");
        }
    }

    public static void reportRefused(ChromeEngine engine) {
        refusedOnMain(engine);
    }

    private static void startExecute(ChromeEngine engine, Runnable runnable) {
        engine.main.post(runnable);
    }

    public static void postForProxy(ChromeEngine engine, Runnable runnable) {
        startExecute(engine, runnable);
    }

    /**
     * Runs prepare and reports "" on success. A failure there is logged and reported as "webview",
     * the same as one in start.
     */
    private static void afterProxy(ChromeEngine engine, Callback done) {
        try {
            engine.prepare();
            done.invoke("");
        } catch (Throwable bad) {
            Log.w(TAG, "start: " + bad);
            done.invoke("webview");
        }
    }

    public static void proxyApplied(ChromeEngine engine, Callback done) {
        afterProxy(engine, done);
    }

    /**
     * Finishes setup. It sets an empty X-Requested-With header on the Default profile for every
     * origin, locks down service workers, enables cookies and settles the user agent. An
     * unsupported feature throws, which afterProxy turns into "webview".
     */
    private void prepare() {
        Feature store = Features.PROFILE_STORE;
        if (!store.isSupported()) {
            throw Features.unsupported();
        }
        // The holder is created once and reused by later calls.
        if (ProfileStoreHolder.instance == null) {
            ProfileStoreHolder.instance = new ProfileStoreHolder(20, WebViewGlue.factory.getProfileStore());
        }
        ProfileStoreHolder profiles = ProfileStoreHolder.instance;
        if (!store.isSupported()) {
            throw Features.unsupported();
        }
        InvocationHandler found = ((ProfileStoreBoundaryInterface) profiles.target).getProfile("Default");
        ProfileStoreHolder profile = found != null
                ? new ProfileStoreHolder(18, (ProfileBoundaryInterface) BoundaryProxy.create(ProfileBoundaryInterface.class, found))
                : null;
        Set origins = Collections.singleton("*");
        if (!Features.CUSTOM_HEADERS.isSupported()) {
            throw Features.unsupported();
        }
        // blank out the app package name WebView would otherwise send
        ((ProfileBoundaryInterface) profile.target).addOriginMatchedHeader("X-Requested-With", "", origins);
        ServiceWorkerController sw = ServiceWorkerController.getInstance();
        // Service workers get no network, content or file access, and any fetch they still make is
        // answered by AuthlessServiceWorkerClient with an empty 403.
        sw.getServiceWorkerWebSettings().setBlockNetworkLoads(true);
        sw.getServiceWorkerWebSettings().setAllowContentAccess(false);
        sw.getServiceWorkerWebSettings().setAllowFileAccess(false);
        sw.setServiceWorkerClient(new AuthlessServiceWorkerClient());
        CookieManager.getInstance().setAcceptCookie(true);
        // Runs only when no UA was configured. ChromeHints derives the UA from WebView's default
        // string, and every WebView built after this uses it.
        if (this.ua.length() == 0) {
            String defaultUserAgent = WebSettings.getDefaultUserAgent(this.themed);
            this.ua = ChromeHints.INSTANCE.ownUa(defaultUserAgent);
        }
    }

    /**
     * Builds a WebView with this engine's settings for pages, popups, the check page and
     * clearData. It sets both the UA string and the user agent metadata, which ChromeHints builds
     * from the configured UA and the WebView's current metadata. An unsupported SETTINGS feature
     * throws.
     */
    final WebView webView() {
        WebView view = new WebView(this.themed);
        WebSettings st = view.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        WebSettingsTweaks.apply(st);
        st.setAllowFileAccess(false);
        st.setAllowContentAccess(false);
        st.setGeolocationEnabled(false);
        // Multiple windows let PageChromeClient.onCreateWindow turn popups into pages, while the
        // next setting stops scripts from opening them automatically.
        st.setSupportMultipleWindows(true);
        st.setJavaScriptCanOpenWindowsAutomatically(false);
        st.setMediaPlaybackRequiresUserGesture(true);
        // http subresources are not loaded on https pages.
        st.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        st.setUseWideViewPort(true);
        st.setLoadWithOverviewMode(true);
        st.setBuiltInZoomControls(true);
        st.setDisplayZoomControls(false);
        st.setUserAgentString(this.ua);
        String configuredUa = this.cfg.getUa();
        WebFeature webFeature = Features.SETTINGS;
        if (!webFeature.isSupported()) {
            throw Features.unsupported();
        }
        UserAgentOverride meta = ChromeHints.INSTANCE.of(configuredUa, SettingsBridge.from(st).getUserAgentMetadata());
        if (!webFeature.isSupported()) {
            throw Features.unsupported();
        }
        SettingsBridge.from(st).setUserAgentMetadata(meta);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        return view;
    }

    private BrowserRelay getRelay() {
        return (BrowserRelay) this.relayLazy.getValue();
    }

    /**
     * Throws any Throwable without declaring it. The cast to T is unchecked, so nothing is
     * wrapped, and the return type lets callers write throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultMarker marker) {
            this();
        }

        private Companion() {}
    }

    /**
     * One tab: a WebView in its own FrameLayout box, where an error view can be laid over it when
     * a load fails. Once closed is set, the WebView is destroyed and the page has left both the
     * stage and the engine's list.
     */
    public final class Page implements BrowserPage {
        private final WebView web;
        final PageEvents events;
        private final FrameLayout box;
        /**
         * Error view now over the WebView, or null. onPageFinished reports the page as insecure
         * while it is set.
         */
        View error;
        /**
         * Callback for the current full-screen view, kept so exitFullScreen or a later custom view
         * can end it.
         */
        WebChromeClient.CustomViewCallback shown;
        boolean closed;

        public Page(WebView web, PageEvents events) {
            this.web = web;
            this.events = events;
            FrameLayout frame = new FrameLayout(ChromeEngine.this.host.getActivity());
            frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.box = frame;
            web.setWebViewClient(client());
            web.setWebChromeClient(chrome());
            // The WebView's user agent argument is dropped; download requests use the engine's UA.
            web.setDownloadListener((url, ua, disposition, mime, size) -> download(url, disposition, mime));
            web.setOnLongClickListener(v -> longPress());
        }

        private PageChromeClient chrome() {
            return new PageChromeClient(this, ChromeEngine.this);
        }

        private PageWebViewClient client() {
            return new PageWebViewClient(this, ChromeEngine.this);
        }

        /**
         * Cookies and the page URL are read now, when the download starts. The stream is only
         * opened later by the BrowserDownload's lambda: data: URLs are decoded locally, http and
         * https go through the relay, and anything else gives null.
         */
        private void download(String url, String disposition, String mime) {
            final String cookie = StringTests.startsWith(url, "http", false) ? CookieManager.getInstance().getCookie(url) : null;
            String jar = cookie == null ? "" : cookie;
            String pageUrl = this.web.getUrl();
            final String referer = pageUrl == null ? "" : pageUrl;
            this.events.onDownload(new BrowserDownload(url, disposition, mime, () -> {
                if (StringTests.startsWith(url, "data:", false)) {
                    return data(url);
                }
                if (StringTests.startsWith(url, "http", false)) {
                    return fetch(url, jar, referer);
                }
                return null;
            }));
        }

        /**
         * The part after the first comma is percent-decoded. For example, "data:text/plain,a%20b"
         * gives the bytes of "a b".
         */
        private InputStream data(String src) {
            byte[] bytes;
            String meta = StringExt.substringBefore(src, ',');
            // meta keeps the "data:" prefix, for example "data:image/png;base64", and only its
            // ending is tested. Percent-decoding comes before base64 decoding, so "%2B" in a
            // base64 payload becomes "+".
            String payload = Uri.decode(StringExt.substringAfter(src, ','));
            if (StringTests.endsWith(meta, ";base64", false)) {
                bytes = Base64.decode(payload, Base64.DEFAULT);
            } else {
                bytes = payload.getBytes(CharsetsHolder.ENCODE);
            }
            return new ByteArrayInputStream(bytes);
        }

        /**
         * Downloads src through the relay, following redirects by hand for at most 6 requests, so
         * at most 5 redirects. Only a final 200 returns a body. Other statuses, a redirect without
         * Location, a redirect to a scheme other than http or https, or too many hops all give
         * null.
         */
        private InputStream fetch(String src, String jar, String referer) {
            try {
                URL url = new URL(src);
                for (int hop = 0; hop < 6; hop++) {
                    BrowserRelay relay = ChromeEngine.this.getRelay();
                    Header agent = new Header("User-Agent", ChromeEngine.this.ua);
                    Header accept = new Header("Accept", "*/*");
                    // Parsed again on each hop only to compare its host with the current one.
                    URL original = new URL(src);
                    String host = url.getHost();
                    String location = "";
                    // cookies only go to the host they were read for
                    Header cookie = new Header("Cookie", IntrinsicsUtil.areEqual(host, original.getHost()) ? jar : "");
                    String httpReferer = referer;
                    // A non-http page URL, such as about:blank, is sent as an empty Referer value.
                    if (!StringTests.startsWith(referer, "http", false)) {
                        httpReferer = null;
                    }
                    BrowserRelay.Answer answer = relay.fetch(url, Collect.mapOf(agent, accept, cookie, new Header("Referer", httpReferer == null ? "" : httpReferer)));
                    int status = answer.getStatus();
                    // Anything outside 300–399 ends the loop. A 200 hands the still-open body to
                    // the caller, who must close it, while other statuses close it here.
                    if (300 > status || status >= 400) {
                        if (answer.getStatus() == 200) {
                            return answer.getBody();
                        }
                        answer.getBody().close();
                        return null;
                    }
                    String given = answer.get("Location");
                    if (given != null) {
                        location = given;
                    }
                    answer.getBody().close();
                    if (location.length() == 0) {
                        return null;
                    }
                    url = new URL(url, location);
                    if (!IntrinsicsUtil.areEqual(url.getProtocol(), "https")) {
                        if (!IntrinsicsUtil.areEqual(url.getProtocol(), "http")) {
                            return null;
                        }
                    }
                }
                return null;
            } catch (Throwable thrown) {
                // Checked exceptions such as IOException reach whoever opens the download,
                // unwrapped and undeclared.
                throw sneakyThrow(thrown);
            }
        }

        private boolean longPress() {
            WebView.HitTestResult hit = this.web.getHitTestResult();
            // onContext takes (link, image). Returning false leaves other hit types to the WebView.
            switch (hit.getType()) {
                case WebView.HitTestResult.IMAGE_TYPE:
                    this.events.onContext(null, hit.getExtra());
                    return true;
                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    this.events.onContext(hit.getExtra(), null);
                    return true;
                // For a linked image, the hit result holds only the image URL.
                // requestFocusNodeHref fills in the link later, and the handler then reports both,
                // with a null link if the bundle has none.
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    String image = hit.getExtra();
                    Message request = new Handler(Looper.getMainLooper(), m -> {
                        BaseBundle bundle = m.getData();
                        this.events.onContext(bundle != null ? bundle.getString("url") : null, image);
                        return true;
                    }).obtainMessage();
                    this.web.requestFocusNodeHref(request);
                    return true;
                default:
                    return false;
            }
        }

        final void clearError() {
            View current = this.error;
            if (current != null) {
                this.box.removeView(current);
            }
            this.error = null;
        }

        /**
         * Replaces any earlier error view and lays the host's view for this error over the WebView
         * in the box.
         */
        final void fail(PageError type, int code) {
            clearError();
            View view = ChromeEngine.this.host.errorView(type, code);
            this.box.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.error = view;
        }

        final void history() {
            // Called after history updates and page finishes, so the back and forward state
            // follows the WebView.
            this.events.onBack(this.web.canGoBack());
            this.events.onForward(this.web.canGoForward());
        }

        @Override
        public void active(boolean on) {
            // A closed page's WebView is destroyed, so it is neither resumed nor paused.
            if (!this.closed) {
                WebView webView = this.web;
                if (on) {
                    webView.onResume();
                } else {
                    webView.onPause();
                }
            }
        }

        @Override
        public void back() {
            this.web.goBack();
        }

        @Override
        public void close() {
            // Repeat calls do nothing. The first call leaves pages and the stage, detaches the
            // WebView and destroys it.
            if (this.closed) {
                return;
            }
            this.closed = true;
            ChromeEngine.this.pages.remove(this);
            ChromeEngine.this.stage.removeView(this.box);
            this.box.removeView(this.web);
            this.web.stopLoading();
            this.web.destroy();
        }

        @Override
        public void exitFullScreen() {
            WebChromeClient.CustomViewCallback callback = this.shown;
            if (callback != null) {
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void forward() {
            this.web.goForward();
        }

        public final FrameLayout getBox() {
            return this.box;
        }

        public final WebView getWeb() {
            return this.web;
        }

        @Override
        public void load(String url) {
            this.web.loadUrl(url);
        }

        @Override
        public void reload() {
            this.web.reload();
        }

        @Override
        public void scrollToEnd() {
            // Content height is in CSS pixels and scrollTo takes view pixels; for example, 3000 ×
            // 2.5 density gives 7500.
            this.web.scrollTo(0, (int) (this.web.getContentHeight() * this.web.getResources().getDisplayMetrics().density));
        }

        @Override
        public void stop() {
            this.web.stopLoading();
        }
    }
}
