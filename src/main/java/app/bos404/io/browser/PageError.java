/*
 * Four page error kinds passed to BrowserHost's error methods; ENTRIES wraps the constants once,
 * at class load.
 */
package app.bos404.io.browser;

import unnamed.UnsafeArray;
import unnamed.IntrinsicsUtil;

public enum PageError {
    PROXY,
    HOST,
    CERT,
    OTHER;

    private static final UnsafeArray ENTRIES = IntrinsicsUtil.enumEntries(values());

    public static UnsafeArray getEntries() {
        return ENTRIES;
    }
}
