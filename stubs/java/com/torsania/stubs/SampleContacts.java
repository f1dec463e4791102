package com.torsania.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Fills the contacts stand-in from a data file such as stubs/sample-contacts.json: names, phones,
 * addresses and emails as [value, type], starred, a photo file, and the app's com.torsania.im row.
 */
public final class SampleContacts {

    private SampleContacts() {
    }

    public static void load(ContentResolver resolver, File file) throws Exception {
        JSONArray contacts = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            ContentValues raw = new ContentValues();
            raw.put(RawContacts.STARRED, contact.optBoolean("starred") ? 1 : 0);
            long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));

            ContentValues name = row(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            name.put(CommonDataKinds.StructuredName.GIVEN_NAME, contact.getString("given"));
            name.put(CommonDataKinds.StructuredName.FAMILY_NAME, contact.getString("family"));
            resolver.insert(Data.CONTENT_URI, name);

            rows(resolver, id, contact.optJSONArray("phones"), CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            rows(resolver, id, contact.optJSONArray("addresses"), CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            rows(resolver, id, contact.optJSONArray("emails"), CommonDataKinds.Email.CONTENT_ITEM_TYPE);

            JSONArray im = contact.optJSONArray("im");
            if (im != null) {
                ContentValues values = row(id, "com.torsania.im");
                values.put(Data.DATA2, 0);
                for (int k = 0; k < 4; k++) {
                    values.put("data" + (5 + k), im.getString(k));
                }
                resolver.insert(Data.CONTENT_URI, values);
            }
            if (contact.has("photo")) {
                ContentValues photo = row(id, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                photo.put(CommonDataKinds.Photo.PHOTO,
                        Files.readAllBytes(new File(file.getParentFile(), contact.getString("photo")).toPath()));
                resolver.insert(Data.CONTENT_URI, photo);
            }
        }
    }

    private static ContentValues row(long rawContactId, String mimetype) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimetype);
        return values;
    }

    private static void rows(ContentResolver resolver, long id, JSONArray rows, String mimetype) throws Exception {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            ContentValues values = row(id, mimetype);
            values.put(Data.DATA1, rows.getJSONArray(i).getString(0));
            values.put(Data.DATA2, rows.getJSONArray(i).getInt(1));
            resolver.insert(Data.CONTENT_URI, values);
        }
    }
}
