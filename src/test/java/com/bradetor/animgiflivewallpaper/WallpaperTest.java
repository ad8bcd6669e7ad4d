/*
 * Robolectric tests that create the wallpaper service and engine directly and check their effects.
 * These are the default GIF copied to storage and the workaround activity started, the page or URL
 * the WebView loads, and frame scheduling by FPS and visibility. They also cover the demo badge,
 * timed web refreshes and the provider serving files. Settings change through the shared
 * preference file, and the engine's private WebView is read by reflection.
 */
package com.bradetor.animgiflivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper service and its engine, as the host binds them, and the content it serves. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	/**
	 * The doubled slash after the authority still reaches animgifs/animgif_default.gif, because
	 * the provider joins the path under storage.
	 */
	private static final String DEFAULT_GIF = "content://com.bradetor.animgiflivewallpaper//animgifs/animgif_default.gif";

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences(AnimGifLiveWallpaper.SHARED_PREFS_NAME, 0);
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	private WallpaperService.Engine startEngine()
	{
		// Each call builds a new service, so a second call in one test starts a second engine on
		// the same storage.
		return Robolectric.buildService(AnimGifLiveWallpaper.class).create().get().onCreateEngine();
	}

	private static ShadowWebView webView(WallpaperService.Engine engine)
	{
		return shadowOf((WebView) ReflectionHelpers.getField(engine, "wv"));
	}

	@Test
	public void startCopiesTheDefaultGifOnceAndStartsTheWorkaround() throws Exception
	{
		File gif = new File(Environment.getExternalStorageDirectory(), "animgifs/animgif_default.gif");
		startEngine();
		// The first start copies the raw resource byte for byte and starts the workaround
		// activity. From a service, an activity start needs FLAG_ACTIVITY_NEW_TASK.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/animgif_default.gif")), Files.readAllBytes(gif.toPath()));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NastyWorkaroundActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Files.write(gif.toPath(), "mine".getBytes());
		startEngine();
		// A second start leaves an existing file alone, so a different file already at that path
		// is kept.
		assertEquals("mine", new String(Files.readAllBytes(gif.toPath())));
	}

	@Test
	public void contentUriIsShownAsPageAndOtherValuesAsUrl()
	{
		String picked = "content://com.bradetor.animgiflivewallpaper/animgifs/sub/b.gif";
		prefs.edit().putString(context.getString(R.string.key_web_url), picked)
				.putInt(context.getString(R.string.key_back_color), Color.BLUE).commit();
		WallpaperService.Engine engine = startEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
		// Half a second lets the engine's posted page load run.
		looper.idleFor(Duration.ofMillis(500));
		String page = webView(engine).getLastLoadData().data;
		// A content URI is put in an img tag sized to the 1080-pixel surface width, and the stored
		// colour becomes the WebView background.
		assertTrue(page, page.contains("<img src=" + picked + " width=\"1080\""));
		assertEquals(Color.BLUE, webView(engine).getBackgroundColor());

		prefs.edit().putString(context.getString(R.string.key_web_url), "http://example.org/").commit();
		// No idle is needed here: the URL loads as soon as the preference is committed.
		assertEquals("http://example.org/", webView(engine).getLastLoadedUrl());
	}

	@Test
	public void framesAreScheduledAtTheFpsOnlyWhileVisibleAndCarryTheDemoBadge()
	{
		prefs.edit().putInt(context.getString(R.string.key_fps), 20).commit();
		WallpaperService.Engine engine = startEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
		// Clears the startup work first, so the frame is the only task left afterwards.
		looper.idleFor(Duration.ofMillis(600));
		engine.onVisibilityChanged(true);
		// 20 FPS gives one frame every 1000 / 20 = 50 ms, scheduled from now.
		assertEquals(SystemClock.uptimeMillis() + 50, looper.getNextScheduledTaskTime().toMillis());
		engine.onVisibilityChanged(false);
		// Going invisible removes the pending frame, leaving nothing queued.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

		// No license is stored, so the badge is drawn in the lower right of a frame.
		Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		((AnimGifLiveWallpaper.CubeEngine) engine).DrawDemo(frame);
		String drawn = shadowOf(frame).getDescription();
		// The badge must be the drawable/demo image, drawn last, at (921,1619) on the 1080x1920
		// frame.
		assertTrue(drawn, drawn.contains("drawable/demo") && drawn.endsWith("at (921,1619)"));
	}

	@Test
	@Config(instrumentedPackages = "com.bradetor.animgiflivewallpaper")
	public void webRefreshReloadsEveryRefreshRateOnlyWhenAllowed()
	{
		prefs.edit().putInt(context.getString(R.string.key_refresh_rate), 2).commit();
		WallpaperService.Engine engine = startEngine();
		ShadowWebView webView = webView(engine);
		// Three minutes at a two-minute rate pass with no reload while refresh is off.
		looper.idleFor(Duration.ofMinutes(3));
		assertEquals(0, webView.getReloadInvocations());

		prefs.edit().putBoolean(context.getString(R.string.key_allow_refresh), true).commit();
		// Turning refresh on reloads at once, then again after each full rate period.
		assertEquals(1, webView.getReloadInvocations());
		looper.idleFor(Duration.ofMinutes(2));
		assertEquals(2, webView.getReloadInvocations());

		// A destroyed engine neither refreshes nor follows the settings.
		engine.onDestroy();
		looper.idleFor(Duration.ofMinutes(2));
		prefs.edit().putInt(context.getString(R.string.key_fps), 20).commit();
		assertEquals(2, webView.getReloadInvocations());
	}

	@Test
	public void providerServesFilesUnderExternalStorage() throws Exception
	{
		// Starting the engine puts the default GIF in place for the provider to serve.
		startEngine();
		ContentResolver resolver = context.getContentResolver();
		try (InputStream in = resolver.openInputStream(Uri.parse(DEFAULT_GIF))) {
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/animgif_default.gif")), in.readAllBytes());
		}
		try {
			// A path with no file behind it surfaces as FileNotFoundException from
			// openInputStream.
			resolver.openInputStream(Uri.parse("content://com.bradetor.animgiflivewallpaper/animgifs/none.gif"));
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
	}
}
