/*
 * Shows one contact's photo, given and family name, phone numbers, postal addresses, emails and
 * four messaging buttons, and lets the user edit the contact or call a listed number. setContact
 * resolves the URI, starts the photo load and the first loader; onLoadFinished then chains five
 * queries (name, phone, address, email, IM), each destroying its own loader and starting the next.
 * Phone, address and email rows build up in contactInfo, which backs the list adapter, and the
 * list is refreshed only once, after the IM query. The IM query fills imData, which updateIMButton
 * reads to enable the buttons and set their click handlers. onCreate and onCreateView must both
 * run before setContact, because it uses mImageLoader and mImageButton.
 */
package com.torsania.torsania;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the loader callbacks for all five query ids and as the click listener for the detail
 * list.
 */
public class ContactDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemClickListener {
    private static final String TAG = "ContactDetailFragment";


    /**
     * One key serves both the fragment arguments and the saved instance state, so
     * onActivityCreated reads it the same way in both cases.
     */
    public static final String EXTRA_CONTACT_URI = "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";


    /**
     * The 0,0 coordinates are a placeholder; the map search runs on the query string that follows.
     */
    private static final String GEO_URI_SCHEME_PREFIX = "geo:0,0?q=";

    /**
     * Stays null when no contact could be resolved. onCreateLoader, the edit button and
     * onSaveInstanceState all read it.
     */
    private Uri mContactUri;
    private ListView mListView;
    private ImageLoader mImageLoader;
    private ImageButton mImageButton;
    private Button mEditButton;

    /**
     * Backing list for the SimpleAdapter. Each map has "section" ("0" phone, "1" address, "2"
     * email), "label" and "value". setContact clears it and the loader callbacks add to it.
     */
    private ArrayList<HashMap<String,String>> contactInfo = new ArrayList<HashMap<String, String>>();
    private TextView firstName;
    private TextView lastName;
    /**
     * Holds one "flag:id" string per key ("wechat", "skype", "whatsapp", "line"). It starts from
     * defaults, and the IM query may overwrite it.
     */
    private HashMap<String,String> imData;
    private ImageButton wechatButton;
    private ImageButton skypeButton;
    private ImageButton whatsappButton;
    private ImageButton lineButton;

    /**
     * Package checked, launched or opened in the store by lineButton.
     */
    public static final String PACKAGE_NAME = "jp.naver.line.android";


    /**
     * Factory method to generate a new instance of the fragment given a base URI pointing to a
     * contact.
     *
     * @param contactUri A URI pointing to a contact
     * @return A fully-initialized ContactDetailFragment.
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        final ContactDetailFragment fragment = new ContactDetailFragment();
        final Bundle args = new Bundle();
        // onActivityCreated reads this argument back when the fragment is first created with no
        // saved state.
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets this fragment to display the contact with the {@link ContactsContract.Contacts#LOOKUP_KEY}
     * supplied as {@param contactLookupUri}. Analagous to calling "newInstance" with the URI,
     * but can be used after the UI layout is inflated already and the fragment is running.
     *
     * @param contactLookupUri The {@link ContactsContract.Contacts#LOOKUP_KEY} of the contact to
     *                         display, in a URI format (i.e. like
     *                         Contacts.CONTENT_LOOKUP_URI/[lookupKey])
     */
    public void setContact(Uri contactLookupUri) {
        // Clears rows left from a previously shown contact. The list does not redraw until the IM
        // query calls notifyDataSetChanged.
        contactInfo.clear();

        if (Utils.hasHoneycomb()) {
            // On Honeycomb and later the lookup URI is used as is, and loaders query it directly.
            mContactUri = contactLookupUri;
        } else {
            // Older platforms need the lookup URI resolved to a contact URI first
            mContactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(),
                    contactLookupUri);
        }

        // Null when the argument was null or the lookup found no contact; in that case no photo or
        // query is started.
        if (mContactUri != null) {
            mImageLoader.loadImage(mContactUri, mImageButton);
            mImageButton.setVisibility(View.VISIBLE);

            // Starts only the name query; onLoadFinished starts each later query in turn.
            getLoaderManager().initLoader(ContactDetailQuery.QUERY_ID, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Decodes photos at 40% of the screen width; processBitmap runs off the main thread.
        mImageLoader = new ImageLoader(getActivity(), getLargestScreenDimension()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // This gets called in a background thread and passed the data from
                // ImageLoader.loadImage().
                return loadContactPhoto((Uri) data, getImageSize());
            }
        };

        // Defaults mean updateIMButton finds all four keys even when the contact has no IM row.
        imData = ContactFragment.defaultData(getActivity());
        // Set a placeholder loading image for the image loader
        mImageLoader.setLoadingImage(R.drawable.ph_bk);

        // Turns off the fade-in animation when a loaded photo replaces the placeholder.
        mImageLoader.setImageFadeIn(false);
        // Add a cache to the image loader
        mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);
    }

    /**
     * Despite the name, the result is 40% of the screen width in pixels. For example, a 1080 px
     * wide screen gives 432.
     */
    private int getLargestScreenDimension() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) (metrics.widthPixels * 0.4f);
    }

    /**
     * Loads the contact's photo, trying the high-res display photo first on ICS and later,
     * then falling back to the thumbnail photo.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(Uri contactUri, int imageSize) {
        // The background decode can finish after the fragment is detached. Returning null gives no
        // bitmap instead of touching a missing activity.
        if (!isAdded() || getActivity() == null) {
            return null;
        }

        final ContentResolver contentResolver = getActivity().getContentResolver();


        // The high-resolution display photo exists only from ICS onward; older platforms go
        // straight to the thumbnail.
        if (Utils.hasICS()) {
            AssetFileDescriptor afd = null;
            try {
                // Asks for the full-size display photo stored for the contact.
                final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
                afd = contentResolver.openAssetFileDescriptor(photoUri, "r");
                if (afd != null) {
                    return ImageLoader.decodeSampledBitmapFromDescriptor(
                            afd.getFileDescriptor(), imageSize, imageSize);
                }
            } catch (FileNotFoundException e) {
            } finally {
                // Runs even after a successful return, so the descriptor is always closed. A
                // missing photo raises FileNotFoundException, which is ignored so the thumbnail is
                // tried next.
                try {
                    if (afd != null) {
                        afd.close();
                    }
                } catch (IOException e) {
                }
            }

        }

        {
            // Thumbnail fallback, reached on pre-ICS platforms or when no display photo could be
            // opened.
            final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
            AssetFileDescriptor afd = null;

            try {
                afd = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
                if (afd != null) {
                    return ImageLoader.decodeSampledBitmapFromDescriptor(
                            afd.getFileDescriptor(), imageSize, imageSize);
                }
            } catch (FileNotFoundException e) {
            } finally {
                try {
                    if (afd != null) {
                        afd.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        // Neither photo could be opened, so the loader keeps its placeholder.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View detailView = inflater.inflate(R.layout.fragment_contact_detail, container,
                false);
        mImageButton = (ImageButton) detailView.findViewById(R.id.imageButton);
        mEditButton = (Button) detailView.findViewById(R.id.editButton);
        // Replaces this fragment with the editor for the current contact; with the back stack
        // entry, Back returns here.
        mEditButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {


                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Passes mContactUri as it stands, which is null when no contact was resolved.
                ft.replace(R.id.contact_container, EditContactFragment.newInstance(mContactUri), TAG);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        mListView = (ListView) detailView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);

        // Binds each map's "label" and "value" entries to the item views. The adapter keeps a
        // reference to contactInfo, so rows added later appear after notifyDataSetChanged.
        final SimpleAdapter adapter = new SimpleAdapter(
                getActivity(),
                contactInfo,
                R.layout.contact_detail_item,
                new String[] {"label","value"},
                new int[] {R.id.label,R.id.value});
        mListView.setAdapter(adapter);

        // The first-name and last-name rows reuse the label/value item layout; only the value
        // views are kept for the name query to fill.
        LinearLayout inflatedLayout = (LinearLayout) detailView.findViewById(R.id.firstName);
        TextView textLabel = (TextView) inflatedLayout.findViewById(R.id.label);
        textLabel.setText(R.string.first_name);
        firstName = (TextView) inflatedLayout.findViewById(R.id.value);

        inflatedLayout = (LinearLayout) detailView.findViewById(R.id.lastName);
        textLabel = (TextView) inflatedLayout.findViewById(R.id.label);
        textLabel.setText(R.string.last_name);
        lastName = (TextView) inflatedLayout.findViewById(R.id.value);

        // Fields are bound here, but their state and click handlers are set only by
        // updateIMButton, after the IM query.
        wechatButton = (ImageButton) detailView.findViewById(R.id.contact01);
        skypeButton = (ImageButton) detailView.findViewById(R.id.contact02);
        whatsappButton = (ImageButton) detailView.findViewById(R.id.contact03);
        lineButton = (ImageButton) detailView.findViewById(R.id.contact04);

        return detailView;
    }

    /**
     * Returns true when the package manager has info for the given package name;
     * NameNotFoundException means it is not installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Opens the store listing for a package through a market: URI, so a missing app can be
     * installed.
     */
    private void goToMarket(String uri){
        Uri marketUri = Uri.parse("market://details?id="+ uri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW,marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    /**
     * For each key, the part of the imData value before the first colon decides the state. "on"
     * enables the button at full opacity; anything else disables it at 0.3 alpha. For example,
     * "on:none" gives an enabled button, and "off:abc" a dimmed one that ignores clicks. Click
     * handlers are set in either case, but a disabled button does not fire them.
     */
    private void updateIMButton(){
        if (imData.get("wechat").split(":")[0].equals("on")) {
            wechatButton.setAlpha(1.0F);
            wechatButton.setEnabled(true);
        } else {
            wechatButton.setAlpha(0.3F);
            wechatButton.setEnabled(false);
        }
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An installed app is launched by its launch intent; otherwise the store listing
                // opens.
                if(appInstalledOrNot("com.tencent.mm")){
                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    startActivity(i);
                }else{
                    goToMarket("com.tencent.mm");
                }
            }
        });


        if (imData.get("skype").split(":")[0].equals("on")) {
            skypeButton.setAlpha(1.0F);
            skypeButton.setEnabled(true);
        } else {
            skypeButton.setAlpha(0.3F);
            skypeButton.setEnabled(false);
        }
        skypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(appInstalledOrNot("com.skype.raider")){
                    // "none" after the colon means no id is stored, so the app is just opened.
                    // Otherwise a chat URI is built; for example "on:abc" becomes
                    // "skype:abc?chat".
                    if(imData.get("skype").split(":")[1].equals("none")) {
                        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.skype.raider");
                        startActivity(i);
                    }else {
                        String mySkypeUri = "skype:" + imData.get("skype").split(":")[1] + "?chat";
                        Uri skypeUri = Uri.parse(mySkypeUri);
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
                        // Sets the component explicitly so the URI goes to that app's main
                        // activity and not to any other handler of the scheme.
                        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                }else{
                    goToMarket("com.skype.raider");
                }
            }
        });


        if (imData.get("whatsapp").split(":")[0].equals("on")) {
            whatsappButton.setAlpha(1.0F);
            whatsappButton.setEnabled(true);
        } else {
            whatsappButton.setAlpha(0.3F);
            whatsappButton.setEnabled(false);
        }
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(appInstalledOrNot("com.whatsapp")){
                    if(imData.get("whatsapp").split(":")[1].equals("none")){
                        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                        startActivity(i);
                    }else {
                        // The id after the colon plus a fixed suffix is matched against DATA1 in
                        // the contacts Data table. A matching row's data URI is opened in the app;
                        // no match shows an error dialog.
                        String whatsappId = imData.get("whatsapp").split(":")[1] + "@s.whatsapp.net";
                        Cursor c = getActivity().getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID}, Data.DATA1 + "=?", new String[]{whatsappId}, null);
                        if (c.moveToFirst()) {
                            // Views the matching data row by its _ID, limited to that package so
                            // the app handles it.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + c.getString(0)));
                            i.setPackage("com.whatsapp");
                            startActivity(i);
                        } else {
                            // No Data row carries that id, so the user is told the stored contact
                            // id is wrong.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.wrong_contact_id);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        // Closed on both paths, whether or not a row matched.
                        c.close();
                    }
                }else{
                    goToMarket("com.whatsapp");
                }
            }
        });

        // LINE has no id handling: when enabled, a click only launches the app or opens its store
        // listing.
        if (imData.get("line").split(":")[0].equals("on")) {
            lineButton.setAlpha(1.0F);
            lineButton.setEnabled(true);
        } else {
            lineButton.setAlpha(0.3F);
            lineButton.setEnabled(false);
        }
        lineButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(appInstalledOrNot(PACKAGE_NAME)){
                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
                    startActivity(i);
                }else{
                    goToMarket(PACKAGE_NAME);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            // New instance: takes the contact URI from the fragment arguments
            setContact(getArguments() != null ? (Uri) getArguments().getParcelable(EXTRA_CONTACT_URI) :
                    null);
        } else {
            // If this is a recreation of a previous fragment, gets the lookup URI from the
            // incoming Bundle and passes it to setContact().
            setContact((Uri) savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for onActivityCreated, which reads it back when the fragment is recreated.
        outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Every query reads the contact's Data directory; the selections separate the rows by MIME
        // type.
        final Uri uri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);

        final CursorLoader loader;
        // Each case uses the matching interface's projection and selection; an unknown id returns
        // no loader.
        switch (id) {
            case ContactDetailQuery.QUERY_ID:
                loader = new CursorLoader(getActivity(), uri, ContactDetailQuery.PROJECTION,
                        ContactDetailQuery.SELECTION, null, null);
                break;
            case ContactPhoneQuery.QUERY_ID:
                loader = new CursorLoader(getActivity(), uri, ContactPhoneQuery.PROJECTION,
                        ContactPhoneQuery.SELECTION, null, null);
                break;
            case ContactAddressQuery.QUERY_ID:
                loader = new CursorLoader(getActivity(), uri, ContactAddressQuery.PROJECTION,
                        ContactAddressQuery.SELECTION, null, null);
                break;
            case ContactEmailQuery.QUERY_ID:
                loader = new CursorLoader(getActivity(), uri, ContactEmailQuery.PROJECTION,
                        ContactEmailQuery.SELECTION, null, null);
                break;
            case ContactIMQuery.QUERY_ID:
                loader = new CursorLoader(getActivity(), uri, ContactIMQuery.PROJECTION,
                        ContactIMQuery.SELECTION, null, null);
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // No contact was resolved, so there is nothing to fill.
        if (mContactUri == null) {
            return;
        }

        // Each query chains into the next one: name, phone, address, email, IM
        switch (cursorLoader.getId()) {
            // Reads only the first structured-name row; with no such row the name fields keep
            // their text.
            case  ContactDetailQuery.QUERY_ID:
                if (cursor.moveToFirst()) {

                    firstName.setText(cursor.getString(ContactDetailQuery.GIVEN_NAME));
                    lastName.setText(cursor.getString(ContactDetailQuery.FAMILY_NAME));
                }

                Log.d(TAG, "load contact detail");
                // Destroys the finished loader and starts the next one; restartLoader replaces any
                // old loader with that id, so the phone query runs fresh.
                getLoaderManager().destroyLoader(cursorLoader.getId());
                getLoaderManager().restartLoader(ContactPhoneQuery.QUERY_ID, null, this);
                break;
            case ContactPhoneQuery.QUERY_ID:
                if (cursor.moveToFirst()) {
                    do {
                        // getTypeLabel returns the stored LABEL for a custom type, or otherwise
                        // the localized name of the standard type.
                        final CharSequence label = CommonDataKinds.Phone.getTypeLabel(
                                getResources(),
                                cursor.getInt(ContactPhoneQuery.TYPE),
                                cursor.getString(ContactPhoneQuery.LABEL));
                        HashMap<String, String> contactData = new HashMap<String, String>();
                        // Section "0" marks phone rows, which onItemClick turns into calls.
                        contactData.put("section", "0");
                        contactData.put("label", label.toString());
                        contactData.put("value", cursor.getString(ContactPhoneQuery.NUMBER));
                        contactInfo.add(contactData);
                    }while(cursor.moveToNext());
                }

                Log.d(TAG,"load contact phone");
                getLoaderManager().destroyLoader(cursorLoader.getId());
                getLoaderManager().restartLoader(ContactAddressQuery.QUERY_ID, null, this);

                break;
            case ContactAddressQuery.QUERY_ID:
                if (cursor.moveToFirst()) {
                    do {
                        final CharSequence label = CommonDataKinds.StructuredPostal.getTypeLabel(
                                getResources(),
                                cursor.getInt(ContactAddressQuery.TYPE),
                                cursor.getString(ContactAddressQuery.LABEL));
                        HashMap<String, String> contactData = new HashMap<String, String>();
                        // Address rows are section "1" and show the formatted address.
                        contactData.put("section", "1");
                        contactData.put("label", label.toString());
                        contactData.put("value", cursor.getString(ContactAddressQuery.ADDRESS));
                        contactInfo.add(contactData);
                    }while(cursor.moveToNext());
                }

                Log.d(TAG,"load contact address");
                getLoaderManager().destroyLoader(cursorLoader.getId());
                getLoaderManager().restartLoader(ContactEmailQuery.QUERY_ID, null, this);
                break;
            case ContactEmailQuery.QUERY_ID:
                if (cursor.moveToFirst()) {
                    do {
                        final CharSequence label = CommonDataKinds.Email.getTypeLabel(
                                getResources(),
                                cursor.getInt(ContactEmailQuery.TYPE),
                                cursor.getString(ContactEmailQuery.LABEL));
                        HashMap<String, String> contactData = new HashMap<String, String>();
                        // Email rows are section "2"; taps on them do nothing.
                        contactData.put("section", "2");
                        contactData.put("label", label.toString());
                        contactData.put("value", cursor.getString(ContactEmailQuery.ADDRESS));
                        contactInfo.add(contactData);
                    }while(cursor.moveToNext());
                }

                Log.d(TAG, "load contact email");
                getLoaderManager().destroyLoader(cursorLoader.getId());
                getLoaderManager().restartLoader(ContactIMQuery.QUERY_ID,null,this);
            break;
            case ContactIMQuery.QUERY_ID:
                // Only the first IM row is read; its four values replace the defaults in imData.
                if(cursor.moveToFirst()){
                    if(cursor.getString(ContactIMQuery.LINE).split(":").length > 0) {
                        imData.put("wechat",cursor.getString(ContactIMQuery.WECHAT));
                        imData.put("skype",cursor.getString(ContactIMQuery.SKYPE) );
                        imData.put("whatsapp",cursor.getString(ContactIMQuery.WHATSAPP));
                        imData.put("line", cursor.getString(ContactIMQuery.LINE));
                    }
                }
                Log.d(TAG,"load contact IM");
                Log.d(TAG,"im = " + imData.toString());
                getLoaderManager().destroyLoader(cursorLoader.getId());
                // Notified once, after the last query, so phone, address and email rows show at
                // the same time.
                BaseAdapter adapter = (BaseAdapter) mListView.getAdapter();
                adapter.notifyDataSetChanged();
                // Runs after imData is final, so the buttons reflect the loaded values or the
                // defaults.
                updateIMButton();
                break;
        }
    }

    /**
     * Nothing to release: cursors are read right away in onLoadFinished, not kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // no-op
    }

    /**
     * Constructs a geo URI used to find the contact's address on a map.
     *
     * @param postalAddress The postal address to display on the map
     * @return Geo URI containing the contact's address
     */
    private Uri constructGeoUri(String postalAddress) {
        // Encodes postalAddress to ensure parsing of the resulting Uri object works
        // properly. e.g. Addresses with ampersands (= URL query separator) that aren't escaped
        // would cause parsing issues.
        return Uri.parse(GEO_URI_SCHEME_PREFIX + Uri.encode(postalAddress));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The list has no header rows, so position indexes contactInfo directly.
        final HashMap<String,String> info = contactInfo.get(position);
        // Only phone rows (section "0") respond. ACTION_CALL places the call straight away,
        // without opening the dialer first.
        if(info.get("section").equals("0")) {
            String phone = info.get("value");
            String number = "tel:" + phone;
            final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
            startActivity(callIntent);
        }
    }

    /**
     * QUERY_ID selects the case in the loader callbacks. The column constants are indexes into
     * PROJECTION and must match its order.
     */
    public interface ContactDetailQuery {
        int QUERY_ID = 0;
        /**
         * Suppresses the lint check for newer-API constants used in the projection.
         */
        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {
                Contacts._ID,
                CommonDataKinds.StructuredName.GIVEN_NAME,
                CommonDataKinds.StructuredName.FAMILY_NAME,
                CommonDataKinds.StructuredName.RAW_CONTACT_ID
        };

        final static String SELECTION =
                Data.MIMETYPE + "='" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";

        int ID = 0;
        int GIVEN_NAME = 1;
        int FAMILY_NAME = 2;
        int RAW_CONTACT_ID = 3;

    }

    public interface ContactPhoneQuery{
        /**
         * Ids 0 to 4 only need to be distinct; the order of the chain comes from onLoadFinished,
         * not from these values.
         */
        int QUERY_ID = 1;
        final static String[] PROJECTION = {
                Phone._ID,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                Phone.RAW_CONTACT_ID
        };

        final static String SELECTION =
                Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";

        int ID = 0;
        int NUMBER = 1;
        int TYPE = 2;
        int LABEL = 3;
        int RAW_CONTACT_ID = 4;
    }

    public interface ContactAddressQuery{
        int QUERY_ID = 2;
        final static String[] PROJECTION = {
                StructuredPostal._ID,
                StructuredPostal.FORMATTED_ADDRESS,
                StructuredPostal.TYPE,
                StructuredPostal.LABEL,
                StructuredPostal.RAW_CONTACT_ID
        };

        final static String SELECTION =
                Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "'";

        int ID = 0;
        int ADDRESS = 1;
        int TYPE = 2;
        int LABEL = 3;
        int RAW_CONTACT_ID = 4;
    }

    public interface ContactEmailQuery{
        int QUERY_ID = 3;
        final static String[] PROJECTION = {
                Email._ID,
                Email.ADDRESS,
                Email.TYPE,
                Email.LABEL,
                Email.RAW_CONTACT_ID
        };

        final static String SELECTION =
                Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";

        int ID = 0;
        int ADDRESS = 1;
        int TYPE = 2;
        int LABEL = 3;
        int RAW_CONTACT_ID = 4;
    }

    /**
     * Reads the custom com.torsania.im rows. DATA5 to DATA8 hold the WeChat, Skype, WhatsApp and
     * LINE values, each in the "flag:id" form that updateIMButton splits.
     */
    public interface ContactIMQuery{
        int QUERY_ID = 4;
        final static String[] PROJECTION = {
                Data._ID,
                Data.DATA5,
                Data.DATA6,
                Data.DATA7,
                Data.DATA8
        };

        final static String SELECTION =
                Data.MIMETYPE + "='com.torsania.im'";

        /**
         * Indexes 1 to 4 are copied into imData under "wechat", "skype", "whatsapp" and "line" in
         * onLoadFinished.
         */
        int ID = 0;
        int WECHAT = 1;
        int SKYPE = 2;
        int WHATSAPP = 3;
        int LINE = 4;
    }
}
