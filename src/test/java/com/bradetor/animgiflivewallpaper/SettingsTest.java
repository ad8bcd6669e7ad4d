/*
 * Robolectric tests that open AnimGifLiveWallpaperSettings, tap its rows by their shown titles and
 * read back the shared preferences. They cover the Web Refresh switch enabling the rate entry, the
 * GIF picker's browsing and returned content URI, and the scaling of the colour and FPS dialogs.
 * The tap helpers locate rows by text, so a renamed title fails with "no entry" rather than
 * clicking a wrong row.
 */
package com.bradetor.animgiflivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen, its dialogs and the GIF picker, opened the way a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * JUnit builds a new instance per test, so every test starts with its own freshly set-up
	 * screen.
	 */
	private final AnimGifLiveWallpaperSettings settings = Robolectric.setupActivity(AnimGifLiveWallpaperSettings.class);
	private final SharedPreferences prefs = settings.getPreferenceManager().getSharedPreferences();

	/** The titles of the screen's rows, in the order they are shown. */
	private static List<String> titles(PreferenceActivity activity)
	{
		// The adapter flattens categories and their entries into one list, so category headers
		// such as Donations count as rows.
		ListAdapter adapter = activity.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
		return titles;
	}

	/** Taps the row of the settings entry with this title. */
	private static void tap(PreferenceActivity activity, String title)
	{
		int row = titles(activity).indexOf(title);
		if (row < 0)
			throw new AssertionError("no entry " + title);
		// Clicks with no view, using the position as the id too.
		activity.getListView().performItemClick(null, row, row);
	}

	private static void tap(ListView list, String item)
	{
		list.performItemClick(null, items(list).indexOf(item), items(list).indexOf(item));
	}

	private static List<String> items(ListView list)
	{
		ListAdapter adapter = list.getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add((String) adapter.getItem(i));
		return items;
	}

	private static void press(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs what the click posted to the main looper, so the preference write is done before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenListsEntriesAndRefreshRateWaitsForWebRefresh()
	{
		assertEquals("Donations", settings.getPreferenceScreen().getPreference(0).getTitle());
		assertEquals(Arrays.asList("Donations", "Donation and Settings", "Set Content", "Set GIF Image", "Set Web URL",
				"Other settings", "Set Background Color", "Set FPS", "Web Refresh", "Set Refresh Rate"), titles(settings));

		// The refresh rate depends on Web Refresh: it is disabled while the switch is off and
		// enabled as soon as the tap stores true.
		Preference rate = settings.findPreference(settings.getString(R.string.key_refresh_rate));
		assertFalse(rate.isEnabled());
		tap(settings, "Web Refresh");
		assertTrue(prefs.getBoolean(settings.getString(R.string.key_allow_refresh), false));
		assertTrue(rate.isEnabled());
	}

	@Test
	public void pickerBrowsesGifsAndStoresThePickedFile() throws Exception
	{
		File root = Environment.getExternalStorageDirectory();
		new File(root, "animgifs/sub").mkdirs();
		new File(root, "animgifs/a.gif").createNewFile();
		// notes.txt shows that non-GIF files are left out of the listing, while folders stay.
		new File(root, "animgifs/notes.txt").createNewFile();
		new File(root, "animgifs/sub/b.gif").createNewFile();

		tap(settings, "Set GIF Image");
		// Tapping only requests the picker for a result; the test then starts the picker itself
		// with a copy of that intent.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(GifPickerActivity.class.getName(), request.intent.getComponent().getClassName());

		ActivityController<GifPickerActivity> picker = Robolectric.buildActivity(GifPickerActivity.class, new Intent(request.intent)).setup();
		ListView list = picker.get().getListView();
		assertEquals(new HashSet<String>(Arrays.asList("../", "a.gif", "sub/")), new HashSet<String>(items(list)));
		tap(list, "../");
		// From animgifs, "../" leads to the storage root, which offers no further "../", so the
		// picker stops at external storage.
		assertFalse(items(list).contains("../"));
		assertTrue(items(list).contains("animgifs/"));
		tap(list, "animgifs/");
		tap(list, "sub/");
		assertEquals(Arrays.asList("../", "b.gif"), items(list));
		tap(list, "b.gif");

		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		Intent result = shadowOf(picker.get()).getResultIntent();
		// The result is the provider authority plus the path relative to storage, which
		// GifContentProvider maps back onto the same file.
		assertEquals("content://com.bradetor.animgiflivewallpaper/animgifs/sub/b.gif", result.getDataString());
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, result);
		// The picked URI is stored under the web URL key; the wallpaper shows a content URI as a
		// page and loads other values as a URL.
		assertEquals(result.getDataString(), prefs.getString(settings.getString(R.string.key_web_url), null));

		// Storage reached through a link, as /sdcard is on a device: the picked path stays relative to it.
		Path link = Files.createSymbolicLink(Files.createTempDirectory("sd").resolve("sdcard"), root.toPath());
		ShadowEnvironment.setExternalStorageDirectory(link);
		picker = Robolectric.buildActivity(GifPickerActivity.class, new Intent(request.intent)).setup();
		tap(picker.get().getListView(), "b.gif");
		assertEquals(result.getDataString(), shadowOf(picker.get()).getResultIntent().getDataString());
	}

	@Test
	public void colorDialogShowsTheStoredColorAndStoresTheBarsOnOkOnly()
	{
		String key = settings.getString(R.string.key_back_color);
		prefs.edit().putInt(key, Color.rgb(128, 0, 255)).commit();
		// A new screen is opened after the colour is written, so the dialog starts from the stored
		// value, not from anything the first screen read.
		AnimGifLiveWallpaperSettings reopened = Robolectric.setupActivity(AnimGifLiveWallpaperSettings.class);
		tap(reopened, "Set Background Color");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar red = (SeekBar) dialog.findViewById(R.id.SeekBar01);
		// The bars show percent of 255: 128 gives 128*100/255 = 50, and 255 gives 100, while the
		// text shows the raw 128.
		assertEquals(50, red.getProgress());
		assertEquals(0, ((SeekBar) dialog.findViewById(R.id.SeekBar02)).getProgress());
		assertEquals(100, ((SeekBar) dialog.findViewById(R.id.SeekBar03)).getProgress());
		assertEquals("128", ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// OK writes rgb(128,0,255) back exactly, so saving without moving a bar does not shift the
		// colour through the percent scale.
		assertEquals(Color.rgb(128, 0, 255), prefs.getInt(key, 0));

		tap(reopened, "Set Background Color");
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.SeekBar01)).setProgress(0);
		// Cancel discards the moved red bar, and the stored colour stays.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Color.rgb(128, 0, 255), prefs.getInt(key, 0));
	}

	@Test
	public void fpsDialogSpansMinToMaxAndStoresTheOffsetValue()
	{
		tap(settings, "Set FPS");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.SeekBar01);
		// Twenty steps above an offset of 5: progress 0 is 5 FPS and 20 is 25 FPS, and the 10 FPS
		// shown on opening is progress 5.
		assertEquals(20, bar.getMax());
		assertEquals("10 FPS", ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString());
		bar.setProgress(17);
		press(AlertDialog.BUTTON_POSITIVE);
		// The stored value is progress plus the offset: 17 + 5 = 22.
		assertEquals(22, prefs.getInt(settings.getString(R.string.key_fps), 0));
	}
}
