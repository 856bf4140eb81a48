package unnamed;

import android.graphics.Bitmap;
import android.text.Layout;

/** A laid-out subtitle cue, as CueBuilder makes it. */
public final class Cue {
	public CharSequence text;
	public Bitmap bitmap;
	public Layout.Alignment textAlignment;
	public float line;
	public int lineType;
	public int lineAnchor;
	public float position;
	public int positionAnchor;
	public float size;
	public int width;
}
