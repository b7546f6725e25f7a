/*
 * Serves one SQLite images table as the content provider for MediaStore's authority, so the app's
 * image queries run against rows the tests control. add writes a blue picture file of the given
 * size and type. It then inserts the file's path, MIME type and a rising modification stamp
 * through the content resolver, which reaches insert here. query passes projection, selection and
 * order straight to that table and ignores the URI.
 */
package com.caltevo.haieryl.module.image;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's media provider (tests only): image rows kept in an SQLite table and
 * queried as the app asks; add() writes a real picture file and inserts its row.
 */
public class Media extends ContentProvider {

	/**
	 * Static, so it is shared by every provider instance and test; each add takes the next value,
	 * so a file added later always has a larger stamp.
	 */
	private static long sDate;
	private SQLiteDatabase mDb;

	public static void install() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** Writes a w x h picture to dir/name on external storage and reports it; returns its path */
	public static String add(String dir, String name, String mime, int w, int h) throws IOException {
		// The directory is relative to the external storage root, e.g. DCIM/Camera/a.jpg.
		File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only image/jpeg is written as JPEG; every other type, image/gif included, gets PNG
			// bytes.
			bitmap.compress(mime.equals("image/jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, file.getPath());
		v.put(MediaStore.Images.Media.MIME_TYPE, mime);
		v.put(MediaStore.Images.Media.DATE_MODIFIED, ++sDate);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return file.getPath();
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider created by install starts
		// empty.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("create table images (_id integer primary key, _data text, mime_type text, date_modified integer)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The URI is ignored, so every query reads the images table.
		return mDb.query("images", projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns the given URI with the new row id appended.
		return ContentUris.withAppendedId(uri, mDb.insert("images", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
