/*
 * Immutable record of one download: its source URL, Content-Disposition value, MIME type
 * (parameters allowed) and a function that opens the content. BrowserDownloads builds the file
 * name from the first three and calls open expecting an InputStream.
 */
package app.bos404.io.browser;

import unnamed.NoArgFunction;

public final class BrowserDownload {
    private final String url;
    private final String disposition;
    private final String type;
    private final NoArgFunction open;

    public BrowserDownload(String url, String disposition, String type, NoArgFunction open) {
        this.url = url;
        this.disposition = disposition;
        this.type = type;
        this.open = open;
    }

    public final String getDisposition() {
        return this.disposition;
    }

    public final NoArgFunction getOpen() {
        return this.open;
    }

    public final String getType() {
        return this.type;
    }

    public final String getUrl() {
        return this.url;
    }
}
