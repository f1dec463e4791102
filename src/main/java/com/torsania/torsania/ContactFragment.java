package com.torsania.torsania;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * LINE's package, which defaultData checks for the "line" entry.
     */
    public static final String PACKAGE_NAME = "jp.naver.line.android";
    private ContactsAdapter mAdapter;
    private ListView mListView;
    private int mPreviouslySelectedSearchItem = 0;
    private String mSearchTerm;
    private static final String TAG = "ContactsListFragment";
    private ImageLoader mImageLoader;
    private static HashMap<String, String> defaultHash;

    /**
     * Returns true exactly when the package manager knows the given package name; a missing
     * package shows up as NameNotFoundException.
     */
    private static boolean appInstalledOrNot(Context ctx, String uri) {
        PackageManager packageManager = ctx.getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Computed on the first call and then cached in a static field for the life of the process.
     * Installing or removing a messenger later does not change these values. Each entry is
     * "on:none" when the package is installed, else "off:none". Each caller gets its own copy,
     * so its writes never reach the cache.
     */
    public static HashMap<String, String> defaultData(Context ctx) {
        if (defaultHash == null) {
            defaultHash = new HashMap<>();
            // Package names checked to decide each messenger's default state.
            String wechat = appInstalledOrNot(ctx, "com.tencent.mm") ? "on:none" : "off:none";
            String skype = appInstalledOrNot(ctx, "com.skype.raider") ? "on:none" : "off:none";
            String whatsapp = appInstalledOrNot(ctx, "com.whatsapp") ? "on:none" : "off:none";
            String line = appInstalledOrNot(ctx, PACKAGE_NAME) ? "on:none" : "off:none";
            defaultHash.put("wechat", wechat);
            defaultHash.put("skype", skype);
            defaultHash.put("whatsapp", whatsapp);
            defaultHash.put("line", line);
        }
        return new HashMap<>(defaultHash);
    }

    private SearchView mSearchView;
    private boolean mSearchQueryChanged;
    private boolean mIsSearchResultView = false;


    /**
     * An empty query only clears the flag and leaves mSearchTerm as it was. Neither branch
     * restarts the loader.
     */
    public void setSearchQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            mIsSearchResultView = false;
        } else {
            mSearchTerm = query;
            mIsSearchResultView = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ContactsAdapter(getActivity());
        // processBitmap casts its argument to Uri, so loadImage must only ever be given Uri
        // values. The request size comes from getImageSize.
        mImageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhoto((Uri) data, getImageSize());
            }
        };

        // Set a placeholder loading image for the image loader
        mImageLoader.setLoadingImage(R.drawable.ph_bk);
        // Add a cache to the image loader
        mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        mListView = (ListView) v.findViewById(R.id.listView);
        mSearchView = (SearchView) v.findViewById(R.id.searchView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image decoding is paused only while flinging. Idle and touch scrolling both
                // resume it, so visible rows get their photos once the list slows.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageLoader.setPauseWork(true);
                } else {
                    mImageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mSearchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    // Restarts the loader with the new filter when the search text changes.
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Empty text is normalised to null, so a cleared search and no search
                        // compare equal. A null term also makes onCreateLoader use the unfiltered
                        // CONTENT_URI.
                        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                        // Don't do anything if the filter hasn't actually changed.
                        if (mSearchTerm == null && newFilter == null) {
                            return true;
                        }
                        if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
                            return true;
                        }
                        mSearchTerm = newFilter;
                        mSearchQueryChanged = true;

                        // restartLoader discards the running loader so onCreateLoader runs again
                        // with the new mSearchTerm; initLoader would reuse the old query.
                        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null,
                                ContactFragment.this);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }
                });

        if (mPreviouslySelectedSearchItem == 0) {
            // Initialize the loader, and create a loader identified by ContactsQuery.QUERY_ID
            getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // In the case onPause() is called during a fling the image loader is
        // un-paused to let any remaining background work complete.
        mImageLoader.setPauseWork(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The list has no header rows, so the clicked position is also the cursor row.
        final Cursor cursor = mAdapter.getCursor();
        Log.d(TAG, "item clicked");
        // Moves to the Cursor row corresponding to the ListView item that was clicked
        cursor.moveToPosition(position);

        // Creates the contact's LOOKUP_URI
        final Uri uri = Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
                cursor.getString(ContactsQuery.LOOKUP_KEY));

        // Creates a new fragment to show the detailed information for the contact
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // replace plus addToBackStack means Back pops the detail fragment and shows the list
        // again.
        ft.replace(R.id.contact_container, ContactDetailFragment.newInstance(uri), TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Clears the list's choices.
     */
    private void onSelectionCleared() {
        mListView.clearChoices();
    }

    /**
     * ContactsAdapter is an extended CursorAdapter that will bind data from the Cursor passed into
     * it to the list items in the ListView. This adapter also uses the ImageLoader
     * class that loads Bitmaps in a background thread and sets the images to their
     * respective ImageView's.
     */
    private class ContactsAdapter extends CursorAdapter implements SectionIndexer {
        private AlphabetIndexer mAlphabetIndexer;
        private LayoutInflater mInflater; // Stores the layout inflater
        private TextAppearanceSpan highlightTextSpan; // Stores the highlight text appearance style
        private Context ctx;

        /**
         * Instantiates a new Contacts Adapter.
         *
         * @param context A context that has access to the app's layout.
         */
        public ContactsAdapter(Context context) {
            // Created with no cursor and flags 0, so the adapter does no requerying of its own.
            // Rows arrive only through swapCursor from the loader callbacks.
            super(context, null, 0);
            ctx = context;
            // Stores inflater for use later
            mInflater = LayoutInflater.from(context);
            String alphabet = context.getString(R.string.alphabet);
            // The indexer starts without a cursor and receives one in swapCursor. SORT_KEY must be
            // the projection index of the sort column, or sections are built from the wrong
            // column.
            mAlphabetIndexer = new AlphabetIndexer(null,
                    ContactsQuery.SORT_KEY, alphabet);
            highlightTextSpan = new TextAppearanceSpan(getActivity(),
                    R.style.searchTextHiglight);
        }

        /**
         * Identifies the start of the search substring in the display name.
         *
         * @param displayName The contact display name.
         * @return The starting position of the filter substring in the display name or -1 if the
         * filter string is not found.
         */
        private int indexOfSearchQuery(String displayName) {
            // Matches case-insensitively in the default locale. With no search term it returns -1,
            // so names are shown without highlighting.
            return !TextUtils.isEmpty(mSearchTerm) ?
                    displayName.toLowerCase(Locale.getDefault()).indexOf(
                            mSearchTerm.toLowerCase(Locale.getDefault())) : -1;
        }

        private class ViewHolder {
            TextView text1;
            ImageView icon;
            ImageButton wechatIcon;
            ImageButton skypeIcon;
            ImageButton whatsappIcon;
            ImageButton lineIcon;
            ImageButton messageIcon;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Inflates the list item layout.
            final View itemLayout =
                    mInflater.inflate(R.layout.contact_list_item, viewGroup, false);

            // Creates a new ViewHolder in which to store handles to each view resource. This
            // allows bindView() to retrieve stored references instead of calling findViewById for
            // each instance of the layout.
            final ViewHolder holder = new ViewHolder();
            holder.text1 = (TextView) itemLayout.findViewById(R.id.text1);
            holder.icon = (ImageView) itemLayout.findViewById(R.id.icon);
            holder.wechatIcon = (ImageButton) itemLayout.findViewById(R.id.wechatButton);
            holder.skypeIcon = (ImageButton) itemLayout.findViewById(R.id.skypeButton);
            holder.whatsappIcon = (ImageButton) itemLayout.findViewById(R.id.whatsappButton);
            holder.lineIcon = (ImageButton) itemLayout.findViewById(R.id.lineButton);
            holder.messageIcon = (ImageButton) itemLayout.findViewById(R.id.messageButton);

            // Stores the resourceHolder instance in itemLayout. This makes resourceHolder
            // available  to bindView and other methods that receive a handle to the item view.
            itemLayout.setTag(holder);

            // Returns the item layout view
            return itemLayout;
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // Gets handles to individual view resources
            final ViewHolder holder = (ViewHolder) view.getTag();

            // The lookup URI serves both as the row's photo key and as the base for the data
            // directory query. processBitmap later appends the photo paths to it.
            final Uri photoUri = Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID), cursor.getString(ContactsQuery.LOOKUP_KEY));
            Uri uri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            Log.d("tag", "uri2=" + uri);

            final long rawId = cursor.getLong(ContactsQuery.RAW_CONTACTS_ID);
            // A new map is built for every bind and captured by the four click listeners, so each
            // toggle reads this row's state. The defaults are copied out of the shared cache, so
            // writes into im never reach the cached map.
            final HashMap<String, String> im = new HashMap<String, String>();
            HashMap<String, String> hash = defaultData(getActivity());
            im.put("wechat", hash.get("wechat"));
            im.put("skype", hash.get("skype"));
            im.put("whatsapp", hash.get("whatsapp"));
            im.put("line", hash.get("line"));

            // Reads the custom "com.torsania.im" rows stored under this contact's data directory.
            Cursor c = getActivity().getContentResolver().query(uri, IMQuery.PROJECTION, IMQuery.SELECTION, null, null);

            // Only the first matching row is used. With no row, im keeps the
            // installed/not-installed defaults and gets no "id", which makes toggleIM insert
            // instead of update.
            if (c.moveToFirst()) {
                String str = c.getString(IMQuery.LINE);
                String[] v = str.split(":");
                if (v.length > 0) {
                    // The row id is kept as a decimal string because toggleIM passes it as a
                    // selection argument.
                    im.put("id", ""+c.getLong(IMQuery.ID));
                    im.put("wechat", c.getString(IMQuery.WECHAT));
                    im.put("skype", c.getString(IMQuery.SKYPE));
                    im.put("whatsapp", c.getString(IMQuery.WHATSAPP));
                    im.put("line", c.getString(IMQuery.LINE));

                }
            }
            c.close();

            // Only the text before the first colon counts, so "on:none" draws the icon fully
            // opaque and anything else draws it faded.
            if (im.get("wechat").split(":")[0].equals("on")) {
                holder.wechatIcon.setAlpha(1.0f);
            } else {
                holder.wechatIcon.setAlpha(0.3f);
            }

            holder.wechatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleIM(holder.wechatIcon, "wechat", im, rawId);
                }
            });

            if (im.get("skype").split(":")[0].equals("on")) {
                holder.skypeIcon.setAlpha(1.0f);
            } else {
                holder.skypeIcon.setAlpha(.3f);
            }

            holder.skypeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleIM(holder.skypeIcon, "skype", im, rawId);
                }
            });

            if (im.get("whatsapp").split(":")[0].equals("on")) {
                holder.whatsappIcon.setAlpha(1.0f);
            } else {
                holder.whatsappIcon.setAlpha(.3f);
            }

            holder.whatsappIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleIM(holder.whatsappIcon, "whatsapp", im, rawId);
                }
            });

            if (im.get("line").split(":")[0].equals("on")) {
                holder.lineIcon.setAlpha(1.0f);
            } else {
                holder.lineIcon.setAlpha(.3f);
            }

            holder.lineIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleIM(holder.lineIcon, "line", im, rawId);
                }
            });

            // Lists every phone number of the contact. With no numbers the dialog shows only its
            // title. lookupContact resolves the lookup URI to the contact's current URI first.
            holder.messageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri phoneBookUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), photoUri);
                    Uri phoneBookUri2 = Uri.withAppendedPath(phoneBookUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    String sel = "mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                    final Cursor c2 = getActivity().getContentResolver().query(phoneBookUri2, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, sel, null, null);
                    ArrayList<String> arr = new ArrayList<>();

                    if (c2.moveToFirst()) {
                        do {
                            arr.add(c2.getString(0));
                        } while (c2.moveToNext());
                    }
                    c2.close();
                    final String[] numbers = arr.toArray(new String[arr.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Send SMS To");
                    builder.setItems(numbers, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String phoneNumber = numbers[which];
                            // An "sms:" URI with ACTION_VIEW lets the messaging app open a
                            // conversation with the chosen number.
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                            startActivity(sendIntent);
                        }
                    });
                    builder.show();
                }
            });

            // Sets the text in the names view
            final String displayName = cursor.getString(ContactsQuery.DISPLAY_NAME);
            int startIndex = indexOfSearchQuery(displayName);

            if (startIndex == -1) {
                // If the user didn't do a search, or the search string didn't match a display
                // name, show the display name without highlighting
                holder.text1.setText(displayName);

            } else {
                // If the search string matched the display name, applies a SpannableString to
                // highlight the search string with the displayed display name

                // Wraps the display name in the SPannableString
                final SpannableString highlightedName = new SpannableString(displayName);

                // Sets the span to start at the starting point of the match and end at "length"
                // characters beyond the starting point
                highlightedName.setSpan(highlightTextSpan, startIndex,
                        startIndex + mSearchTerm.length(), 0);

                // Binds the SpannableString to the display name View object
                holder.text1.setText(highlightedName);
            }

            // Passes the lookup URI, the Uri type processBitmap expects.
            mImageLoader.loadImage(photoUri, holder.icon);
        }

        private void toggleIM(final ImageButton btn, String type, HashMap<String, String> im, long rawId) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // The stored value has the form "state:suffix". Only the part before the first colon
            // decides the state, and the suffix is carried over unchanged, so "on:none" becomes
            // "off:none" and "off:none" becomes "on:none". A value with no colon would make index
            // 1 throw here.
            boolean toggle = !im.get(type).split(":")[0].equals("on");
            String str = im.get(type).split(":")[1];
            String v = toggle ? "on:" + str : "off:" + str;
            // Maps each messenger to its column in the custom data row: wechat to data5, skype to
            // data6, whatsapp to data7. Any other type falls through to data8, which is the "line"
            // column.
            String key = type.equals("wechat") ? "data5" :
                    type.equals("skype") ? "data6" :
                            type.equals("whatsapp") ? "data7" : "data8";

            // No "id" means bindView found no row of this mimetype for the contact. A new row is
            // inserted holding all four states. im is updated first so the inserted row already
            // carries the toggled value.
            if (im.get("id") == null) {
                im.put(type, v);
                ops.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                                .withValue(ContactsContract.Data.MIMETYPE, "com.torsania.im")
                                .withValue(ContactsContract.Data.DATA2, 0)
                                .withValue(ContactsContract.Data.DATA5, im.get("wechat"))
                                .withValue(ContactsContract.Data.DATA6, im.get("skype"))
                                .withValue(ContactsContract.Data.DATA7, im.get("whatsapp"))
                                .withValue(ContactsContract.Data.DATA8, im.get("line"))
                                .build()
                );
            } else {
                // An existing row is changed in place. Only the column for this messenger is
                // written, matched by the Data _ID that bindView stored as a string in im.
                ops.add(ContentProviderOperation
                                .newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data._ID + "=?", new String[]{im.get("id")})
                                .withValue(ContactsContract.Data.DATA2, 0)
                                .withValue(key, v)
                                .build()
                );
            }
            // The button's alpha changes only after applyBatch returns. If the batch throws, the
            // button keeps its previous look and the stack trace is shown in a dialog.
            try {
                final ContentProviderResult[] res = getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                Log.d("tag", "count = " + res.length + ":" + rawId);

                // Alpha 1.0 marks "on" and 0.3 marks "off", the same convention bindView uses when
                // it first draws the row.
                if (toggle) {
                    btn.setAlpha(1.0f);
                } else {
                    btn.setAlpha(.3f);
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Error");
                builder.setMessage(exceptionAsString);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * The indexer is pointed at the new cursor before the adapter switches, so section lookups
         * never use a cursor the list no longer shows.
         */
        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Update the AlphabetIndexer with new cursor as well
            mAlphabetIndexer.setCursor(newCursor);

            return super.swapCursor(newCursor);
        }

        @Override
        public int getCount() {
            // If there's no cursor, return 0. Otherwise, return the count returned by the
            // ListView implementation.
            return getCursor() == null ? 0 : super.getCount();
        }

        @Override
        public Object[] getSections() {
            return mAlphabetIndexer.getSections();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // If there's no cursor, return 0; otherwise, return the result from AlphabetIndexer.
            return getCursor() == null ? 0 : mAlphabetIndexer.getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            // If there's no cursor, return 0; otherwise, return the result from AlphabetIndexer.
            return getCursor() == null ? 0 : mAlphabetIndexer.getSectionForPosition(position);
        }

    }

    /**
     * This interface defines constants for the Cursor and CursorLoader, based on constants defined
     * in the {@link android.provider.ContactsContract.Contacts} class.
     */
    public interface ContactsQuery {

        // An identifier for the loader
        final static int QUERY_ID = 1;

        // A content URI for the Contacts table
        @SuppressWarnings("deprecation")
        final static Uri CONTENT_URI = Contacts.CONTENT_URI;

        // The search/filter query Uri
        @SuppressLint("InlinedApi")
        @SuppressWarnings("deprecation")
        final static Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
        // The selection clause for the CursorLoader query. The search criteria defined here
        // restrict results to contacts that have a display name and are linked to visible groups.
        // Notice that the search on the string provided by the user is implemented by appending
        // the search string to CONTENT_FILTER_URI.

        @SuppressLint("InlinedApi")
        final static String SELECTION =
                (Utils.hasHoneycomb() ?
                        Contacts.DISPLAY_NAME_PRIMARY :
                        Contacts.DISPLAY_NAME) + "<>''" + " AND "
                        + Contacts.IN_VISIBLE_GROUP + "=1";

        // The desired sort order for the returned Cursor. In Android 3.0 and later, the primary
        // sort key allows for localization. In earlier versions. use the display name as the sort
        // key.
        @SuppressLint("InlinedApi")
        final static String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY : Contacts.DISPLAY_NAME;

        // The projection for the CursorLoader query. This is a list of columns that the Contacts
        // Provider should return in the Cursor
        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {

                // The contact's row id
                Contacts._ID,

                // A pointer to the contact that is guaranteed to be more permanent than _ID. Given
                // a contact's current _ID value and LOOKUP_KEY, the Contacts Provider can generate
                // a "permanent" contact URI
                Contacts.LOOKUP_KEY,

                // In platform version 3.0 and later, the Contacts table contains
                // DISPLAY_NAME_PRIMARY, which either contains the contact's displayable name or
                // some other useful identifier such as an email address. This column isn't
                // available in earlier versions of Android, so you must use Contacts.DISPLAY_NAME
                // instead.
                Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,

                // In Android version 3.0 and later, the thumbnail image is pointed to by
                // PHOTO_THUMBNAIL_URI. In earlier versions, there is no direct pointer; instead,
                // you generate the pointer from the contact's ID value and constants defined in
                // android.provider.ContactsContract.Contacts.
                Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID,

                // The sort order column for the returned Cursor, used by the AlphabetIndexer
                SORT_ORDER,
                Contacts.NAME_RAW_CONTACT_ID
        };

        // The query column numbers which map to each value in the projection
        final static int ID = 0;
        /**
         * These indexes must follow PROJECTION order. Index 5 reads the sixth projection entry,
         * the raw contact that toggleIM inserts a messenger row for.
         */
        final static int LOOKUP_KEY = 1;
        final static int DISPLAY_NAME = 2;
        final static int PHOTO_THUMBNAIL_DATA = 3;
        final static int SORT_KEY = 4;
        final static int RAW_CONTACTS_ID = 5;
    }

    /**
     * Columns of the custom data row. Each messenger column holds a "state:suffix" string.
     */
    public interface IMQuery {
        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {
                ContactsContract.Data._ID, //0
                ContactsContract.Data.DATA5, // wechat -- 1
                ContactsContract.Data.DATA6, // skype -- 2
                ContactsContract.Data.DATA7, // whatsapp -- 3
                ContactsContract.Data.DATA8, // line -- 4
        };

        /**
         * This mimetype must equal the one toggleIM inserts, or rows it writes are never read
         * back.
         */
        @SuppressLint("InlinedApi")
        String SELECTION = ContactsContract.Data.MIMETYPE + "='com.torsania.im'";

        // The query column numbers which map to each value in the projection
        final static int ID = 0;
        final static int WECHAT = 1;
        final static int SKYPE = 2;
        final static int WHATSAPP = 3;
        final static int LINE = 4;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The search term is URI-encoded before it is appended to the filter URI; for example "a
        // b" becomes "a%20b".
        final Uri baseUri;
        if (mSearchTerm == null) {
            // Since there's no search string, we'll just use the main CONTENT_URI and build the
            // necessary query directly.
            baseUri = ContactsQuery.CONTENT_URI;
        } else {
            // Since there's a search string, we'll use the special filter Uri/
            baseUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mSearchTerm));
        }

        // Only QUERY_ID gets a loader; any other id returns null.
        return (id == ContactsQuery.QUERY_ID) ? new CursorLoader(
                getActivity(),
                baseUri,
                ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION,
                null,
                ContactsQuery.SORT_ORDER
        ) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("tag", "on load finished");
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }


    /**
     * getDimension converts the resolved theme value to pixels with the display metrics; the
     * result sets the ImageLoader's image size.
     */
    private int getListPreferredItemHeight() {
        final TypedValue typedValue = new TypedValue();

        // Resolve the theme attribute into typedValue
        getActivity().getTheme().resolveAttribute(
                100, typedValue, true);

        // Create a new DisplayMetrics object
        final DisplayMetrics metrics = new DisplayMetrics();

        // Populate the DisplayMetrics
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return theme value based on DisplayMetrics
        return (int) typedValue.getDimension(metrics);
    }


    /**
     * Decode and sample down a bitmap from a file to the requested width and height.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(Uri contactUri, int imageSize) {
        // The fragment may already be detached when this is called, in which case no activity is
        // available and null is returned.
        if (isAdded() && getActivity() != null) {
            final ContentResolver contentResolver = getActivity().getContentResolver();

            // Instantiates an AssetFileDescriptor. Given a content Uri pointing to an image file,
            // the ContentResolver can return an AssetFileDescriptor for the file.
            AssetFileDescriptor afd = null;
            Bitmap contactPhoto = null;

            // This "try" block catches an Exception if the file descriptor returned from the Contacts
            // Provider doesn't point to an existing file.
            if (Utils.hasICS()) {

                try {
                    Uri thumbUri;
                    // Builds the Uri of the contact's full-size display photo.
                    thumbUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);

                    // Retrieves a file descriptor from the Contacts Provider. To learn more about this
                    // feature, read the reference documentation for
                    // ContentResolver#openAssetFileDescriptor.
                    afd = contentResolver.openAssetFileDescriptor(thumbUri, "r");

                    // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
                    // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
                    if (afd != null) {
                        contactPhoto = ImageLoader.decodeSampledBitmapFromDescriptor(
                                afd.getFileDescriptor(), imageSize, imageSize);
                        // Returning inside try still runs the finally block, so the descriptor is
                        // closed.
                        return contactPhoto;
                    }

                } catch (FileNotFoundException e) {

                    // If the file pointed to by the thumbnail URI doesn't exist, or the file can't be
                    // opened in "read" mode, ContentResolver.openAssetFileDescriptor throws a
                    // FileNotFoundException.

                } finally {
                    // If an AssetFileDescriptor was returned, try to close it
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            // Closing a file descriptor might cause an IOException if the file is
                            // already closed. Nothing extra is needed to handle this.
                        }
                    }
                }
            }

            try {
                // Fallback thumbnail; a contact with no photo ends in FileNotFoundException or a
                // null descriptor, and null is returned.
                Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);

                // Retrieves a file descriptor from the Contacts Provider. To learn more about this
                // feature, read the reference documentation for
                // ContentResolver#openAssetFileDescriptor.
                afd = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");

                // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
                // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
                if (afd != null) {
                    contactPhoto = ImageLoader.decodeSampledBitmapFromDescriptor(
                            afd.getFileDescriptor(), imageSize, imageSize);
                }

            } catch (FileNotFoundException e) {

                // If the file pointed to by the thumbnail URI doesn't exist, or the file can't be
                // opened in "read" mode, ContentResolver.openAssetFileDescriptor throws a
                // FileNotFoundException.

            } finally {
                // If an AssetFileDescriptor was returned, try to close it
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        // Closing a file descriptor might cause an IOException if the file is
                        // already closed. Nothing extra is needed to handle this.
                    }
                }
            }
            return contactPhoto;
        }
        return null;
    }
}
