/*
 * Builds user-agent metadata (brands, full version, platform, model, architecture) consistent with
 * a given User-Agent string, starting from default metadata and overriding what the string
 * reveals. of is the main entry; brand and brandVersion pull vendor and version tokens with
 * regexes, entry builds checked brand entries, and threeParts pads Android versions. ownUa
 * produces a reduced Android string that keeps only the Chrome major version, and of treats that
 * string's placeholder model "K" as no model.
 */
package app.bos404.io.browser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BrandEntry;
import unnamed.ValuePair;
import unnamed.CollectionUtil;
import unnamed.ArgChecks;
import unnamed.UaMetadataBuilder;
import unnamed.ListUtil;
import unnamed.UaMetadata;
import unnamed.BlankChecks;
import unnamed.MatcherResult;
import unnamed.TextUtil;
import unnamed.IntrinsicsUtil;
import unnamed.StringChecks;

public final class ChromeHints {
    public static final ChromeHints INSTANCE = new ChromeHints();

    private ChromeHints() {
    }

    public final UaMetadata of(String ua, UaMetadata defaults) {
        String defaultFull = defaults.fullVersion;
        String chrome = brandVersion(ua, "Chrome/([\\d.]+)");
        String chromeMajor = chrome == null ? null : TextUtil.substringBefore(chrome, '.');
        String resolved = (chrome == null || (StringChecks.endsWith(chrome, ".0.0.0", false) && IntrinsicsUtil.areEqual(defaultFull == null ? null : TextUtil.substringBefore(defaultFull, '.'), chromeMajor))) ? defaultFull : chrome;
        String fullVersion = resolved == null ? "" : resolved;
        ValuePair brand = brand(ua);
        ArrayList brands = new ArrayList();
        // Rebuilds the default brand list in order. Only the exact names "Android WebView" and
        // "Chromium" are touched, because each case is confirmed by equals; all other entries are
        // kept unchanged.
        Iterator it = defaults.brands.iterator();
        while (it.hasNext()) {
            BrandEntry brandEntry = (BrandEntry) it.next();
            String name = brandEntry.brand;
            switch (name.hashCode()) {
                case -895749336:
                    if (name.equals("Android WebView")) {
                        // The WebView entry becomes the detected vendor, using fullVersion when
                        // the vendor has no version, as for Google Chrome. It is dropped when no
                        // vendor is found.
                        brandEntry = brand == null ? null : INSTANCE.entry((String) brand.first, brand.second == null ? fullVersion : (String) brand.second);
                    }
                    break;
                case 1984863670:
                    // Chromium takes the resolved full version, unless that version is empty, in
                    // which case the default entry stays.
                    if (name.equals("Chromium") && fullVersion.length() != 0) {
                        brandEntry = INSTANCE.entry("Chromium", fullVersion);
                    }
                    break;
            }
            if (brandEntry != null) {
                brands.add(brandEntry);
            }
        }
        // The builder starts from the defaults so that any field not overridden below keeps its
        // default value.
        UaMetadataBuilder builder = new UaMetadataBuilder();
        builder.brands = new ArrayList();
        builder.mobile = true;
        builder.bitness = 0;
        builder.wow64 = false;
        builder.fullVersion = defaultFull;
        builder.platform = defaults.platform;
        builder.platformVersion = defaults.platformVersion;
        builder.architecture = defaults.architecture;
        builder.model = defaults.model;
        builder.mobile = defaults.mobile;
        builder.bitness = defaults.bitness;
        builder.wow64 = defaults.wow64;
        builder.formFactors = defaults.formFactors;
        builder.brands = brands;
        // A non-empty resolved version replaces the default full version; a blank one is rejected
        // through BlankChecks.
        if (fullVersion.length() > 0) {
            if (fullVersion.trim().isEmpty()) {
                BlankChecks.fail("Full version should not be blank.");
                return null;
            }
            builder.fullVersion = fullVersion;
        }
        // An empty string yields only the brand and version changes made above.
        if (ua.length() == 0) {
            return builder.build();
        }
        boolean android = TextUtil.contains(ua, "Android", false);
        boolean mobile = TextUtil.contains(ua, "Mobile", false);
        builder.mobile = mobile;
        // Android path: returns without touching the platform name, architecture or bitness.
        if (android) {
            Matcher versionMatcher = Pattern.compile("Android (\\d+(?:\\.\\d+)*)").matcher(ua);
            MatcherResult versionMatch = null;
            if (versionMatcher.find(0)) {
                versionMatch = new MatcherResult(versionMatcher, ua);
            }
            String androidVersion = versionMatch == null ? null : versionMatch.groupValues().get(1);
            // Captures the segment after the Android version, for example "Pixel 8 Build/AP1A"
            // from "(Linux; Android 14; Pixel 8 Build/AP1A)", which becomes "Pixel 8" after the
            // Build suffix is cut and the rest trimmed.
            Matcher modelMatcher = Pattern.compile("\\(Linux; Android [^;)]+; ([^;)]+)\\)").matcher(ua);
            MatcherResult modelMatch = null;
            if (modelMatcher.find(0)) {
                modelMatch = new MatcherResult(modelMatcher, ua);
            }
            if (modelMatch != null) {
                String device = modelMatch.groupValues().get(1);
                String model;
                if (device != null) {
                    int buildIndex = TextUtil.indexOf(device, " Build/", 0, false, 6);
                    if (buildIndex != -1) {
                        device = device.substring(0, buildIndex);
                    }
                    model = TextUtil.trim(device).toString();
                } else {
                    model = null;
                }
                // The placeholder "K" written by ownUa keeps the default model and platform
                // version. A real model sets both, so "Android 14" gives "14.0.0".
                if (model != null && !model.equals("K")) {
                    builder.model = model;
                    if (androidVersion != null) {
                        builder.platformVersion = threeParts(androidVersion);
                    }
                }
            }
            return builder.build();
        }
        // Desktop path: the model is cleared and the first matching token decides the platform,
        // checked in the order Windows, CrOS, Macintosh, Linux. Each match sets a fixed platform
        // version and 64-bit x86; with no match the defaults remain.
        builder.model = "";
        if (TextUtil.contains(ua, "Windows", false)) {
            builder.setPlatform("Windows");
            builder.platformVersion = "15.0.0";
        } else if (TextUtil.contains(ua, "CrOS", false)) {
            builder.setPlatform("Chrome OS");
            builder.platformVersion = "16093.0.0";
        } else if (TextUtil.contains(ua, "Macintosh", false)) {
            builder.setPlatform("macOS");
            builder.platformVersion = "14.6.0";
        } else {
            if (!TextUtil.contains(ua, "Linux", false)) {
                return builder.build();
            }
            builder.setPlatform("Linux");
            builder.platformVersion = "";
        }
        builder.architecture = "x86";
        builder.bitness = 64;
        return builder.build();
    }

    public final String ownUa(String ua) {
        String chrome = brandVersion(ua, "Chrome/(\\d+)");
        if (chrome == null) {
            chrome = "0";
        }
        return "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + chrome + ".0.0.0 Mobile Safari/537.36";
    }

    private final String threeParts(String version) {
        return CollectionUtil.joinToString(CollectionUtil.take(CollectionUtil.plus(TextUtil.split(version, new char[]{'.'}), ListUtil.listOf(new String[]{"0", "0"})), 3), ".", null, null, null, 62);
    }

    private final ValuePair brand(String ua) {
        // Vendor tokens are checked in priority order: Edge (Edg or EdgA), then Opera, then
        // Samsung Internet. A bare Chrome token gives Google Chrome with a null version, and
        // anything else gives null.
        String edge = brandVersion(ua, "Edg(?:A)?/([\\d.]+)");
        if (edge != null) {
            return new ValuePair("Microsoft Edge", edge);
        }
        String opera = brandVersion(ua, "OPR/([\\d.]+)");
        if (opera != null) {
            return new ValuePair("Opera", opera);
        }
        String samsung = brandVersion(ua, "SamsungBrowser/([\\d.]+)");
        if (samsung != null) {
            return new ValuePair("Samsung Internet", samsung);
        }
        if (TextUtil.contains(ua, "Chrome/", false)) {
            return new ValuePair("Google Chrome", null);
        }
        return null;
    }

    /**
     * The major version is the text before the first '.', or the whole string when there is none,
     * so "124.0.1" gives "124". A blank brand, major or full version is rejected through the check
     * helpers.
     */
    private final BrandEntry entry(String brand, String full) {
        if (brand.trim().isEmpty()) {
            BlankChecks.fail("Brand should not be blank.");
            return null;
        }
        String major = TextUtil.substringBefore(full, '.');
        if (major.trim().isEmpty()) {
            BlankChecks.fail("MajorVersion should not be blank.");
            return null;
        } else if (full.trim().isEmpty()) {
            BlankChecks.fail("FullVersion should not be blank.");
            return null;
        } else if (brand.trim().isEmpty() || major.trim().isEmpty() || full.trim().isEmpty()) {
            ArgChecks.fail("Brand name, major version and full version should not be null or blank.");
            return null;
        } else {
            return new BrandEntry(brand, major, full);
        }
    }

    /**
     * Returns group 1 of the first match, or null when the pattern does not occur; the pattern is
     * compiled on each call.
     */
    private static String brandVersion(String ua, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(ua);
        MatcherResult matchResult = null;
        if (matcher.find(0)) {
            matchResult = new MatcherResult(matcher, ua);
        }
        if (matchResult == null) {
            return null;
        }
        return matchResult.groupValues().get(1);
    }
}
