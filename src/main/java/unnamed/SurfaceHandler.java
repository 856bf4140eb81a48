package unnamed;

import android.view.Surface;

/** A surface the UI engine draws a texture from. */
public interface SurfaceHandler {
	long getId();

	int getWidth();

	int getHeight();

	void setSize(int width, int height);

	Surface getSurface();

	void scheduleFrame();
}
