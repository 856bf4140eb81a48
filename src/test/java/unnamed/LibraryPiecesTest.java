/*
 * Robolectric tests for separate library pieces: key choice in a prefixed AEAD, cue layout derived
 * from builder fields, an extractor chunk that is canceled and then resumed, DRM session choice,
 * content equality of value classes, a one-shot iterable, a cloning holder, and a decoded image
 * header size forwarded to a tile. The static tried list is shared by every Gcm key and
 * accumulates across calls, so each check clears it first, either directly or through failure().
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.text.Layout;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
	/**
	 * Every Gcm adds its name here on each decrypt, in call order, which shows which keys
	 * PrefixedAead tried and in what sequence.
	 */
	static final List<String> tried = new ArrayList<>();

	/** AES-GCM key that logs each decryption it is asked for. */
	static final class Gcm implements Aead {
		final String name;
		final Cipher cipher;
		final SecretKeySpec key;

		Gcm(String name) throws GeneralSecurityException {
			this.name = name;
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The key is the name's bytes padded with zeros to 16 bytes. "raw" gives 3 name bytes
			// and 13 zeros, so keys built from different names differ.
			key = new SecretKeySpec(Arrays.copyOf(name.getBytes(), 16), "AES");
		}

		public byte[] encrypt(byte[] plain, byte[] aad) throws InvalidAlgorithmParameterException,
				InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
			// Each encryption uses a fresh random 12-byte IV and prepends it, so the output is IV,
			// then ciphertext, then the 16-byte tag.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			cipher.updateAAD(aad);
			return Bytes.concat(iv, cipher.doFinal(plain));
		}

		public byte[] decrypt(byte[] data, byte[] aad) throws GeneralSecurityException {
			// The name is logged before the length check, so an input too short to decrypt still
			// counts as a try.
			tried.add(name);
			if (data.length < 12) {
				throw new GeneralSecurityException("too short");
			}
			// The first 12 bytes are taken as the IV that encrypt prepended, and the rest is
			// decrypted with the 128-bit tag check.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
			cipher.updateAAD(aad);
			return cipher.doFinal(data, 12, data.length - 12);
		}
	}

	/**
	 * Returns null when decryption succeeds. Otherwise it returns the error message followed by
	 * the keys tried, for example "decryption failed [raw]".
	 */
	static String failure(Aead aead, byte[] data) {
		tried.clear();
		try {
			aead.decrypt(data, new byte[0]);
			return null;
		} catch (GeneralSecurityException e) {
			return e.getMessage() + " " + tried;
		}
	}

	@Test
	public void prefixedAeadPicksKeysByPrefixThenRaw() throws Exception {
		byte[] prefix = {1, 0, 0, 0, 7};
		byte[] aad = {9};
		Gcm primary = new Gcm("primary");
		Gcm raw = new Gcm("raw");
		PrimitiveSetEntry main = new PrimitiveSetEntry(primary, prefix, 1);
		// "other" shares the primary's prefix but has its own key, so a sealed message first fails
		// on "other" and then opens with "primary".
		KeyEntrySet keys = new KeyEntrySet(new Annotations(Collections.emptyMap()), main, Arrays.asList(
				new PrimitiveSetEntry(new Gcm("other"), prefix.clone(), 1), main,
				new PrimitiveSetEntry(raw, Registry.RAW_PREFIX, 3)));
		Aead aead = new PrefixedAead(keys);

		// The sealed output is the 5-byte primary prefix followed by the Gcm output, as the next
		// two assertions show by stripping the prefix.
		byte[] sealed = aead.encrypt("hi".getBytes(), aad);
		assertArrayEquals(prefix, Arrays.copyOf(sealed, 5));
		assertEquals("hi", new String(primary.decrypt(Arrays.copyOfRange(sealed, 5, sealed.length), aad)));
		tried.clear();
		assertEquals("hi", new String(aead.decrypt(sealed, aad)));
		assertEquals(Arrays.asList("other", "primary"), tried);
		// Output from raw.encrypt has no key prefix, yet it decrypts through the entry registered
		// with RAW_PREFIX.
		assertEquals("raw", new String(aead.decrypt(raw.encrypt("raw".getBytes(), aad), aad)));

		// An input that is only the 5 prefix bytes tries no prefixed key, only the raw one.
		assertEquals("decryption failed [raw]", failure(aead, prefix));
		// The prefix followed by 40 zero bytes fails on both prefixed keys in list order and then
		// on the raw key.
		assertEquals("decryption failed [other, primary, raw]", failure(aead, Bytes.concat(prefix, new byte[40])));

		WrappedPrimitive wrapped = (WrappedPrimitive) WrapperFactory.INSTANCE.wrap(keys);
		assertSame(keys, wrapped.keyset);
		assertTrue(WrapperFactory.INSTANCE.wrappedClass().isInstance(wrapped));
	}

	static Cue cue(int alignment, float position, float line, int lineType, float size) {
		CueBuilder builder = new CueBuilder();
		builder.textAlignment = alignment;
		builder.position = position;
		builder.line = line;
		builder.lineType = lineType;
		builder.size = size;
		return builder.build();
	}

	@Test
	public void cueLayoutFollowsAlignment() {
		// These tests pass this value to leave position or line unset.
		float unset = -Float.MAX_VALUE;
		// Alignment 4 lays out as ALIGN_NORMAL, the unset position becomes 0 with anchor 0, and
		// the unset line becomes 1.0.
		Cue left = cue(4, unset, unset, 0, 0.8f);
		assertEquals(Layout.Alignment.ALIGN_NORMAL, left.textAlignment);
		assertEquals("0.0 0 0.8 1.0", left.position + " " + left.positionAnchor + " " + left.size + " " + left.line);
		Cue right = cue(5, unset, 1.5f, 0, 1f);
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, right.textAlignment);
		assertEquals("1.0 2 1.0 1.0", right.position + " " + right.positionAnchor + " " + right.size + " " + right.line);
		Cue center = cue(2, 0.8f, 0.25f, 0, 1f);
		assertEquals(Layout.Alignment.ALIGN_CENTER, center.textAlignment);
		assertEquals(1, center.positionAnchor);
		assertEquals(0.4f, center.size, 1e-6f);
		assertEquals(0.25f, center.line, 0f);
		// At position 0.3 the expected size is 0.7, which is 1 − 0.3. With line type 1, line −3 is
		// kept as given.
		Cue start = cue(1, 0.3f, -3f, 1, 1f);
		assertEquals(0, start.positionAnchor);
		assertEquals(0.7f, start.size, 1e-6f);
		assertEquals(-3f, start.line, 0f);

		// A position anchor the builder does not accept makes build() return null.
		CueBuilder unknown = new CueBuilder();
		unknown.positionAnchor = 7;
		assertNull(unknown.build());
	}

	@Test
	public void extractorChunkLoadsResumesAndCancels() throws IOException {
		// The byte values 0 to 99 make it possible to check that the two loads together produced
		// every byte in order with none repeated.
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		List<Long> opened = new ArrayList<>();
		ByteSource source = new ByteSource() {
			int at;

			public long open(LoadSpec spec) {
				opened.add(spec.position);
				at = (int) spec.position;
				// open starts reading at the spec position and reports the remaining length; read
				// returns −1 once nothing is left.
				return data.length - at;
			}

			public int read(byte[] buffer, int offset, int length) {
				int n = Math.min(length, data.length - at);
				System.arraycopy(data, at, buffer, offset, n);
				at += n;
				return n == 0 ? -1 : n;
			}

			public void close() {
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExtractorChunk[] chunk = new ExtractorChunk[1];
		int[] passes = new int[2];
		// Each read moves up to 10 bytes into out and cancels the chunk when out reaches exactly
		// 30. Because out keeps growing, the second load never hits 30 again. The extractor
		// returns −1 at end of input; init and finish are counted in passes.
		ExtractorHolder holder = new ExtractorHolder(new ExtractorHolder.Extractor() {
			public void init(OutputTarget output, long startTimeUs, long endTimeUs) {
				passes[0]++;
			}

			public int read(ChunkInput input, long[] seekPosition) throws IOException {
				byte[] buffer = new byte[10];
				int n = input.read(buffer, 0, 10);
				out.write(buffer, 0, Math.max(n, 0));
				if (out.size() == 30) {
					chunk[0].cancelLoad();
				}
				return n < 0 ? -1 : 0;
			}

			public void finish() {
				passes[1]++;
			}
		});
		chunk[0] = new ExtractorChunk(source, new LoadSpec(0, -1), new TrackFormat(null), 0, null, holder);
		// The first load stops after the third read, at 30 bytes, because of the cancel.
		chunk[0].load();
		assertEquals(30, chunk[0].bytesLoaded);
		// Clearing the flag lets load run again. It reopens the source at 30, as opened shows, and
		// reads on to 100.
		chunk[0].loadCanceled = false;
		chunk[0].load();
		assertEquals(100, chunk[0].bytesLoaded);
		assertArrayEquals(data, out.toByteArray());
		assertEquals(Arrays.asList(0L, 30L), opened);
		// init ran once, while finish ran twice, once per load.
		assertArrayEquals(new int[] {1, 2}, passes);
	}

	@Test
	public void drmContentGetsErrorSessionClearContentNone() {
		DrmSessionManager drm = new DrmSessionManager();
		Format protectedFormat = new Format(new byte[] {1});
		// A format built with a byte array gets an ErrorDrmSession with code 6001 and an
		// UnsupportedMediaDrm error; a format built with null gets no session and support level 0.
		ErrorDrmSession session = (ErrorDrmSession) drm.acquireSession(null, protectedFormat).value;
		assertEquals(6001, session.code);
		assertTrue(session.error instanceof UnsupportedMediaDrm);
		assertEquals(1, drm.supportsContent(protectedFormat));
		assertNull(drm.acquireSession(null, new Format(null)));
		assertEquals(0, drm.supportsContent(new Format(null)));
	}

	@Test
	public void valueClassesCompareByContent() {
		List<Object> formats = new ArrayList<>(Arrays.asList("a", "b"));
		HlsTrackMetadataEntry entry = new HlsTrackMetadataEntry("g", "n", formats);
		// Adding "c" after construction does not change equality or the hash; the entry still
		// equals one built with only "a" and "b".
		formats.add("c");
		HlsTrackMetadataEntry same = new HlsTrackMetadataEntry("g", "n", Arrays.asList("a", "b"));
		assertEquals(same, entry);
		assertEquals(same.hashCode(), entry.hashCode());
		assertNotEquals(entry, new HlsTrackMetadataEntry("g", "m", formats));
		assertEquals("HlsTrackMetadataEntry [g, n]", entry.toString());
		// With a null first argument, toString drops the bracketed part.
		assertEquals("HlsTrackMetadataEntry", new HlsTrackMetadataEntry(null, "n", formats).toString());

		assertEquals(new PlayingStateEvent(true), new PlayingStateEvent(true));
		assertEquals(new PlayingStateEvent(false).hashCode(), new PlayingStateEvent(false).hashCode());
		assertNotEquals(new PlayingStateEvent(true), new PlayingStateEvent(false));
		assertNotEquals(new PlayingStateEvent(true).hashCode(), new PlayingStateEvent(false).hashCode());
		assertEquals("IsPlayingStateEvent(isPlaying=true)", new PlayingStateEvent(true).toString());
	}

	static final class Text implements Delegate {
		final StringBuilder text;

		Text(CharSequence text) {
			this.text = new StringBuilder(text);
		}

		/**
		 * copy wraps the text in a new StringBuilder, so a copy never shares its buffer with the
		 * original, which the clone test relies on.
		 */
		public Delegate copy() {
			return new Text(text);
		}
	}

	@Test
	public void iterableRunsOnceAndHolderClonesItsDelegate() {
		IteratorIterable once = new IteratorIterable(Arrays.asList(1, 2).iterator());
		int seen = 0;
		for (Object ignored : once) {
			seen++;
		}
		// The iterable wraps a single iterator, so asking for a second one after a full pass gives
		// an iterator that is already exhausted.
		Iterator again = once.iterator();
		assertEquals(2, seen);
		assertFalse(again.hasNext());

		CloneableHolder holder = new CloneableHolder(new Text("x"));
		// The clone carries a copied delegate: appending "y" to it leaves the original at "x".
		CloneableHolder copy = (CloneableHolder) holder.clone();
		((Text) copy.getDelegate()).text.append("y");
		assertEquals("x", ((Text) holder.getDelegate()).text.toString());
		assertEquals("xy", ((Text) copy.getDelegate()).text.toString());
	}

	@Test
	public void decodedHeaderSizeGoesToTheTile() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3×2 PNG is encoded and decoded here so that the listener receives its header size and
		// forwards it to target 42, where FlutterJNI.sizeOf reads it back.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(png.toByteArray())),
				new BitmapHeaderListener(new BitmapHolder(new ImageHeaderTarget(42))));
		assertEquals(new Size(3, 2), FlutterJNI.sizeOf(42));
	}
}
