/*
 * Robolectric tests of the plug-in's native share and its gallery save, run against the game
 * activity held in _game. Each share test calls shareWithNativeShareIntent. Then chooser() takes
 * the started ACTION_CHOOSER intent, checks its title and returns the wrapped ACTION_SEND intent
 * for the test to inspect. The gallery tests read the shadow content resolver's recorded inserts,
 * deletes and registered output streams to see the MediaStore row and the JPEG bytes written into
 * it.
 */
package com.zalrinia.android.plugins.kxlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class ShareAndGalleryTest extends GameFixture {

	@Test
	public void shareStartsAChooserWithTheCopiedImage() throws Exception {
		File source = picture("share.jpg", 64, 64);
		// The bytes are read before the call because the share moves the file away: afterwards the
		// source is gone and only photos/jigsaw.jpg holds the same bytes.
		byte[] bytes = Files.readAllBytes(source.toPath());
		KxLibrary.instance().shareWithNativeShareIntent("Solved it!", "My puzzle", "Share with", source.getAbsolutePath());

		Intent send = chooser("Share with");
		assertEquals("My puzzle", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Solved it!", send.getStringExtra(Intent.EXTRA_TEXT));
		// The stream Uri names the fixed copy under the provider's photos path, not the source
		// file name share.jpg.
		assertEquals("content://com.zalrinia.android.solitaireepic.provider/photos/jigsaw.jpg",
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("image/*", send.getType());
		// Without the read-grant flag, the receiving app could not open the content Uri.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(bytes, Files.readAllBytes(new File(_game.getFilesDir(), "photos/jigsaw.jpg").toPath()));
		assertFalse(source.exists());
	}

	@Test
	public void shareWithoutImageSharesTheTextAlone() {
		// A path with no file behind it makes the share fall back to text alone, with no stream
		// extra and no MIME type.
		KxLibrary.instance().shareWithNativeShareIntent("Solved it!", "My puzzle", "Share with", "/no/such/image.jpg");

		Intent send = chooser("Share with");
		assertEquals("Solved it!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
		assertNull(send.getType());
	}

	@Test
	public void saveImageToGalleryInsertsTheJpeg() throws Exception {
		File folder = new File(_game.getCacheDir(), "MyPuzzles");
		folder.mkdirs();
		File image = picture("MyPuzzles/saved.jpg", 80, 60);
		ShadowContentResolver resolver = shadowOf(_game.getContentResolver());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Registered before the save so that the bytes the plug-in writes to the first inserted
		// row land in this buffer.
		resolver.registerOutputStream(firstGalleryItem(), written);

		assertTrue(KxLibrary.instance().saveImageToGallery(image.getAbsolutePath(), "A finished puzzle"));

		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		// The relative path comes from the image's folder name in lower case: MyPuzzles becomes
		// Pictures/mypuzzles.
		assertEquals("Pictures/mypuzzles", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
		assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals("A finished puzzle", values.getAsString(MediaStore.Images.Media.DESCRIPTION));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding only the bounds reads just the header, which is enough to check the type and
		// size without building a bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size(), options);
		assertEquals("image/jpeg 80x60", options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
	}

	@Test
	public void saveImageToGalleryFailsWithoutLeavingARow() throws Exception {
		assertFalse(KxLibrary.instance().saveImageToGallery("/no/such/image.jpg", "missing"));
		ShadowContentResolver resolver = shadowOf(_game.getContentResolver());
		// A missing source must fail before any MediaStore row is inserted, which also keeps the
		// next row's id at 1 for the second save.
		assertTrue(resolver.getInsertStatements().isEmpty());

		// the row is made, then the JPEG cannot be written into it
		resolver.registerOutputStream(firstGalleryItem(), new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		});
		assertFalse(KxLibrary.instance().saveImageToGallery(picture("full.jpg", 80, 60).getAbsolutePath(), "full"));
		// The half-made row must be deleted rather than left empty in the gallery.
		assertEquals(firstGalleryItem(), resolver.getDeletedUris().get(0));
	}

	/** The Uri that Robolectric gives the first row inserted in a test. */
	private static Uri firstGalleryItem() {
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
	}

	/** The intent inside the chooser that the game started, after checking the chooser's title. */
	private Intent chooser(String title) {
		idle();
		Intent chooser = shadowOf(_game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and its title is separate
		// from the send intent's subject.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}
}
