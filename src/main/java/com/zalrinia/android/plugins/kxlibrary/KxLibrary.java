/*
 * Bridges a Unity game to Android services and reports results back through UnitySendMessage.
 * Camera and album prompts store _desiredSize and _desiredFileName and start
 * KxLibraryProxyActivity. Later callbacks read those fields, so a prompt must come before its
 * matching callback. Each chosen image is decoded once and cut into four square JPEG crops under
 * the app's external files dir; remote and content-URI images are first copied on a worker thread
 * and then passed back to photoAlbumItemChosen on the UI thread. The class also shares images
 * through a chooser, schedules and cancels AlarmManager notifications whose request codes are kept
 * in SharedPreferences, and saves images to the gallery.
 */
package com.zalrinia.android.plugins.kxlibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KxLibrary extends KxLibraryBase {
    /**
     * Edge length passed to calculateInSampleSize in photoAlbumChosePicassaImage; it stays 600
     * until a prompt sets it, and the crop path uses its own fixed 1200 instead.
     */
    private int _desiredSize = 600;
	/**
	 * Base name for every crop file, which gets suffixes plus ".bin"; the camera prompt also
	 * passes it to the proxy as the "filename" extra.
	 */
	private String _desiredFileName = "image.jpg";
	
	/**
	 * Both settings are written to the shared fields before the intent is posted, so
	 * cameraPhotoTaken later builds its paths from this call's file name.
	 */
	public void promptToTakePhoto(int desiredSize, String desiredFileName) {
		System.gc();
		
		_desiredSize = desiredSize;
		_desiredFileName = desiredFileName;

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), KxLibraryProxyActivity.class);
				// The "type" extra picks the proxy's camera mode; only this intent carries
				// "filename".
				intent.putExtra("type", KxLibraryProxyActivity.PROXY_CAMERA);
				intent.putExtra("filename", _desiredFileName);
				getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * Same flow as promptToTakePhoto but in album mode; the file name is kept only in
	 * _desiredFileName, which photoAlbumItemChosen reads later.
	 */
	public void promptForPictureFromAlbum(int desiredSize, String desiredFileName) {
	    System.gc();
		
	    _desiredSize = desiredSize;
        _desiredFileName = desiredFileName;

        runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), KxLibraryProxyActivity.class);
				intent.putExtra("type", KxLibraryProxyActivity.PROXY_ALBUM);
				getActivity().startActivity(intent);
			}
		});
	}
	
	
	public String getImageSizeAtPath(String path) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // With inJustDecodeBounds only the header is read and no pixel memory is allocated; if
	    // decoding fails, outWidth and outHeight are -1, so the result is "-1,-1".
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    return options.outWidth + "," + options.outHeight;
	}

	public void photoAlbumItemChosen(String path)
	{
	    // Null is the cancel signal, used both by callers and by the worker-thread error paths
	    // below.
	    if(path == null) {
			UnitySendMessage("albumChooserCancelled", "");
	        return;
	    }

		Log.i(TAG, "photoAlbumItemChosen with path: " + path);
        // The reported path is the unsuffixed 600 crop that cropImage(false, false) writes, e.g.
        // name "abc" gives ".../puzzles/custom/abc.bin".
        String resizedImageFilePath = getActivity().getExternalFilesDir("").getAbsolutePath() + "/puzzles/custom/" + _desiredFileName + ".bin";

	    try {
	        resizeImageAtPath(path, resizedImageFilePath );
			UnitySendMessage("albumChooserSucceeded", resizedImageFilePath);
	    } catch(FileNotFoundException e) {
			Log.i(TAG, "file could not be found: " + path);
			UnitySendMessage("albumChooserCancelled", "");
	    } catch(Exception e) {
	    	Log.i(TAG, "photoAlbumItemChosen.Exception: " + e.toString());
			UnitySendMessage("albumChooserCancelled", "");
	    }
	}
	
	public void photoAlbumChosePicassaImage( final Uri photoUri, final File targetFile ) {
		// Runs on a new thread because opening the content URI, decoding and writing can block. It
		// decodes bounds, picks a sample size from _desiredSize, decodes, writes a JPEG at quality
		// 95 to targetFile, and then hands the path back for cropping.
		new Thread( new Runnable() {
			public void run() {
				try {
					File picassaDir;

					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						picassaDir = new File(Environment.getExternalStorageDirectory(), ".OCFL311");
					} else {
						picassaDir = getActivity().getCacheDir();
					}

					if (!picassaDir.exists()) {
						picassaDir.mkdirs();
					}

					final FileOutputStream fos = new FileOutputStream(targetFile);
					// Read once into a local so this thread uses a single value even if a new
					// prompt changes the field meanwhile.
					int desiredSize = _desiredSize;
					final AssetFileDescriptor photoAsset = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(photoAsset.getFileDescriptor(), null, options);
					// Example: a 4000x3000 photo with desiredSize 600 gives halves 2000 and 1500;
					// sample 1 passes, 2 passes (1000, 750), 4 fails (500), so the result is 4 and
					// the decode is about 1000x750.
					options.inSampleSize = calculateInSampleSize(options, desiredSize, desiredSize);
					options.inJustDecodeBounds = false;
					Bitmap scaledBitmap = BitmapFactory.decodeFileDescriptor(photoAsset.getFileDescriptor(), null, options);
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
					fos.close();
					photoAsset.close();
					Log.i(TAG, "fetched Picassa bitmap and saved to disk: '" + targetFile.getAbsolutePath() + "', " + options.inSampleSize);

					if(scaledBitmap != null) {
						scaledBitmap.recycle();
					}

					System.gc();

					// send the path to the main thread so we can resize it
					runSafelyOnUiThread(new Runnable() {
						public void run() {
							photoAlbumItemChosen(targetFile.getAbsolutePath());
						}
					});
				} catch (Exception e) {

					Log.i(TAG, "error fetching picassa bitmap: " + e);
					// The null branch sends albumChooserCancelled; this call runs on the worker
					// thread.
					photoAlbumItemChosen(null);
				}

			}
		}).start();
	}

	public void photoAlbumChoseRemoteImage( final String urlString, final File targetFile ) {
		// Copies the URL's bytes to targetFile unchanged on a new thread; all decoding and
		// resizing happens afterwards in photoAlbumItemChosen.
		new Thread( new Runnable() {
			public void run() {
				try {
					File picassaDir;
					
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						picassaDir = new File(Environment.getExternalStorageDirectory(), ".OCFL311");
					} else {
						picassaDir = getActivity().getCacheDir();
					}

					if (!picassaDir.exists()) {
						picassaDir.mkdirs();
					}

					URL url = new URL(urlString);
					InputStream input = url.openStream();
					OutputStream output = null;
					try {
						output = new FileOutputStream( targetFile );
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						// read returns -1 at end of stream, and zero-length reads write nothing.
						while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
							output.write(buffer, 0, bytesRead);
						}
						
						// send the path to the main thread so we can resize it
						runSafelyOnUiThread(new Runnable() {
							public void run() {
								photoAlbumItemChosen(targetFile.getAbsolutePath());
							}
						});
					} finally {
						// output is closed only if it was opened, while input is always closed
						// because it opens before the inner try.
						if (output != null) {
							output.close();
						}
						input.close();
					}
				} catch(Exception e) {
					
					Log.i(TAG, "error remote picassa bitmap: " + e);
					photoAlbumItemChosen(null);
				}
			}
		}).start();
	}
	
	
	
	/**
	 * Camera counterpart of photoAlbumItemChosen, but only FileNotFoundException is turned into
	 * photoChooserCancelled.
	 */
	public void cameraPhotoTaken(String path)
	{
		if(path == null) {
			UnitySendMessage("photoChooserCancelled", "");
			return;
		}

        String resizedImageFilePath = getActivity().getExternalFilesDir("").getAbsolutePath() + "/puzzles/custom/" + _desiredFileName + ".bin";
		
		try {
            resizeImageAtPath( path, resizedImageFilePath );
			UnitySendMessage("photoChooserSucceeded", resizedImageFilePath);
		} catch( FileNotFoundException e) {
			Log.i( TAG, "file could not be found to resize it: " + path);
			UnitySendMessage("photoChooserCancelled", "");
		}
	}
	
	/**
	 * Decodes the source once at a power-of-two sample size sized for 1200, then cuts all four
	 * crops from that single bitmap; the output paths come from _desiredFileName inside cropImage.
	 */
	private void resizeImageAtPath(String path, String resizeImagePath) throws FileNotFoundException
	{
		System.gc();

		// create a large 1200 image so we can crop of smaller files
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Example: a 5000x4000 image gives halves 2500 and 2000; sample 2 passes (1250 > 1200 and
		// 1000 > 1200 fails next), so it decodes at 2500x2000, while a 3000x2000 image stays at
		// sample 1.
		options.inSampleSize = calculateInSampleSize(options, 1200, 1200);
		options.inJustDecodeBounds = false;

		Bitmap scaledBitmap = BitmapFactory.decodeFile(path, options);
		Log.i(TAG, "resizing image at path: " + path);
		
		// crop 4 images now: low res, high res, low res preview, and high res preview
		cropImage( scaledBitmap, false, false );
		// Crops are made in order 600, 1200, 256 and 512, written as name, name-2x, name-preview
		// and name-preview-2x.
		cropImage( scaledBitmap, true, false );
		cropImage( scaledBitmap, false, true );
		cropImage( scaledBitmap, true, true );

		// Recycled only after all four crops, since each crop reads from this bitmap.
		if(scaledBitmap != null) {
			scaledBitmap.recycle();
		}

		System.gc();
	}
	
	/**
	 * Output sizes are: neither flag 600, hres 1200, preview 256, and preview with hres 512. The
	 * second if is not an else-if, so preview overrides the 1200 chosen for hres.
	 */
	private void cropImage( Bitmap largeBitmapToResize, Boolean hres, Boolean preview ) throws FileNotFoundException
	{
		int targetResolution = 600;
		if(hres) {
			targetResolution = 1200;
		} if( preview ) {
			targetResolution = 256;
			
			if(hres) {
				targetResolution = 512;
			}
		}
		
		final String baseDir = getActivity().getExternalFilesDir("").getAbsolutePath();
        // Suffixes come in the order preview then -2x, e.g. "abc-preview-2x.bin".
        final String croppedImagePath =
                baseDir + "/puzzles/custom/" +
                        _desiredFileName +
                        ( preview ? "-preview" : "" ) +
                        ( hres ? "-2x" : "" ) +
                        ".bin";
		
		// The scale uses the shorter side, which is also the side of the square crop, so the crop
		// comes out at targetResolution. Example: 2500x2000 with target 600 gives scale 0.3; a
		// 2000x2000 square starts at x=250 and becomes 600x600. A square source is not landscape
		// and is cropped from offset 0.
		Boolean landscapeMode = largeBitmapToResize.getWidth() > largeBitmapToResize.getHeight();
		float scale = landscapeMode
			? (float) targetResolution / largeBitmapToResize.getHeight()
			: (float) targetResolution / largeBitmapToResize.getWidth();
		
		Matrix matrix = new Matrix();
		matrix.postScale( scale, scale );
		
		// square crop centered on the longer side
		Bitmap croppedBitmap = landscapeMode
				? Bitmap.createBitmap( largeBitmapToResize, ( largeBitmapToResize.getWidth() - largeBitmapToResize.getHeight() ) / 2	, 0, largeBitmapToResize.getHeight(), largeBitmapToResize.getHeight(), matrix, true )
				: Bitmap.createBitmap( largeBitmapToResize, 0, ( largeBitmapToResize.getHeight() - largeBitmapToResize.getWidth() ) / 2	, largeBitmapToResize.getWidth(), largeBitmapToResize.getWidth(), matrix, true );
		
		if(croppedBitmap != null) {

			File targetFile = new File(croppedImagePath);
			// Creates puzzles/custom on first use; a directory that already exists is fine.
			targetFile.getParentFile().mkdirs();

			Log.i(TAG, "cropping image to path: " + croppedImagePath);
			// A FileNotFoundException from this open reaches the callers, which turn it into a
			// cancel message.
			FileOutputStream fos = new FileOutputStream( targetFile );
			croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos );
			try {
				fos.close();
			} catch (IOException e) {
				Log.i(TAG, "could not close cropped image: " + croppedImagePath);
			}
		}

		System.gc();
	}
	
	
	/**
	 * Returns the largest power of two for which both halved dimensions, divided by it, still
	 * exceed the desired sizes. It returns 1 when both sides already fit, or when the bounds are
	 * unknown (-1).
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int desiredWidth, int desiredHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // The block is entered if either side is too large, but the loop needs both halves to be
	    // larger; for example 1300x800 against 1200 stays at 1.
	    if (height > desiredHeight || width > desiredWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > desiredHeight
	                && (halfWidth / inSampleSize) > desiredWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	
	public void setKeepScreenOn() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nothing here clears this flag; it lasts for the life of this activity's window.
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	/**
	 * Copies the image to files/photos/jigsaw.jpg inside the app, deletes the source, and shares a
	 * FileProvider content URI with authority packageName + ".provider" so the receiving app can
	 * read it under a granted permission.
	 */
	public void shareWithNativeShareIntent(final String fullMessage, final String caption, final String title, final String pathToImage) {

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				String imagename = "jigsaw.jpg";
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
				shareIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);

				File file = new File(new File(getActivity().getFilesDir(), "photos"), imagename);

				// Each share reuses the fixed name, so the previous copy is removed; on first use
				// the photos directory is created instead.
				if (file.exists()) {
					Log.i(TAG, "output photo already exists. deleting it now");
					file.delete();
				} else {
					file.getParentFile().mkdirs();
				}

				String internalPathToImage = file.getAbsolutePath();

				// CopyFile logs its errors instead of throwing, so imageFile.exists() below
				// decides whether the image is attached or only text is sent.
				CopyFile(pathToImage, internalPathToImage);
				try {
					new File(pathToImage).delete();
				}
				catch (Exception exception){}

				File imageFile = new File(internalPathToImage);
				Uri imageUri = FileProvider.getUriForFile(
						getActivity(),
						getActivity().getPackageName() + ".provider", imageFile);

				if (imageFile.exists()) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
					shareIntent.setType("image/*");
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				Log.i(TAG, "Starting Activity with Intent chooser");
				getActivity().startActivity(Intent.createChooser(shareIntent, title));
			}
		});
	}
	
	/**
	 * Streams the file in 1 KB chunks and logs errors instead of throwing; finally closes both
	 * streams again, and a second close of a file stream has no effect.
	 */
	static void CopyFile(String inputPath, String outputPath) {
		
        InputStream in = null;
        OutputStream out = null;
        try {   
            in = new FileInputStream(inputPath);        
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {}
        }
    }	
	
	/**
	 * Cancels both the pending alarm and any shown notification whose id equals requestCode. Each
	 * step has its own try, so a failure in one does not skip the other.
	 */
	public void cancelNotification(final int requestCode) {
		try {
			Intent alarmIntent = new Intent(getActivity(), AlarmManagerReceiver.class);
			// PendingIntent matching ignores extras, so an intent with the same receiver and
			// requestCode finds the one scheduleNotification registered, and cancel can remove its
			// alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		} catch( Exception e ) {
			Log.e(TAG, "Error cancelling notification: " + e.getMessage());
		}

		try {
			NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(requestCode);
		} catch( Exception e ) {
			Log.e(TAG, "Error cancelling notification part deux: " + e.getMessage());
		}
	}
	
	public void cancelAllNotifications() {
		try {
			NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		} catch( Exception e ) {
			Log.e(TAG, "Error cancelling all notifications: " + e.getMessage());
		}

		try {
			// An alarm is found only by a broadcast PendingIntent with its own requestCode, so each
			// requestCode that scheduleNotification recorded is cancelled.
			SharedPreferences preferences = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
			for (String requestCode : preferences.getStringSet("requestCodes", new HashSet<String>())) {
				cancelNotification(Integer.parseInt(requestCode));
			}
			// The stored set is cleared after cancelling so the codes don't pile up across calls.
			preferences.edit().remove("requestCodes").apply();
		} catch( Exception e ) {
			Log.e(TAG, "Error cancelling all notifications: " + e.getMessage());
		}
	}
	
	public boolean receivedNotification(String extraData) {
		// Returns false when nothing was sent to Unity because the activity is not alive.
		if( isActivityAlive() ) {
			Log.i(TAG, "app IS in the foreground. sending notification to Unity");
			UnitySendMessage("notificationReceived", extraData);
			return true;
		} else {
			return false;
		}
	}


	
	/**
	 * Every key is read with a throwing getter, so a missing or mistyped key makes the method
	 * return -1 and schedule nothing; otherwise it returns requestCode. Scheduling the same
	 * requestCode again replaces the earlier alarm, because the PendingIntent matches and
	 * AlarmManager.set replaces an alarm with an equal intent.
	 */
	public int scheduleNotification(String receivedNotificationDetailsJson) {
		try {
		    JSONObject receivedNotificationDetails = new JSONObject(receivedNotificationDetailsJson);
			long delay = receivedNotificationDetails.getLong("secondsFromNow");
			final int requestCode = receivedNotificationDetails.getInt("requestCode");
			String title = receivedNotificationDetails.getString("title");
			String subtitle = receivedNotificationDetails.getString("subtitle");
			String tickerText = receivedNotificationDetails.getString("tickerText");
			String extraData = receivedNotificationDetails.getString("extraData");
			Boolean isGroupSummary = receivedNotificationDetails.getBoolean("isGroupSummary");
			String groupKey = receivedNotificationDetails.getString("groupKey");
			String smallIcon = receivedNotificationDetails.getString("smallIcon");
			String largeIcon = receivedNotificationDetails.getString("largeIcon");
			int color = receivedNotificationDetails.getInt("color");
			int cancelsNotificationId = receivedNotificationDetails.getInt("cancelsNotificationId");
			// required key; its value is not used
			receivedNotificationDetails.getBoolean("useExactTiming");
			String soundUri = receivedNotificationDetails.getString("soundUri");
			
			// schedule the AlarmManager to get this notification back when the time has come
	    	Activity activity = getActivity();
	    	Intent alarmIntent = new Intent(activity, AlarmManagerReceiver.class);
			alarmIntent.putExtra( "title", title );
			alarmIntent.putExtra( "subtitle", subtitle );
			alarmIntent.putExtra( "tickerText", tickerText ); 
			alarmIntent.putExtra( "extraData", extraData ); 
			alarmIntent.putExtra( "isGroupSummary", isGroupSummary ); 
			alarmIntent.putExtra( "requestCode", requestCode ); 
			alarmIntent.putExtra( "soundUri", soundUri );
			
			// Optional extras are added only when they carry a value; an empty string, color 0 or
			// a cancel id of 0 or less leaves the extra absent.
			if(smallIcon != null && smallIcon.length() > 0) {
				Log.i(TAG, "using smallIcon value: " + smallIcon);
				alarmIntent.putExtra( "smallIcon", smallIcon );
			}
			
			if(largeIcon != null && largeIcon.length() > 0) {
				Log.i(TAG, "using largeIcon value: " + largeIcon);
				alarmIntent.putExtra( "largeIcon", largeIcon );
			}
			
			if(color != 0) {
				alarmIntent.putExtra( "color", color );
			}
			
			if(cancelsNotificationId > 0) {
				alarmIntent.putExtra( "cancelsNotificationId", cancelsNotificationId );
			}

			if(groupKey != null && groupKey.length() > 0) {
				alarmIntent.putExtra( "groupKey", groupKey );
			}
			
			alarmIntent.putExtra("contextClassName", getActivity().getClass().getName());
			
			Log.i(TAG, "requested vibrate: " + receivedNotificationDetails.getBoolean("vibrate"));
			// vibrate and sound are passed as int 1 only when true, and are left out otherwise.
			if(receivedNotificationDetails.getBoolean("vibrate"))
				alarmIntent.putExtra( "vibrate", 1 );

			Log.i(TAG, "requested sound: " + receivedNotificationDetails.getBoolean("sound"));
			if(receivedNotificationDetails.getBoolean("sound"))
				alarmIntent.putExtra( "sound", 1 );

			PendingIntent contentIntent = PendingIntent.getBroadcast( activity, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT );

			AlarmManager am = (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE );
			// The delay is converted from seconds to milliseconds on the wall clock, e.g.
			// secondsFromNow 3600 gives now + 3,600,000 ms; RTC does not wake a sleeping device.
			am.set(AlarmManager.RTC, System.currentTimeMillis() + delay * 1000L, contentIntent);

			// recorded for cancelAllNotifications
			SharedPreferences preferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			// The stored set is copied before it is changed, because Android forbids changing the
			// set returned by getStringSet; adding a code that is already there changes nothing.
			Set<String> requestCodes = new HashSet<String>(preferences.getStringSet("requestCodes", new HashSet<String>()));
			requestCodes.add(String.valueOf(requestCode));
			preferences.edit().putStringSet("requestCodes", requestCodes).apply();
			
			Log.i(TAG, "scheduleNotification: " + requestCode);
			return requestCode;
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public boolean saveImageToGallery(String fullPath, String description) {
		try {
			File file = new File(fullPath);
			File parentFile = file.getParentFile();
			// The album name is the lower-cased parent directory, e.g. ".../Screenshots/a.png"
			// gives "screenshots"; a path with no parent throws inside the try and returns false.
			String folderName = parentFile.getName().toLowerCase();
			Bitmap bmap = BitmapFactory.decodeFile(fullPath);
			return ImageUtils.insertImageIntoGallery(getActivity().getContentResolver(), bmap, folderName, description) != null;
		}
		catch (Exception e) {
			Log.i(TAG, "saveImageToGallery failed: " + e.getMessage());
			return false;
		}
	}

}
