/*
 * Checks three KxLibrary helpers against the game that GameFixture starts: reading a JPEG's size
 * from its path, setting the keep-screen-on window flag, and choosing a bitmap sample size from
 * decoded bounds.
 */
package com.zalrinia.android.plugins.kxlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.WindowManager;

import org.junit.Test;

public class KxLibraryTest extends GameFixture {

	@Test
	public void getImageSizeAtPathGivesWidthAndHeight() throws Exception {
		String path = picture("size.jpg", 320, 200).getAbsolutePath();
		assertEquals("320,200", KxLibrary.instance().getImageSizeAtPath(path));
		// A path with no file behind it yields "-1,-1" instead of throwing.
		assertEquals("-1,-1", KxLibrary.instance().getImageSizeAtPath(path + ".missing"));
	}

	@Test
	public void setKeepScreenOnFlagsTheGameWindow() {
		assertFalse(keepsScreenOn());
		KxLibrary.instance().setKeepScreenOn();
		// Runs queued main-looper work so that a change posted to the UI thread has landed before
		// the check.
		idle();
		assertTrue(keepsScreenOn());
	}

	@Test
	public void calculateInSampleSizeFollowsItsExamples() {
		assertEquals(4, KxLibrary.calculateInSampleSize(bounds(4000, 3000), 600, 600));
		assertEquals(2, KxLibrary.calculateInSampleSize(bounds(4000, 3000), 1200, 1200));
		assertEquals(1, KxLibrary.calculateInSampleSize(bounds(500, 400), 600, 600));
	}

	private boolean keepsScreenOn() {
		return (_game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Only outWidth and outHeight are set, as a bounds-only decode would leave them.
	 */
	private static BitmapFactory.Options bounds(int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return options;
	}
}
