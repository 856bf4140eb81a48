/*
 * A single class that plays one of several roles, chosen by type, around the object kept in
 * delegate. Each method that uses delegate casts it to the type it needs (MediaCodec,
 * TextureRegistry.SurfaceProducer, XmlPullParserFactory, Timeline or a WebView boundary
 * interface), so only the methods matching the wrapped object work and the others throw
 * ClassCastException. handleMethodCall serves Flutter platform channel calls: type 1 for sensitive
 * content, type 5 for spell check and any other type for text input, each reaching its channel
 * through a holder object stored in delegate. The BinaryMessenger constructor builds such a holder
 * and registers a handler for it on a MethodChannel.
 */
package unnamed;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;

import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MultiTypeHandler implements CodecBridge, PlaybackProvider, SurfaceHandler, TimelineProvider, ClockProvider, ChannelHandler, WebViewFactoryHandler, MethodCallHandler, Releasable {
	public Object delegate; //Wrapped object; what it holds depends on type
	public final int type; //Selects the role of this object, e.g. type == 1 handles SensitiveContent calls and type == 5 handles SpellCheck calls

	/**
	 * Sets delegate for the roles created by type alone: type 9 gets a Monitor, type 13 an empty
	 * SparseArray, and type 10 nothing, so its delegate stays null.
	 */
	public MultiTypeHandler(int type) {
		this.type = type;
		switch (type) {
			case 9:
				delegate = new Monitor(2, false);
				break;
			case 10:
				break;
			case 13:
				delegate = new SparseArray();
				break;
			default:
				// Any type other than 9, 10 or 13 gets the XML parser factory that parseXml needs;
				// a failure to create it is rethrown unchecked, so callers of this constructor
				// handle no checked exception.
				try {
					delegate = XmlPullParserFactory.newInstance();
				} catch (XmlPullParserException exception) {
					throw new RuntimeException("Couldn't create XmlPullParserFactory instance", exception);
				}
		}
	}

	/**
	 * getEarliestTime, seekToTime, computeDuration and getCurrentTime ignore their arguments and
	 * return 0.
	 */
	@Override
	public long getEarliestTime(long timeUs) {
		return 0L;
	}

	@Override
	public long seekToTime(long timeUs, long periodUs) {
		return 0L;
	}

	/**
	 * The WebView factory methods need delegate to hold a WebViewProviderFactoryBoundaryInterface;
	 * with any other content the cast throws ClassCastException.
	 */
	@Override
	public String[] getSupportedFeatures() {
		return ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures();
	}

	@Override
	public void setParameters(Bundle bundle) {
		((MediaCodec) delegate).setParameters(bundle);
	}

	/**
	 * The buffer offset is always 0; the crypto details come from the holder's cryptoInfo, and
	 * flags pass through unchanged.
	 */
	@Override
	public void queueSecureInputBuffer(int index, CryptoInfoHolder cryptoInfoHolder, long presentationTimeUs, int flags) {
		((MediaCodec) delegate).queueSecureInputBuffer(index, 0, cryptoInfoHolder.cryptoInfo, presentationTimeUs, flags);
	}

	/**
	 * Data is always taken from offset 0 of the input buffer at index, so size counts bytes from
	 * the start of that buffer.
	 */
	@Override
	public void queueInputBuffer(int index, int size, long presentationTimeUs, int flags) {
		((MediaCodec) delegate).queueInputBuffer(index, 0, size, presentationTimeUs, flags);
	}

	/**
	 * flush, onPrepare, shutdown and start are no-ops in every role.
	 */
	@Override
	public void flush() {
	}

	/**
	 * Ignores timeUs and returns periodUs as is, e.g. resolveTime(500, 2000) gives 2000.
	 */
	@Override
	public long resolveTime(long timeUs, long periodUs) {
		return periodUs;
	}

	/**
	 * The size, id, surface, frame and release methods need delegate to hold a
	 * TextureRegistry.SurfaceProducer and forward to it.
	 */
	@Override
	public int getHeight() {
		return ((TextureRegistry.SurfaceProducer) delegate).getHeight();
	}

	@Override
	public long getId() {
		return ((TextureRegistry.SurfaceProducer) delegate).id();
	}

	/**
	 * The raw object from the factory is passed with ProfileStoreBoundaryInterface.class to
	 * ProxyUtil.createProxy, so callers receive that interface type; getProxyController,
	 * getStatics and getWebkitToCompatConverter do the same for their interfaces.
	 */
	@Override
	public ProfileStoreBoundaryInterface getProfileStore() {
		return ProxyUtil.createProxy(ProfileStoreBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getProfileStore());
	}

	@Override
	public ProxyControllerBoundaryInterface getProxyController() {
		return ProxyUtil.createProxy(ProxyControllerBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getProxyController());
	}

	@Override
	public StaticsBoundaryInterface getStatics() {
		return ProxyUtil.createProxy(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics());
	}

	@Override
	public Surface getSurface() {
		return ((TextureRegistry.SurfaceProducer) delegate).getSurface();
	}

	@Override
	public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
		return ProxyUtil.createProxy(WebkitToCompatConverterBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getWebkitToCompatConverter());
	}

	@Override
	public int getWidth() {
		return ((TextureRegistry.SurfaceProducer) delegate).getWidth();
	}

	@Override
	public void setSize(int width, int height) {
		((TextureRegistry.SurfaceProducer) delegate).setSize(width, height);
	}

	@Override
	public long computeDuration(long timeUs, long periodUs) {
		return 0L;
	}

	/**
	 * Builds a fresh parser from the factory in delegate on each call, so it relies on the
	 * XmlPullParserFactory set by the int constructor's default branch; the result comes from a
	 * ManifestParser given the URI's string form.
	 */
	@Override
	public Object parseXml(Uri uri, InputSource inputStream) throws IOException {
		try {
			XmlPullParser parser = ((XmlPullParserFactory) delegate).newPullParser();
			// A null encoding lets the parser work out the input encoding itself, as the
			// XmlPullParser contract allows.
			parser.setInput(inputStream, null);
			return new ManifestParser(uri.toString()).parse(parser);
		} catch (XmlPullParserException e) {
			// Parser errors caused by I/O are unwrapped and rethrown as the original IOException;
			// any other XML error is wrapped by ParserException.wrap with no message.
			Throwable cause = e.getDetail();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else {
				throw ParserException.wrap(null, e);
			}
		}
	}

	@Override
	public void onPrepare() {
	}

	/**
	 * Returns the same fixed negative constant whatever the arguments.
	 */
	@Override
	public long getDefaultTimeUs(long timeUs, long periodUs) {
		return -9223372036854775807L;
	}

	/**
	 * Ignores timeUs; the Timeline is whatever delegate holds, so this role needs a Timeline
	 * there.
	 */
	@Override
	public Timeline getTimeline(long timeUs) {
		return (Timeline) delegate;
	}

	@Override
	public void handleMethodCall(MethodCall call, MethodResult result) {
		// Dispatch goes by type, not by channel name: 1 means sensitive content, 5 spell check,
		// and every other type text input.
		int typeInstance = this.type;
		if (typeInstance == 1) {
			// delegate is an outer MultiTypeHandler, as built by the BinaryMessenger constructor,
			// whose own delegate is the channel; the channel is read from that holder on every
			// call.
			MultiTypeHandler channelHolder = (MultiTypeHandler) this.delegate;
			SensitiveContentChannel sensitiveContentChannel = (SensitiveContentChannel) channelHolder.delegate;
			// While the holder has no channel, the call is dropped without any reply to result.
			if (sensitiveContentChannel != null) {
				String methodName = call.method;
				switch (methodName) {
					case "SensitiveContent.getContentSensitivity":
						try {
							int contentSensitivity = sensitiveContentChannel.getContentSensitivity();
							// Maps the View constant to the channel index: AUTO gives 0, SENSITIVE
							// 1, NOT_SENSITIVE 2, and any other value keeps the preset 3.
							int resultValue = 3;
							if (contentSensitivity != View.CONTENT_SENSITIVITY_AUTO) {
								if (contentSensitivity == View.CONTENT_SENSITIVITY_SENSITIVE) {
									resultValue = 1;
								} else if (contentSensitivity == View.CONTENT_SENSITIVITY_NOT_SENSITIVE) {
									resultValue = 2;
								}
							} else {
								resultValue = 0;
							}
							result.success(resultValue);
						} catch (IllegalStateException | IllegalArgumentException e) {
							result.error("error", e.getMessage(), null);
						}
						break;
					case "SensitiveContent.setContentSensitivity":
						// The argument must be an Integer; the index maps back to View constants,
						// the reverse of the getter, e.g. 2 becomes
						// CONTENT_SENSITIVITY_NOT_SENSITIVE.
						int contentSensitivityIndex = (Integer) call.arguments;
						int internalSensitivity;
						try {
							SensitiveContentChannel channel = (SensitiveContentChannel) channelHolder.delegate;
							if (contentSensitivityIndex == 0) {
								internalSensitivity = View.CONTENT_SENSITIVITY_AUTO;
							} else if (contentSensitivityIndex == 1) {
								internalSensitivity = View.CONTENT_SENSITIVITY_SENSITIVE;
							} else if (contentSensitivityIndex == 2) {
								internalSensitivity = View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
							} else {
								// Any other index, e.g. 7, is logged as unknown and falls back to
								// AUTO, so the call still succeeds.
								Logs.warning(Formats.format(contentSensitivityIndex, "contentSensitivityIndex ", " not known to the SensitiveContentChannel."));
								internalSensitivity = View.CONTENT_SENSITIVITY_AUTO;
							}
							channel.setContentSensitivity(internalSensitivity);
							result.success(null);
						} catch (IllegalStateException | IllegalArgumentException e) {
							result.error("error", e.getMessage(), null);
						}
						break;
					case "SensitiveContent.isSupported":
						sensitiveContentChannel.getClass();
						// Reports true only on API level 35 (VANILLA_ICE_CREAM) or later.
						result.success((Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM));
						break;
					default:
						result.notImplemented();
						break;
				}
			}
		} else if (typeInstance == 5) {
			MultiTypeHandler channelHolder = (MultiTypeHandler) this.delegate;
			SpellCheckChannel spellCheckChannel = (SpellCheckChannel) channelHolder.delegate;
			if (spellCheckChannel != null) {
				String methodName = call.method;
				Object methodArgs = call.arguments;
				// SpellCheck.initiateSpellCheck is the only method served here; anything else gets
				// notImplemented.
				if (!methodName.equals("SpellCheck.initiateSpellCheck")) {
					result.notImplemented();
				} else {
					try {
						// Arguments arrive as a list with the locale at index 0 and the text at
						// index 1; result is passed to initiateSpellCheck rather than answered
						// here, and only an IllegalStateException leads to an error reply.
						String locale = (String) ((ArrayList) methodArgs).get(0);
						String text = (String) ((ArrayList) methodArgs).get(1);
						((SpellCheckChannel) channelHolder.delegate).initiateSpellCheck(locale, text, result);
					} catch (IllegalStateException e) {
						result.error("error", e.getMessage(), null);
					}
				}
			}
		} else {
			// Any type other than 1 and 5 lands here, so delegate must be a TextInputHandler whose
			// delegate is the TextInputChannel; a null channel drops the call without a reply.
			TextInputHandler textInputHandler = (TextInputHandler) this.delegate;
			TextInputChannel textInputChannel = (TextInputChannel) textInputHandler.delegate;
			if (textInputChannel != null) {
				String methodName = call.method;
				Object methodArgs = call.arguments;
				switch (methodName) {
					case "TextInput.setClient":
						try {
							// Arguments are a JSON array of the client id followed by the
							// configuration object, e.g. [3, {...}]; bad JSON or a
							// NoSuchFieldException while reading the configuration gives an error
							// reply and no client change.
							JSONArray setClientArgs = (JSONArray) methodArgs;
							int clientId = setClientArgs.getInt(0);
							JSONObject clientConfig = setClientArgs.getJSONObject(1);
							TextInputConfiguration config = TextInputConfiguration.fromJson(clientConfig);
							((TextInputChannel) textInputHandler.delegate).setClient(clientId, config);
							result.success(null);
						} catch (JSONException | NoSuchFieldException e) {
							result.error("error", e.getMessage(), null);
						}
						break;
					case "TextInput.setEditingState":
						try {
							JSONObject editingStateArgs = (JSONObject) methodArgs;
							// The whole argument object is the editing state; if parsing fails,
							// setEditingState is never called and an error is returned.
							TextEditState editState = TextEditState.fromJson(editingStateArgs);
							((TextInputChannel) textInputHandler.delegate).setEditingState(editState);
							result.success(null);
						} catch (JSONException e) {
							result.error("error", e.getMessage(), null);
						}
						break;
					case "TextInput.show": {
						io.flutter.plugin.editing.TextInputPlugin plugin = textInputChannel.plugin;
						InputMethodManager inputMethodManager = plugin.inputMethodManager;
						View view = plugin.view;
						TextInputConfiguration configuration = plugin.configuration;
						// An input type of 11 hides the soft keyboard instead of showing it
						if (configuration != null && configuration.inputType.type == 11) {
							plugin.notifyViewExited();
							inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
						} else {
							view.requestFocus();
							inputMethodManager.showSoftInput(view, 0);
						}
						result.success(null);
						break;
					}
					case "TextInput.hide": {
						io.flutter.plugin.editing.TextInputPlugin plugin = textInputChannel.plugin;
						// Input target type 4 is what setPlatformViewClient assigns for a platform
						// view without a virtual display; for it only the view exit is reported
						// and the keyboard is left alone, otherwise the keyboard is also hidden.
						if (plugin.inputTarget.type == 4) {
							plugin.notifyViewExited();
						} else {
							View view = plugin.view;
							plugin.notifyViewExited();
							plugin.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
						}
						result.success(null);
						break;
					}
					case "TextInput.sendAppPrivateCommand":
						try {
							JSONObject sendAppPrivateCommandArgs = (JSONObject) methodArgs;
							// Both action and data are required keys, so a missing one throws
							// JSONException and yields an error reply.
							String action = sendAppPrivateCommandArgs.getString("action");
							String data = sendAppPrivateCommandArgs.getString("data");
							Bundle bundle = null;
							// An empty data string sends a null bundle rather than an empty one.
							if (data != null && !data.isEmpty()) {
								bundle = new Bundle();
								bundle.putString("data", data);
							}
							io.flutter.plugin.editing.TextInputPlugin plugin = ((TextInputChannel) textInputHandler.delegate).plugin;
							plugin.inputMethodManager.sendAppPrivateCommand(plugin.view, action, bundle);
							result.success(null);
						} catch (JSONException e) {
							result.error("error", e.getMessage(), null);
						}
						break;
					case "TextInput.setPlatformViewClient":
						try {
							JSONObject setPlatformViewClientArgs = (JSONObject) methodArgs;
							// platformViewId is required; usesVirtualDisplay defaults to false
							// when absent.
							int platformViewId = setPlatformViewClientArgs.getInt("platformViewId");
							boolean usesVirtualDisplay = setPlatformViewClientArgs.optBoolean("usesVirtualDisplay", false);
							io.flutter.plugin.editing.TextInputPlugin plugin = ((TextInputChannel) textInputHandler.delegate).plugin;
							// With a virtual display the text input view takes focus, the target
							// becomes type 3 and the input method restarts at once, so no restart
							// stays pending; otherwise the target is type 4 and the last input
							// connection is dropped.
							if (usesVirtualDisplay) {
								View inputTarget = plugin.view;
								inputTarget.requestFocus();
								plugin.inputTarget = new ViewState(3, platformViewId);
								plugin.inputMethodManager.restartInput(inputTarget);
								plugin.restartInputPending = false;
							} else {
								plugin.inputTarget = new ViewState(4, platformViewId);
								plugin.lastInputConnection = null;
							}
							result.success(null);
						} catch (JSONException e) {
							result.error("error", e.getMessage(), null);
						}
						break;

					case "TextInput.setEditableSizeAndTransform":
						try {
							JSONObject setEditableSizeAndTransformArgs = (JSONObject) methodArgs;
							// width, height and transform are all required; the first 16 numbers
							// of transform are copied in order, and an array with fewer makes
							// getDouble throw, giving an error reply.
							double width = setEditableSizeAndTransformArgs.getDouble("width");
							double height = setEditableSizeAndTransformArgs.getDouble("height");
							JSONArray editableTransformArray = setEditableSizeAndTransformArgs.getJSONArray("transform");
							double[] transform = new double[16];
							for (int i = 0; i < 16; i++) {
								transform[i] = editableTransformArray.getDouble(i);
							}
							textInputChannel.setEditableSizeAndTransform(width, height, transform);
							result.success(null);
						} catch (JSONException e) {
							result.error("error", e.getMessage(), null);
						}
						break;
					case "TextInput.finishAutofillContext":
						// The argument must be a Boolean: true commits the autofill context, false
						// cancels it; below API 26 or with no AutofillManager nothing happens, but
						// the call still succeeds.
						boolean shouldSave = (Boolean) methodArgs;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							AutofillManager autofillManager = textInputChannel.plugin.autofillManager;
							if (autofillManager != null) {
								if (shouldSave) {
									autofillManager.commit();
								} else {
									autofillManager.cancel();
								}
							}
						} else {
							textInputChannel.getClass();
						}
						result.success(null);
						break;
					case "TextInput.clearClient":
						io.flutter.plugin.editing.TextInputPlugin plugin = textInputChannel.plugin;
						View inputTarget = plugin.view;
						// A virtual-display target (type 3) is kept as is; any other target is
						// torn down: the editable stops notifying the plugin, configuration and
						// autofill field are cleared, and the target resets to type 1 with id 0.
						if (plugin.inputTarget.type != 3) {
							plugin.editable.removeListener(plugin);
							plugin.notifyViewExited();
							plugin.configuration = null;
							plugin.updateAutofillField(null);
							plugin.inputTarget = new ViewState(1, 0);
							plugin.lastClientRect = null;
							ViewRootInfo rootView = ViewRoots.of(inputTarget);
							// The input method is restarted only when root view info exists and
							// its insets report isVisible(8) as false.
							if (rootView != null && !rootView.insets.isVisible(8)) {
								plugin.inputMethodManager.restartInput(inputTarget);
							}
						}
						result.success(null);
						break;
					case "TextInput.requestAutofill":
						io.flutter.plugin.editing.TextInputPlugin textInputPlugin = textInputChannel.plugin;
						View view = textInputPlugin.view;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// Autofill is requested only on API 26 or later with both an
							// AutofillManager and an autofill field; otherwise the call just
							// succeeds.
							if (textInputPlugin.autofillManager != null && textInputPlugin.autofillField != null) {
								String inputFieldId = textInputPlugin.configuration.autofillInfo.id;
								int[] xy = new int[2];
								view.getLocationOnScreen(xy);
								// lastClientRect is relative to the view, so it is shifted by the
								// view's screen position: a rect (10, 20, 110, 60) on a view at
								// (100, 200) becomes (110, 220, 210, 260).
								Rect absoluteRect = new Rect(textInputPlugin.lastClientRect);
								absoluteRect.offset(xy[0], xy[1]);
								// The field id's hashCode serves as the virtual view id passed to
								// the AutofillManager.
								textInputPlugin.autofillManager.notifyViewEntered(view, inputFieldId.hashCode(), absoluteRect);
							}
						}
						result.success(null);
						break;
					default:
						result.notImplemented();
						break;
				}
			}
		}
	}

	/**
	 * getUserAgentMetadata, setUserAgentMetadata, setPaymentRequestEnabled and setWebauthnSupport
	 * need delegate to hold a WebSettingsBoundaryInterface; this one turns the boundary's map back
	 * into metadata through UserAgentMetadataConverter.
	 */
	public UserAgentMetadata getUserAgentMetadata() {
		return UserAgentMetadataConverter.toUserAgentMetadata(((WebSettingsBoundaryInterface) delegate).getUserAgentMetadataMap());
	}

	public void setPaymentRequestEnabled(boolean enabled) {
		((WebSettingsBoundaryInterface) delegate).setPaymentRequestEnabled(enabled);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Flattens the metadata into the string-keyed map the boundary interface accepts, then hands
	 * the map over in a single call.
	 */
	public void setUserAgentMetadata(UserAgentMetadata metadata) {
		WebSettingsBoundaryInterface settings = (WebSettingsBoundaryInterface) delegate;
		HashMap metaDataMap = new HashMap();
		List brandVersionList = metadata.brandVersionList;

		String[][] brandVersionArray = null;
		// Each brand entry becomes a row of brand, version and extra, e.g. two brands give a 2x3
		// array; a null or empty list is stored as null, not as an empty array.
		if (brandVersionList != null && !brandVersionList.isEmpty()) {
			brandVersionArray = new String[brandVersionList.size()][3];
			for (int i = 0; i < brandVersionList.size(); i++) {
				brandVersionArray[i][0] = ((BrandVersion) brandVersionList.get(i)).brand;
				brandVersionArray[i][1] = ((BrandVersion) brandVersionList.get(i)).version;
				brandVersionArray[i][2] = ((BrandVersion) brandVersionList.get(i)).extra;
			}
		}
		metaDataMap.put("BRAND_VERSION_LIST", brandVersionArray);
		metaDataMap.put("FULL_VERSION", metadata.fullVersion);
		metaDataMap.put("PLATFORM", metadata.platform);
		metaDataMap.put("PLATFORM_VERSION", metadata.platformVersion);
		metaDataMap.put("ARCHITECTURE", metadata.architecture);
		metaDataMap.put("MODEL", metadata.model);
		metaDataMap.put("MOBILE", metadata.mobile);
		metaDataMap.put("BITNESS", metadata.bitness);
		metaDataMap.put("WOW64", metadata.wow64);
		// FORM_FACTORS is put into the map only when the USER_AGENT_METADATA feature reports
		// support, otherwise the key is absent; a null or empty list again becomes null.
		if (Features.USER_AGENT_METADATA.isSupported()) {
			List formFactors = metadata.formFactors;

			String[] formFactorsArray = null;
			if (formFactors != null && !formFactors.isEmpty()) {
				formFactorsArray = new String[formFactors.size()];
				for (int i = 0; i < formFactors.size(); i++) {
					formFactorsArray[i] = (String) formFactors.get(i);
				}
			}
			metaDataMap.put("FORM_FACTORS", formFactorsArray);
		}
		settings.setUserAgentMetadataFromMap(metaDataMap);
	}

	/**
	 * Releases the SurfaceProducer and drops the reference; after this, every SurfaceProducer
	 * method, including a second release, throws NullPointerException.
	 */
	@Override
	public void release() {
		((TextureRegistry.SurfaceProducer) delegate).release();
		delegate = null;
	}

	@Override
	public long getCurrentTime() {
		return 0L;
	}

	@Override
	public void scheduleFrame() {
		((TextureRegistry.SurfaceProducer) delegate).scheduleFrame();
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void start() {
	}

	public void setWebauthnSupport(int support) {
		((WebSettingsBoundaryInterface) delegate).setWebauthnSupport(support);
	}

	/**
	 * getSpeed and getRate ignore their arguments and return 1.
	 */
	@Override
	public long getSpeed(long timeUs) {
		return 1L;
	}

	@Override
	public long getRate(long timeUs, long periodUs) {
		return 1L;
	}

	/**
	 * Fixes type 21 and stores the given holder as delegate.
	 */
	public MultiTypeHandler(ResourceHolder formSubmitter) {
		this.type = 21;
		this.delegate = formSubmitter;
	}

	/**
	 * Used for the channel handlers: type 1 and type 5 handlers receive the holding
	 * MultiTypeHandler as delegate here.
	 */
	public MultiTypeHandler(int type, Object delegate) {
		this.type = type;
		this.delegate = delegate;
	}

	/**
	 * This object's delegate is left null; the handler registered below keeps a reference to this
	 * object and reads the channel from its delegate on every call, so calls arriving before a
	 * channel is assigned get no reply. Both channels use the standard codec.
	 */
	public MultiTypeHandler(BinaryMessenger messenger, int type) {
		this.type = type;
		switch (type) {
			case 6:
				// Registers a type-5 handler wrapping this object on the spell check channel
				MultiTypeHandler spellCheckHandler = new MultiTypeHandler(5, this);
				MethodChannel spellCheckMethodChannel = new MethodChannel(messenger, "flutter/spellcheck", Codecs.STANDARD);
				spellCheckMethodChannel.setMethodCallHandler(spellCheckHandler);
				break;
			default:
				// Registers a type-1 handler wrapping this object on the sensitive content channel
				MultiTypeHandler sensitiveContentHandler = new MultiTypeHandler(1, this);
				MethodChannel sensitiveContentMethodChannel = new MethodChannel(messenger, "flutter/sensitivecontent", Codecs.STANDARD);
				sensitiveContentMethodChannel.setMethodCallHandler(sensitiveContentHandler);
				break;
		}
	}

	/**
	 * Fixes type 14; the channel name gets the instance id appended after a dot when it is
	 * non-empty, e.g. id "3" gives "...videoEvents.3", while an empty id keeps the base name.
	 */
	public MultiTypeHandler(MessageBus binaryMessenger, String instanceId) {
		type = 14;
		String channelName = "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents";
		if (!instanceId.isEmpty()) {
			channelName = channelName + "." + instanceId;
		}
		this.delegate = new MethodChannel(binaryMessenger, channelName, VideoCodecs.EVENT);
	}
}
