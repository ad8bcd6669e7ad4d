/*
 * Lists GIF files and subfolders under external storage and returns the chosen file as a content
 * URI under this app's authority prefix. It starts in the folder of the GIF currently stored in
 * preferences when that value carries the prefix. basePath holds the current folder relative to
 * the storage root: getFiles sets it and rebuilds items, and onListItemClick walks it up or down
 * or builds the result from it.
 */
package com.bradetor.animgiflivewallpaper;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GifPickerActivity extends ListActivity
{
	private List<String> items = null;

	private String basePath;
	private String sdCardPath;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getSharedPreferences(AnimGifLiveWallpaper.SHARED_PREFS_NAME, MODE_PRIVATE);
		String pfile = pref.getString(getResources().getString(R.string.key_web_url), "content://com.bradetor.animgiflivewallpaper//animgifs/animgif_default.gif");
		File folder;

		sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// In the same form as basePath's canonical paths, so a linked storage root is stripped too.
		try {
			// Uses the canonical form so it matches basePath's canonical paths even when the
			// storage root is a link.
			sdCardPath = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (IOException e) {
		}
		if (pfile.startsWith("content://com.bradetor.animgiflivewallpaper")){
			// For example, ".../animgifs/a.gif" after the prefix gives relPath "/animgifs/a.gif",
			// which maps to the same path under the storage root.
			String relPath = pfile.substring("content://com.bradetor.animgiflivewallpaper".length());
			File f = new File(sdCardPath + relPath);
			String fileName = f.getName();
			String new_path = f.getAbsolutePath();
			try {
				new_path = f.getCanonicalPath();
			} catch (IOException e) {
			}
			// Drops the file name and the separator before it, leaving the containing folder.
			folder = new File(new_path.substring(0, new_path.length()-fileName.length()-1));
		
		}else{		
			folder = new File(sdCardPath + "/animgifs/");
		}

		getFiles(folder);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// ArrayAdapter reports each row's id as its position, so this indexes items directly.
		String item = items.get((int) id);
		if (item.endsWith("/"))
		{
			if (item.equals("../"))
				basePath = basePath.substring(0, basePath.lastIndexOf("/"));
			else
				basePath = basePath + "/" + item;

			File file = new File(sdCardPath + basePath);
			getFiles(file);
		}
		else
		{
			// basePath starts with a slash, so the URI reads prefix + "/folder/file.gif", which
			// onCreate maps back to a file.
			setResult(RESULT_OK, getIntent().setData(Uri.parse("content://com.bradetor.animgiflivewallpaper" + basePath + "/" + item)));
			finish();
		}
	}

	private boolean isGifFile(File f)
	{
		return (f.isFile() && f.getName().toLowerCase().endsWith(".gif"));
	}

	private void getFiles(File f)
	{
		basePath = f.getAbsolutePath().replace(sdCardPath, "");
		
		try {
			// Removing the storage root turns the absolute folder into the relative basePath used
			// for URIs and navigation.
			basePath = f.getCanonicalPath().replace(sdCardPath, "");
		} catch (IOException e) {
		}
		
		File[] files = f.listFiles();
		items = new ArrayList<String>();

		// The storage root gets no "../" entry, so browsing cannot go above it.
		if (basePath.length() > 0 && !basePath.equals("/"))
		{
			items.add("../");
		}
		if (files != null)
		{
			for (File file : files)
			{
				if (isGifFile(file))
				{
					items.add(file.getName());
				}
				if (file.isDirectory())
				{
					items.add(file.getName() + "/");
				}
			}
		}
		
		ArrayAdapter<String> fileList = new ArrayAdapter<String>(GifPickerActivity.this, R.layout.file_list_row, items);
		setListAdapter(fileList);
	}
}
