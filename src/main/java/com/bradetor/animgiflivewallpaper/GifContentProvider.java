/*
 * A read-only content provider that maps a URI's path onto a file under external storage and
 * returns a descriptor for it. The type is always image/gif, whatever the file holds. Query,
 * insert, delete and update change nothing and return null or 0.
 */
package com.bradetor.animgiflivewallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://com.bradetor.animgiflivewallpaper/&lt;path&gt; to the wallpaper's WebView: the
 * file at that path under external storage, read-only.
 */
public class GifContentProvider extends ContentProvider
{
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The path is joined under the storage directory as given, and File collapses doubled
		// slashes, so //animgifs/x.gif still reaches animgifs/x.gif. The requested mode is
		// ignored.
		File file = new File(Environment.getExternalStorageDirectory(), uri.getPath());
		// A path with no file behind it makes open throw FileNotFoundException.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri)
	{
		return "image/gif";
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
