package com.torsania.torsania;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * The favourites list: the contact list as ContactFragment shows it, of starred contacts only.
 */
public class FavoriteFragment extends ContactFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);
        if (loader != null) {
            loader.setSelection(ContactsQuery.SELECTION + " AND " + Contacts.STARRED + "=1");
        }
        return loader;
    }
}
