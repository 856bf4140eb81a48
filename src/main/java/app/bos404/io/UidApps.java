/*
 * Maps a UID to a package name and app label and caches each answer, including the empty one for
 * an unknown UID. of is synchronized, so cache lookups and fills happen one at a time per
 * instance.
 */
package app.bos404.io;

import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import unnamed.ArrayUtil;
import unnamed.Maps;
import unnamed.Pair;

/** Keeps UID-to-app lookup cached in its own Java object. */
public final class UidApps {
    private final PackageManager pm;
    /**
     * Entries are never removed, so a UID is resolved once for the life of this object.
     */
    private final HashMap<Integer, Map<String, String>> cache = new HashMap<>();

    public UidApps(PackageManager pm) {
        this.pm = pm;
    }

    /** Package name and app label for a UID; empty strings when none is known. */
    public synchronized Map<String, String> of(int uid) {
        return cache.computeIfAbsent(uid, u -> {
            String[] packages;
            try {
                // Negative UIDs, such as the -1 ConnectionOwners returns for an unknown owner,
                // skip the PackageManager and map to empty strings.
                packages = u >= 0 ? pm.getPackagesForUid(u) : null;
            } catch (Exception ignored) {
                packages = null;
            }
            if (packages == null || packages.length == 0)
                return Maps.mapOf(new Pair("package", ""), new Pair("name", ""));
            // Prefer a package that has a launcher intent.
            List<String> sorted = ArrayUtil.sorted(packages);
            String packageName = sorted.stream()
                    .filter(p -> pm.getLaunchIntentForPackage(p) != null)
                    .findFirst()
                    .orElseGet(() -> {
                        if (sorted.isEmpty()) throw new NoSuchElementException("List is empty.");
                        return sorted.get(0);
                    });
            String name;
            try {
                name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
            } catch (Exception ignored) {
                // When the label cannot be read, the package name stands in as the name.
                name = packageName;
            }
            return Maps.mapOf(new Pair("package", packageName), new Pair("name", name));
        });
    }
}
