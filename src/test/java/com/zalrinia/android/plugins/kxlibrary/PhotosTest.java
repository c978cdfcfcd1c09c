/*
 * Runs the photo and album flows end to end. promptToTakePhoto or promptForPictureFromAlbum makes
 * the game start KxLibraryProxyActivity. startProxy builds that activity, and the test then plays
 * the camera or chooser by feeding a result back to it. Each success must send one message naming
 * the main crop and leave four square JPEG crops. Cancels and failures must send one cancelled
 * message. Gallery serves content Uris whose picture comes from an HTTP URL or from a local file.
 */
package com.zalrinia.android.plugins.kxlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PhotosTest extends GameFixture {

	@Test
	public void takenPhotoIsCroppedForTheGame() throws Exception {
		KxLibrary.instance().promptToTakePhoto(600, "cat");
		KxLibraryProxyActivity proxy = startProxy();
		Intent camera = shadowOf(proxy).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is told to write into a FileProvider content Uri under photos/ named after
		// the requested file name.
		assertEquals("content://com.zalrinia.android.solitaireepic.provider/photos/cat.jpg", output.toString());
		try (OutputStream stream = proxy.getContentResolver().openOutputStream(output)) {
			// Writing a 1600x1200 JPEG into that Uri plays the camera; RESULT_OK then comes with
			// no data, as cameras give.
			stream.write(Files.readAllBytes(picture("taken.jpg", 1600, 1200).toPath()));
		}
		shadowOf(proxy).receiveResult(camera, Activity.RESULT_OK, null);

		assertEquals(Collections.singletonList(message("photoChooserSucceeded", crop("cat"))), sent());
		assertCrops("cat");
		// The proxy finishes itself once it has reported.
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void pickedPictureIsCroppedForTheGame() throws Exception {
		// A portrait 1200x1600 picture, so cropping has to handle the taller side too.
		File picked = picture("picked.jpg", 1200, 1600);
		KxLibrary.instance().promptForPictureFromAlbum(600, "bird");
		KxLibraryProxyActivity proxy = startProxy();
		Intent chooser = shadowOf(proxy).getNextStartedActivity();
		// The proxy starts a chooser that wraps the GET_CONTENT request.
		Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		assertEquals("image/*", getContent.getType());
		shadowOf(proxy).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		assertEquals(Collections.singletonList(message("albumChooserSucceeded", crop("bird"))), sent());
		assertCrops("bird");
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void cancelsAndFailuresSendOneCancelledMessage() throws Exception {
		KxLibrary.instance().promptToTakePhoto(600, "dog");
		KxLibraryProxyActivity camera = startProxy();
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(Collections.singletonList(message("photoChooserCancelled", "")), sent());

		// a file name that leaves the photos folder: the camera never starts
		KxLibrary.instance().promptToTakePhoto(600, "../dog");
		KxLibraryProxyActivity failed = startProxy();
		assertEquals(null, shadowOf(failed).getNextStartedActivity());
		assertTrue(failed.isFinishing());
		// sent() reads everything printed so far, so this is the cancel plus the failed start.
		assertEquals(2, sent().size());

		KxLibrary.instance().promptForPictureFromAlbum(600, "fish");
		KxLibraryProxyActivity album = startProxy();
		shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

		// A .jpg name with text inside: it cannot be decoded, which must end as a cancel too.
		File notAPicture = new File(_game.getCacheDir(), "notes.jpg");
		Files.write(notAPicture.toPath(), "not a picture".getBytes());
		KxLibrary.instance().promptForPictureFromAlbum(600, "fish");
		KxLibraryProxyActivity undecodable = startProxy();
		shadowOf(undecodable).receiveResult(shadowOf(undecodable).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(notAPicture)));

		assertEquals(Arrays.asList(message("photoChooserCancelled", ""), message("photoChooserCancelled", ""),
				message("albumChooserCancelled", ""), message("albumChooserCancelled", "")), sent());
	}

	@Test
	public void remoteAndContentPicturesAreFetchedThenCropped() throws Exception {
		byte[] jpeg = Files.readAllBytes(picture("remote.jpg", 1600, 1200).toPath());
		// Port 0 lets the system pick a free local port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote.jpg", exchange -> {
			exchange.sendResponseHeaders(200, jpeg.length);
			exchange.getResponseBody().write(jpeg);
			exchange.close();
		});
		server.start();
		try {
			// A DATA column holding an http URL makes the library fetch the picture over the
			// network.
			Gallery._data = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.jpg";
			pickFromGallery("remote");
		} finally {
			server.stop(0);
		}
		assertCrops("remote");

		// no path: the picture is streamed from the Uri
		Gallery._data = null;
		// With DATA null, the picture is read through Gallery.openFile.
		Gallery._picture = picture("content.jpg", 1600, 1200);
		pickFromGallery("content");
		assertCrops("content");
	}

	private void pickFromGallery(String name) throws Exception {
		// Registers Gallery under the authority "gallery", matching the Uri returned below.
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
		KxLibrary.instance().promptForPictureFromAlbum(600, name);
		KxLibraryProxyActivity proxy = startProxy();
		shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery/images/1")));
		String succeeded = message("albumChooserSucceeded", crop(name));
		// The success message may arrive only after the fetch, so sent() is polled up to 200 times
		// at 25 ms, 5 s in all, before the assertion.
		for (int i = 0; i < 200 && !sent().contains(succeeded); i++) {
			Thread.sleep(25);
		}
		assertTrue(sent().toString(), sent().contains(succeeded));
	}

	private KxLibraryProxyActivity startProxy() {
		idle();
		// The game's started intent carries the prompt's arguments into the proxy.
		Intent started = shadowOf(_game).getNextStartedActivity();
		return Robolectric.buildActivity(KxLibraryProxyActivity.class, started).setup().get();
	}

	private String crop(String name) {
		// For "cat" this is the external files dir plus /puzzles/custom/cat.bin.
		return _game.getExternalFilesDir("").getAbsolutePath() + "/puzzles/custom/" + name + ".bin";
	}

	private void assertCrops(String name) {
		String base = crop(name).replace(".bin", "");
		String[] suffixes = { ".bin", "-2x.bin", "-preview.bin", "-preview-2x.bin" };
		// With 600 requested, the crops are 600 and 1200 (2x), and the previews 256 and 512 (2x).
		// Each is square.
		int[] sizes = { 600, 1200, 256, 512 };
		for (int i = 0; i < sizes.length; i++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(base + suffixes[i], options);
			// The suffix labels which crop failed.
			assertEquals(suffixes[i], sizes[i] + "x" + sizes[i], options.outWidth + "x" + options.outHeight);
		}
	}

	/** A gallery whose one picture has _data as its path, and _picture as its content. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so that the test can set the values before Robolectric creates the provider
		 * instance.
		 */
		static String _data;
		static File _picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Each projected column gets "picture.jpg" except DATA, which gets _data.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? _data : "picture.jpg";
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves _picture read-only, whatever the Uri.
			return ParcelFileDescriptor.open(_picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported, so insert stores nothing and returns null.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
