// Stands in for the UI engine's texture registry and its surface producer: a texture of a given
// size, with the surface drawn into it, that the engine shows under its id.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
	class SurfaceProducer {
		private final long id;
		private int width;
		private int height;
		private SurfaceTexture texture;
		private Surface surface;

		public SurfaceProducer(long id) {
			this.id = id;
		}

		public long id() {
			return id;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
			if (texture != null) {
				texture.setDefaultBufferSize(width, height);
			}
		}

		/** Made on first use, at the current size. */
		public Surface getSurface() {
			if (surface == null) {
				texture = new SurfaceTexture((int) id);
				texture.setDefaultBufferSize(width, height);
				surface = new Surface(texture);
			}
			return surface;
		}

		/** The engine would draw a new frame from the surface; the stand-in shows none, so nothing is kept. */
		public void scheduleFrame() {
		}

		public void release() {
			if (surface != null) {
				surface.release();
				texture.release();
				surface = null;
			}
		}
	}
}
