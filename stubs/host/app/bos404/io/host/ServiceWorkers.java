// Stands in for the WebView renderer's service-worker controller, a part of the WebView provider
// this host lacks (Robolectric has none): a shadow whose getInstance() gives one plain controller
// that keeps the settings and the client the app hands it.
package app.bos404.io.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
	public static final Controller CONTROLLER = new Controller();

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return CONTROLLER;
	}

	public static final class Controller extends ServiceWorkerController {
		public final Settings settings = new Settings();
		public volatile ServiceWorkerClient client;

		@Override
		public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
			return settings;
		}

		@Override
		public void setServiceWorkerClient(ServiceWorkerClient client) {
			this.client = client;
		}
	}

	public static final class Settings extends ServiceWorkerWebSettings {
		private volatile int cacheMode = WebSettings.LOAD_DEFAULT;
		private volatile boolean contentAccess = true;
		private volatile boolean fileAccess = true;
		private volatile boolean blockNetworkLoads;

		@Override
		public void setCacheMode(int mode) {
			cacheMode = mode;
		}

		@Override
		public int getCacheMode() {
			return cacheMode;
		}

		@Override
		public void setAllowContentAccess(boolean allow) {
			contentAccess = allow;
		}

		@Override
		public boolean getAllowContentAccess() {
			return contentAccess;
		}

		@Override
		public void setAllowFileAccess(boolean allow) {
			fileAccess = allow;
		}

		@Override
		public boolean getAllowFileAccess() {
			return fileAccess;
		}

		@Override
		public void setBlockNetworkLoads(boolean block) {
			blockNetworkLoads = block;
		}

		@Override
		public boolean getBlockNetworkLoads() {
			return blockNetworkLoads;
		}
	}
}
