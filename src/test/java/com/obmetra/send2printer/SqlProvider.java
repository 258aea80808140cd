package com.obmetra.send2printer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Another app's content provider, as the test registers it, over one in-memory database:
 * content://AUTHORITY/TABLE reads TABLE, TABLE/ID its row with that _id, and TABLE/ID/SUB the rows
 * of table SUB whose person is ID (as the contacts photo).
 */
public class SqlProvider extends ContentProvider {
	public static SQLiteDatabase db;

	/** registers the provider for each authority; the tables are made with db.execSQL */
	public static void register(String... authorities) {
		db = SQLiteDatabase.create(null);
		for (String authority : authorities)
			Robolectric.setupContentProvider(SqlProvider.class, authority);
	}

	/** the contacts provider with John Smith as person 1: a work phone, an email, a company he works for and a photo */
	public static void registerContacts(byte[] photoPng) {
		register("contacts");
		db.execSQL("create table people (_id integer, name text, notes text)");
		db.execSQL("insert into people values (1, 'Smith, John', 'Birthday:: 1 May; likes tea')");
		db.execSQL("create table phones (person integer, number text, type integer, isprimary integer, label text)");
		db.execSQL("insert into phones values (1, '555-0100', 3, 1, null)");
		db.execSQL("create table contact_methods (person integer, kind integer, data text, type integer, isprimary integer, label text, aux_data text)");
		db.execSQL("insert into contact_methods values (1, 1, 'john@example.com', 2, 0, null, null)");
		db.execSQL("create table organizations (person integer, company text, title text, type integer, label text)");
		db.execSQL("insert into organizations values (1, 'Acme', 'Boss', 1, null)");
		db.execSQL("create table photo (person integer, data blob)");
		ContentValues photo = new ContentValues();
		photo.put("person", 1);
		photo.put("data", photoPng);
		db.insert("photo", null, photo);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// the shopping list's items are read from "containsfull", sorted by "contains.modified"
		String table = path.get(0).equals("containsfull") ? "contains" : path.get(0);
		if (path.size() > 1) {
			selection = path.size() > 2 ? "person = ?" : "_id = ?";
			selectionArgs = new String[] { path.get(1) };
			table = path.get(path.size() > 2 ? 2 : 0);
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
