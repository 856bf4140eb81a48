/*
 * Two independent switches that log their failure and return false instead of throwing, so callers
 * can continue either way.
 */
package app.bos404.io.browser;

import android.system.Os;
import android.util.Log;

public final class NativeGuard {
    public static final NativeGuard INSTANCE = new NativeGuard();

    private NativeGuard() {
    }

    /**
     * Loads the "bosguard" native library and runs its call; success means the call returned 0. A
     * missing library or any other Throwable is logged and gives false.
     */
    public final boolean blockDatagrams() {
        int code = -1;
        try {
            System.loadLibrary("bosguard");
            code = streamsOnly();
            if (code != 0) {
                Log.w("BosBrowser", "guard: error " + code);
            }
            return code == 0;
        } catch (Throwable e) {
            Log.w("BosBrowser", "guard: " + e.getMessage());
            return false;
        }
    }

    public final boolean blockLookups() {
        try {
            // Overwrites ANDROID_DNS_MODE for this process; false only when setenv throws.
            Os.setenv("ANDROID_DNS_MODE", "local", true);
            return true;
        } catch (Exception e) {
            Log.w("BosBrowser", "guard dns: " + e.getMessage());
            return false;
        }
    }

    private static final native int streamsOnly();
}
