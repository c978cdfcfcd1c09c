package com.zalrinia.android.plugins.kxlibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

	/**
	 * Inserts the bitmap into MediaStore's images as a JPEG in the gallery folder folderName and
	 * returns the new item's Uri as a String. Returns null when there is no bitmap or the insert or
	 * the write fails; a row whose JPEG could not be written is deleted again.
	 */
	public static String insertImageIntoGallery(ContentResolver contentResolver, Bitmap bitmap, String folderName, String description) {
		if(bitmap == null) {
			return null;
		}

		// The millisecond clock keeps names apart, e.g. folder "shots" at 123456 ms gives
		// "shots-123456.jpg".
		String displayName = folderName + "-" + System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// From API 29 the folder is given as a relative path; before that, DATA takes a full file
		// path, and its folder has to exist first.
		if(Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
		} else {
			File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
			// mkdirs does nothing when the folder already exists.
			folder.mkdirs();
			values.put(MediaStore.Images.Media.DATA, new File(folder, displayName).getAbsolutePath());
		}

		Uri uri = null;
		try {
			uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if(uri == null) {
				return null;
			}

			OutputStream output = contentResolver.openOutputStream(uri);
			try {
				if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
					throw new IOException("the JPEG could not be written");
				}
			} finally {
				output.close();
			}
			return uri.toString();
		} catch(Exception e) {
			Log.e(KxLibraryBase.TAG, "insertImageIntoGallery failed: " + e);
			// The row is inserted before the JPEG is written, so without this delete a failed
			// write would leave an empty gallery item.
			if(uri != null) {
				contentResolver.delete(uri, null, null);
			}
			return null;
		}
	}
}
