package com.zalrinia.android.plugins.kxlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game as Unity runs it: its activity started, and what the plug-in sends to Unity kept. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameFixture {
	protected UnityPlayerActivity _game;
	private final ByteArrayOutputStream _printed = new ByteArrayOutputStream();
	private PrintStream _stdout;

	@Before
	public void startGame() throws Exception {
		_stdout = System.out;
		// Each UnitySendMessage is printed, so stdout is captured here and read back by sent().
		System.setOut(new PrintStream(_printed, true));
		_game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// FileProvider keeps the roots that it read first, under an earlier test's files dir
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is private, so reflection is needed to reach it.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void restoreOutput() {
		// This puts the real stdout back so that later test classes print normally.
		System.setOut(_stdout);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages sent to Unity so far, as the stand-in prints them. */
	protected List<String> sent() {
		// Idling first lets runnables posted to the main looper send their messages before the
		// output is read.
		idle();
		List<String> messages = new ArrayList<>();
		// Lines that are not messages, such as logging, are dropped.
		for (String line : _printed.toString().split("\n")) {
			if (line.startsWith("UnitySendMessage(")) {
				messages.add(line);
			}
		}
		return messages;
	}

	protected static String message(String method, String message) {
		// For example, message("notificationReceived", "deal-7") gives
		// "UnitySendMessage(KxLibraryManager, notificationReceived, deal-7)".
		return "UnitySendMessage(KxLibraryManager, " + method + ", " + message + ")";
	}

	/** A JPEG of the given size in the game's cache dir. */
	protected File picture(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		File file = new File(_game.getCacheDir(), name);
		try (FileOutputStream output = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
		}
		return file;
	}
}
