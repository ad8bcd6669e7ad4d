/*
 * Walks through the app and prints what it sees instead of asserting: the engine's loaded page,
 * the first activity it started, the settings tree with summaries, and the unlock screen's dialog
 * while the server refuses.
 */
package com.bradetor.animgiflivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;
import android.webkit.WebView;

import java.time.Duration;

import licenseserver.RefusingLicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does Android's part as host. It binds the wallpaper service, creates its engine on a
 * 1080x1920 surface, shows it, then opens the settings screen from the wallpaper picker and the
 * unlock-code screen against the license server stand-in. Run it with mvn -q test -Dtest=WallpaperHost.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost
{
	@Test
	public void start() throws Exception
	{
		AnimGifLiveWallpaper service = Robolectric.buildService(AnimGifLiveWallpaper.class).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		// The size is given before visibility, and the page is built for this 1080-pixel width.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
		engine.onVisibilityChanged(true);
		// Advances the main looper one second, so work the engine posted with a delay, such as the
		// page load, runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// wv is a private field of the engine and is read by reflection.
		WebView webView = ReflectionHelpers.getField(engine, "wv");
		System.out.println("Wallpaper page: " + shadowOf(webView).getLastLoadData().data);
		System.out.println("Started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		System.out.println("Settings:");
		print(Robolectric.setupActivity(AnimGifLiveWallpaperSettings.class).getPreferenceScreen(), "  ");

		try (RefusingLicenseServer server = new RefusingLicenseServer()) {
			ActivityController<LicenseSettings> license = Robolectric.buildActivity(LicenseSettings.class).setup();
			license.windowFocusChanged(true);
			AlertDialog dialog;
			// Polls every 50 ms, running main-looper work each time, until the unlock screen shows
			// a dialog; unlike LicenseTest there is no round limit.
			while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Unlock code: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}

	private static void print(PreferenceGroup group, String indent)
	{
		// Categories are groups themselves, so their entries print beneath them, indented two more
		// spaces.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle() + (preference.getSummary() != null ? " - " + preference.getSummary() : ""));
			if (preference instanceof PreferenceGroup)
				print((PreferenceGroup) preference, indent + "  ");
		}
	}
}
