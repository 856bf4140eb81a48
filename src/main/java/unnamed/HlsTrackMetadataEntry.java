/*
 * Metadata for an HLS track made of a group id, a name and a list of formats, with equality and
 * hashing over all three fields.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** HLS track metadata entry. */
public final class HlsTrackMetadataEntry implements MetadataEntry {

  public final String groupId;
  public final String name;
  public final List formats;

  public HlsTrackMetadataEntry(
      String groupId, String name, List formats) {
    this.groupId = groupId;
    this.name = name;
    // Copies the list, so later changes to the caller's list do not reach this entry; a null list
    // throws here.
    this.formats = Collections.unmodifiableList(new ArrayList<>(formats));
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    HlsTrackMetadataEntry that = (HlsTrackMetadataEntry) other;
    // TextUtils.equals counts two nulls as equal, which matches the null-safe hash below.
    return TextUtils.equals(groupId, that.groupId)
        && TextUtils.equals(name, that.name)
        && formats.equals(that.formats);
  }

  @Override
  public int hashCode() {
    int result = groupId != null ? groupId.hashCode() : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + formats.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // The bracketed part appears only when groupId is non-null; name may still print as null.
    return "HlsTrackMetadataEntry"
        + (groupId != null ? " [" + groupId + ", " + name + "]" : "");
  }
}
