package com.torsania.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the
 * Robolectric host lacks. SQLite-backed, with one raw contact per contact under the same id; it
 * answers the calls the app makes and no more. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStub extends ContentProvider {
    private static final int CONTACTS = 1, CONTACTS_FILTER = 2, CONTACT = 3, CONTACT_DATA = 4,
            CONTACT_PHOTO = 5, CONTACT_DISPLAY_PHOTO = 6, DATA = 7, RAW_CONTACTS = 8, PHONE_LOOKUP = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String PHOTO_TYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        for (String base : new String[]{"contacts/#", "contacts/lookup/*/#"}) {
            MATCHER.addURI(a, base, CONTACT);
            MATCHER.addURI(a, base + "/data", CONTACT_DATA);
            MATCHER.addURI(a, base + "/photo", CONTACT_PHOTO);
            MATCHER.addURI(a, base + "/display_photo", CONTACT_DISPLAY_PHOTO);
        }
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // Like the phone's provider, rows of a raw contact that does not exist are refused.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, account_type TEXT, account_name TEXT)");
                StringBuilder cols = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    cols.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL" + cols
                        + ", data15 BLOB)");
                String name = "trim(coalesce(n.data2, '') || ' ' || coalesce(n.data3, ''))";
                db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, CAST(r._id AS TEXT) AS lookup,"
                        + " r._id AS name_raw_contact_id, r.starred AS starred, 1 AS in_visible_group, "
                        + name + " AS display_name, " + name + " AS sort_key, CASE WHEN EXISTS (SELECT 1 FROM data p WHERE"
                        + " p.raw_contact_id = r._id AND p.mimetype = '" + PHOTO_TYPE + "') THEN"
                        + " 'content://com.android.contacts/contacts/' || r._id || '/photo' END"
                        + " AS photo_thumb_uri FROM raw_contacts r LEFT JOIN data n"
                        + " ON n.raw_contact_id = r._id AND n.mimetype = '"
                        + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
                db.execSQL("CREATE VIEW contact_data AS SELECT data.*, raw_contact_id AS contact_id"
                        + " FROM data");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The contact id of a contact URI: its last number segment. */
    private static String contactId(Uri uri) {
        for (int i = uri.getPathSegments().size() - 1; i >= 0; i--) {
            String s = uri.getPathSegments().get(i);
            if (s.matches("\\d+")) {
                return s;
            }
        }
        throw new IllegalArgumentException("No contact id in " + uri);
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    private static String[] args(String[] selectionArgs, String... more) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + more.length];
        for (int i = 0; i < n; i++) {
            all[i] = selectionArgs[i];
        }
        System.arraycopy(more, 0, all, n, more.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                c = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACTS_FILTER:
                c = db.query("contacts", projection, and(selection, "display_name LIKE ?"),
                        args(selectionArgs, "%" + uri.getLastPathSegment() + "%"), null, null, sortOrder);
                break;
            case CONTACT:
                c = db.query("contacts", projection, and(selection, "_id = ?"),
                        args(selectionArgs, contactId(uri)), null, null, sortOrder);
                break;
            case CONTACT_DATA:
                c = db.query("contact_data", projection, and(selection, "raw_contact_id = ?"),
                        args(selectionArgs, contactId(uri)), null, null, sortOrder);
                break;
            case CONTACT_PHOTO:
                c = db.query("contact_data", projection, "raw_contact_id = ? AND mimetype = ?",
                        new String[]{contactId(uri), PHOTO_TYPE}, null, null, null);
                break;
            case DATA:
                c = db.query("contact_data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PHONE_LOOKUP:
                c = db.query("contacts", projection, "_id IN (SELECT raw_contact_id FROM data"
                                + " WHERE mimetype = ? AND data1 = ?)",
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != CONTACT_PHOTO && match != CONTACT_DISPLAY_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo = null;
        try (Cursor c = query(uri.buildUpon().path(uri.getPath().replace("/display_photo", "/photo"))
                .build(), new String[]{"data15"}, null, null, null)) {
            if (c.moveToFirst()) {
                photo = c.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo for " + uri);
        }
        try {
            File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case DATA:
                table = "data";
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(table, "account_type", values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = helper.getWritableDatabase().update("data", values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACT) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] id = {contactId(uri)};
        db.delete("data", "raw_contact_id = ?", id);
        int count = db.delete("raw_contacts", "_id = ?", id);
        changed();
        return count;
    }

    /** Open lists reload: every query's cursor watches the authority URI. */
    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
