package unnamed;

import android.text.Layout;

public final class CueBuilder {

  public CharSequence text;
  public int textAlignment;
  public float line;
  public int lineType;
  public int lineAnchor;
  public float position;
  public int positionAnchor;
  public float size;
  public int width;
  public long startTime;
  public long endTime;

  /** Creates a new builder with all parameters set to their default values. */
  public CueBuilder() {
    // Initialize all fields with default values.
    startTime = 0;
    endTime = 0;
    textAlignment = 2;
    line = -Float.MAX_VALUE;
    lineType = 1;
    lineAnchor = 0;
    position = -Float.MAX_VALUE;
    positionAnchor = Integer.MIN_VALUE;
    size = 1.0f;
    width = Integer.MIN_VALUE;
  }

  /** Builds and returns the {@link Cue}, or null for an unknown position anchor. */
  public Cue build() {
    // Horizontal (position) cue properties.
    float position = this.position;
    if (position == -Float.MAX_VALUE) {
      switch (textAlignment) {
        case 4:
          position = 0.0f;
          break;
        case 5:
          position = 1.0f;
          break;
        default:
          position = 0.5f;
          break;
      }
    }

    int positionAnchor = this.positionAnchor;
    if (positionAnchor == Integer.MIN_VALUE) {
      switch (textAlignment) {
        case 1:
        case 4:
          positionAnchor = 0;
          break;
        case 3:
        case 5:
          positionAnchor = 2;
          break;
        default:
          positionAnchor = 1;
          break;
      }
    }

    // Default text layout alignment.
    Layout.Alignment alignment = null;
    switch (textAlignment) {
        case 1:
        case 4:
          alignment = Layout.Alignment.ALIGN_NORMAL;
          break;
        case 3:
        case 5:
          alignment = Layout.Alignment.ALIGN_OPPOSITE;
          break;
        case 2:
          alignment = Layout.Alignment.ALIGN_CENTER;
          break;
        default:
          Diagnostics.warn(textAlignment, "Unknown textAlignment: ", "");
          break;
    }



    // Vertical (line) cue properties.
    float line = this.line;
    if (line != -Float.MAX_VALUE && lineType == 0) {
      if (line < 0.0f || line > 1.0f) {
        // A line of type 0 outside [0, 1] falls back to 1.0.
        line = 1.0f;
      }
    } else if (line == -Float.MAX_VALUE && lineType == 0) {
      // An unset line of type 0 defaults to 1.0.
      line = 1.0f;
    }

    // Horizontal (size) cue properties.
    float size;
    switch (positionAnchor) {
      case 1:
        size = position <= 0.5f ? (2 * position) : (2 * (1 - position));
        break;
      case 0:
        size = 1 - position;
        break;
      case 2:
        size = position;
        break;
      default:
        Dispatch.fail(String.valueOf(positionAnchor));
        return null;
    }
    size = Math.min(this.size, size);

    Cue cue = new Cue();
    cue.textAlignment = alignment;
    cue.line = line;
    cue.lineType = lineType;
    cue.lineAnchor = lineAnchor;
    cue.position = position;
    cue.positionAnchor = positionAnchor;
    cue.size = size;
    cue.width = width;
    if (text != null) {
      cue.text = text;
      cue.bitmap = null;
    }
    return cue;
  }
}
