package com.zalrinia.android.plugins.kxlibrary;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class KxLibraryProxyActivity extends Activity
{

	public static final String PROXY_ALBUM = "album";
	public static final String PROXY_CAMERA = "camera";
	private final int RESULT_CAMERA = 111;
	private final int RESULT_ALBUM = 222;
	private static String _type;
	private String _currentPhotoPath;
	private static String TAG = "KxLibrary-Proxy";

	public KxLibraryProxyActivity()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// _type is static, so it is shared by every instance; getExtras() is null when the intent
		// has no extras, which throws here before any branch runs.
		_type = getIntent().getExtras().getString("type");
		Log.i(TAG, "proxy received action: " + _type);

		if (_type.equals(PROXY_ALBUM))
		{
			Intent photoPickerIntent = new Intent();
			photoPickerIntent.setType("image/*");
			photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), RESULT_ALBUM);
		}
		else if (_type.equals(PROXY_CAMERA))
		{
			// open camera
			try
			{
				// create output directory and file
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File photosDir = new File(this.getFilesDir(), "photos");
				File image = new File(photosDir, this.getIntent().getExtras().getString("filename") + ".jpg");
				// Canonical paths resolve "..", so a "filename" extra such as "../x" is rejected
				// here rather than writing outside photos; the trailing separator also stops a
				// sibling like "photos2" from passing the prefix test.
				if (!image.getCanonicalPath().startsWith(photosDir.getCanonicalPath() + File.separator))
					throw new IOException("output photo path is outside the photos directory");

				// delete the photo if it exists, otherwise make sure its directory exists
				if (image.exists())
				{
					Log.i(TAG, "output photo already exists. deleting it now");
					image.delete();
				}
				else
					image.getParentFile().mkdirs();

				// save this for later so we can pass it back up to our caller if we are successful
				_currentPhotoPath = image.getAbsolutePath();

				// The authority must match a FileProvider declared as the package name plus
				// ".provider", and that provider must expose the files-dir "photos" folder, or
				// this throws IllegalArgumentException and the camera never starts.
				Uri photoFileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", image);

				// grant the camera app write access to the output Uri, depending on the platform version
				if (Build.VERSION.SDK_INT >= 21)
				{
					Log.i(TAG, "post Lollipop. adding FLAG_GRANT_WRITE_URI_PERMISSION to the Intent");
					cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
				else if (Build.VERSION.SDK_INT >= 16)
				{
					Log.i(TAG, "post jelly bean. adding FLAG_GRANT_WRITE_URI_PERMISSION to the Intent and setting ClipData");
					// On these versions the write grant only travels with the intent if the Uri is
					// also carried as ClipData, so both the ClipData and the flag are needed.
					cameraIntent.setClipData(ClipData.newUri(getContentResolver(), "A photo", photoFileUri));
					cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
				else
				{
					Log.i(TAG, "falling back to super hack because Android is a cesspool. Querying Intent Activities and granting URI permissions to them so they can write the image to disk");
					// Below 16 intent flags do not reach the camera for EXTRA_OUTPUT, so every
					// activity that can handle the capture intent is granted write access to the
					// Uri directly.
					List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList)
					{
						String packageName = resolveInfo.activityInfo.packageName;
						grantUriPermission(packageName, photoFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
				}

				// set our Uri so the camera knows where to put the image
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
				this.startActivityForResult(cameraIntent, RESULT_CAMERA);
			}
			catch (Exception e)
			{
				// A failure here leaves no activity started, so no result will arrive: the photo is
				// reported cancelled now and this activity closes.
				_currentPhotoPath = null;
				Log.i(TAG, "error creating or taking photo: " + e.getMessage());
				KxLibrary.instance().cameraPhotoTaken(null);
				finish();
			}
		}
	}

	private File createImageFile() throws IOException
	{
		// Create an image file name
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// createTempFile adds random characters after the stamp, so names stay unique.
		String timeStamp = sdf.format(new Date()) + "_";
		// getAlbumDir can return null, in which case createTempFile uses the system temp
		// directory.
		File image = File.createTempFile(timeStamp /* prefix */, ".jpg" /* suffix */, getAlbumDir() /* directory */);

		// Save a file: path for use with ACTION_VIEW intents
		_currentPhotoPath = image.getAbsolutePath();

		Log.i(TAG, "using temp image path: " + _currentPhotoPath);

		return image;
	}

	private File getAlbumDir()
	{
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photos");

			// mkdirs returns false when the directory already exists, so only a missing directory
			// after that call counts as failure.
			if (!storageDir.mkdirs())
			{
				if (!storageDir.exists())
				{
					Log.d(TAG, "failed to create directory to save image");
					return null;
				}
			}
		}
		else
		{
			Log.v(TAG, "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	public String getPath(Uri uri)
	{
		if (uri == null)
			return null;

		try
		{
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

			if (cursor != null)
			{
				try
				{
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					// An empty result makes moveToFirst false and getString throws, which falls
					// through to the second attempt once the cursor is closed.
					return cursor.getString(column_index);
				}
				finally
				{
					cursor.close();
				}
			}

			// no cursor; fall back to the Uri's own path
			return uri.getPath();
		}
		catch (Exception e)
		{
			Log.e(TAG, "failed to retrieve image path from Media database: " + e.getMessage());
		}

		Log.i(TAG, "trying to get image path using MediaStore database instead...");

		return getPathAttemptTwo(uri);
	}

	private String getPathAttemptTwo(Uri uri)
	{
		if (uri == null)
			return null;

		final String[] imageColumns = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(uri, imageColumns, null, null, null);
		// A null cursor or empty result throws here; the caller's exception handling in
		// onActivityResult reports a null photo.
		cursor.moveToFirst();

		String path;
		try
		{
			path = cursor.getString(0);
		}
		finally
		{
			cursor.close();
		}

		Log.i(TAG, "image path found using alternate query: " + path);

		return path;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try
		{
			System.gc();

	        if (requestCode == RESULT_ALBUM)
	        {
				Log.i(TAG, "processing ALBUM result");
				handleAlbum(resultCode, data);
	        }
	        else if (requestCode == RESULT_CAMERA)
	        {
				Log.i(TAG, "processing CAMERA result");
				handleCamera(resultCode, data);
	        }
		}
		catch (Exception e)
		{
			Log.e(TAG, "fatal error retrieving image: " + e.getMessage());

			// Any unexpected failure still reports null to the matching callback so the caller is
			// never left waiting.
			if (requestCode == RESULT_ALBUM)
				KxLibrary.instance().photoAlbumItemChosen(null);
			else if (requestCode == RESULT_CAMERA)
				KxLibrary.instance().cameraPhotoTaken(null);
		}

		// Always finishing keeps this proxy from lingering after one result, success or not.
		finish();
    }

	private void handleCamera(int resultCode, Intent data)
	{
		Log.i(TAG, "camera completed. going to try to find the image after checking result");

		if (resultCode == Activity.RESULT_OK)
		{
			if (_currentPhotoPath != null)
			{
				Log.i(TAG, "found image. going to insert into the MediaStore");

				try
				{
					// Adds a copy to the shared gallery; a missing file means the camera did not
					// write it, but the path is still reported below.
					String path = MediaStore.Images.Media.insertImage(getContentResolver(), _currentPhotoPath, null, null);
					Log.i(TAG, "MediaStore insertImage result: " + path);
				}
				catch (FileNotFoundException e)
				{
					Log.i(TAG, "camera failed to write image to disk location: " + _currentPhotoPath);
				}
			}

			KxLibrary.instance().cameraPhotoTaken(_currentPhotoPath);
		}
		else
		{
			KxLibrary.instance().cameraPhotoTaken(null);
		}

		// Cleared so a later result cannot report a stale photo.
		_currentPhotoPath = null;
	}

	private void handleAlbum(int resultCode, Intent data)
	{
		// ensure we got a picture
		if (resultCode == Activity.RESULT_OK)
		{
			// get the path to the selected image if possible
			Uri selectedImageUri = data.getData();
			// data or its Uri can be null, which throws here and is reported as a null choice by
			// onActivityResult.
			Log.d(TAG, "selectedImageUri = " + selectedImageUri.toString());

			String selectedImagePath = getPath(selectedImageUri);
			Log.i(TAG, "selectedImagePath: " + selectedImagePath);

            boolean isUrl = (selectedImagePath != null && selectedImagePath .startsWith("http"));

            /*
             * Note: We don't go by simply checking against null here but instead also check
             * if the result of our getPath call starts with http. Some galleries hand back a
             * remote url as the path; opening that as a local stream fails, so we fetch the
             * url instead.
             */
			if (selectedImagePath != null)
			{
				if (isUrl)
				{
					Log.i(TAG, "selectedImagePath appears to be a url ("+selectedImagePath+"). This is probably a Samsung bug so we will work around it by just fetching the url.");

					try
					{
						// The remote image is fetched into a fresh temp file; the path is not
						// treated as local.
						KxLibrary.instance().photoAlbumChoseRemoteImage(selectedImagePath, createImageFile());
					}
					catch (IOException e)
					{
						Log.i(TAG, "failed to create a temp image file. bailing out.");
						KxLibrary.instance().photoAlbumItemChosen(null);
					}
				}
				else
				{
					Log.i(TAG, "selectedImagePath != null. that means this is a local image");
					KxLibrary.instance().photoAlbumItemChosen(selectedImagePath);
				}
			}
			else
			{
				Log.i(TAG, "picasa image");

				// With no local path the content is streamed from the Uri into a temp file
				// instead.
				if (!loadPicasaImageFromGallery(selectedImageUri))
					KxLibrary.instance().photoAlbumItemChosen(null);
			}
		}
		else
		{
			KxLibrary.instance().photoAlbumItemChosen(null);
		}
	}

	private boolean loadPicasaImageFromGallery(final Uri uri)
	{
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

		boolean retval = false;

		if (cursor != null)
		{
			Log.i(TAG, "live Cursor found for Picassa image");
		    cursor.moveToFirst();
	
		    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
		    if (columnIndex != -1)
		    {
		        Log.i(TAG, "found our columnIndex: " + columnIndex);
	
		        try
		        {
					KxLibrary.instance().photoAlbumChosePicassaImage(uri, createImageFile());
					retval = true;
				}
				catch (IOException e)
				{
					Log.i(TAG, "exception fetching image file to save Picassa image to: " + e);
				}
		    }
		}

		// cursor is null when the query returns none, so this line throws in that case.
		cursor.close();

		return retval;

	}

}
