package com.valtalix.scotti.setting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * A host stand-in: Robolectric 4.18.1 serves no contacts provider, so this one answers, for the
 * contacts authority, the two things the app asks of it: the Contacts rows (all, or one by _ID) and
 * a contact's vCard under Contacts.CONTENT_VCARD_URI/<lookup key>, as a file descriptor of known length.
 */
public class ContactStandInProvider extends ContentProvider {
	private static final String[] COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.SORT_KEY_PRIMARY };
	private static final List<String> NAMES = new ArrayList<String>();

	/** Registers the provider with these contacts (ids 1, 2, ... in this order). */
	public static void serve(String... names) {
		NAMES.clear();
		for (String name : names)
			NAMES.add(name);
		Robolectric.setupContentProvider(ContactStandInProvider.class, ContactsContract.AUTHORITY);
	}

	static String vCard(String name) {
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nEND:VCARD\r\n";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (int i = 0; i < NAMES.size(); i++) {
			String id = String.valueOf(i + 1);
			if (selection == null || id.equals(args[0]))
				cursor.addRow(new Object[] { id, NAMES.get(i), "lookup" + id, NAMES.get(i) });
		}
		return cursor;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String lookup = uri.getLastPathSegment();
		int index = Integer.parseInt(lookup.substring("lookup".length())) - 1;
		try {
			File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
			Files.write(file.toPath(), vCard(NAMES.get(index)).getBytes(StandardCharsets.UTF_8));
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
