/*
 * Edits one device contact, or creates a new one, using first and last name fields, a photo, four
 * IM icons and a list of phone, address and email rows. setContact resets the form. For an
 * existing contact it starts a chain of cursor loaders (name, phones, addresses, emails, IM),
 * where each finished load fills the form and starts the next, so the rows end up grouped by
 * section with an add footer last. The list rows are HashMaps shared by reference between the
 * adapter, the text and spinner listeners that write edits back into them, and saveContact or
 * updateContact, which turn them into one batch of ContentProviderOperations. IM values come back
 * from AddIMFragment through onIMDataChanged, and DeleteFragment confirms a deletion before
 * onDeleteContact removes the contact.
 */
package com.torsania.torsania;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the cursor loader callbacks that drive the loading chain, the list click that opens
 * the add menu from the footer, and the two dialog listener interfaces the dialogs call back into.
 */
public class EditContactFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        AddIMFragment.OnFragmentInteractionListener, DeleteFragment.OnFragmentInteractionListener{

    private static final String TAG = "EditContactFragment";
    /**
     * Key for the contact URI in both the fragment arguments and the saved state; newInstance and
     * onSaveInstanceState write it, and onActivityCreated reads it from whichever bundle applies.
     */
    public static final String EXTRA_CONTACT_URI =
            "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";
    /**
     * Created in onCreate; it fills mImageButton with the contact photo through the processBitmap
     * override, which calls loadContactPhoto.
     */
    private ImageLoader mImageLoader;
    private ListView mListView;
    private Button mAddButton, mDeleteButton, mEditButton;
    private EditText firstName, lastName;
    /**
     * The four IM icons, lit or dimmed by updateIM according to imData.
     */
    private ImageView weChatImageView, skypeImageView, whatsappImageView, lineImageView;
    /**
     * IM values keyed by wechat, skype, whatsapp and line, plus id once an existing IM row has
     * loaded; setContact and onIMDataChanged replace the whole map, updateIM reads it, and the
     * save paths write it to the IM data row.
     */
    private HashMap<String, String> imData;

    /**
     * Created in onCreate, before any view exists, so setContact and onCreateView can both rely on
     * it.
     */
    private CustomAdapter mAdapter;
    private Uri mContactUri;
    private ImageButton mImageButton;
    /**
     * Number of phone, address and email rows currently in the list; onItemClick adds them up to
     * find insert positions, so they must stay in step with the adapter's rows, and setContact
     * resets them to zero.
     */
    private int phoneCount = 0;
    private int addressCount = 0;
    private int emailCount = 0;
    /**
     * Set once a save or update begins, after which onLoadFinished ignores any further cursor
     * deliveries instead of appending rows to a form being saved.
     */
    private Boolean finishEditing = false;
    private Activity mActivity;
    /**
     * Type constants offered by each row's spinner, in spinner order; a spinner position indexes
     * these lists, and a row's label holds the chosen constant as a decimal string.
     */
    private ArrayList<Integer> mContactPhoneTypes;
    private ArrayList<Integer> mContactEmailTypes;
    private ArrayList<Integer> mContactAddressTypes;
    /**
     * Data _ID of the structured name row and the raw contact id, both taken from the name cursor;
     * updateContact needs the first to update the name and the second to attach rows added in this
     * session.
     */
    private long detailId,rawContactId;

    /**
     * Passing the URI through the arguments bundle lets onActivityCreated read it again when the
     * framework recreates the fragment.
     */
    public static EditContactFragment newInstance(Uri contactUri) {
        final EditContactFragment fragment = new EditContactFragment();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets every piece of form state before loading, so it serves both to open a contact and,
     * with null, to clear the form for a new one. With a URI only the name loader is started here,
     * and the rest follow from onLoadFinished. With null no loader runs, so the add footer is
     * appended right away instead of after the email rows.
     */
    public void setContact(Uri contactLookupUri) {
        mAdapter.cleanData();
        phoneCount = addressCount = emailCount = 0;
        // Fresh defaults each time, so IM values from a previously shown contact don't carry over;
        // a loaded IM row replaces them later.
        imData = ContactFragment.defaultData(getActivity());
        firstName.setText("");
        lastName.setText("");
        if(contactLookupUri == null) {
            mDeleteButton.setVisibility(View.INVISIBLE);
        }
        // When Utils.hasHoneycomb() is true the URI is used as given; otherwise it is resolved
        // through ContactsContract.Contacts.lookupContact, and a null result takes the new-contact
        // branch below.
        if (Utils.hasHoneycomb()) {
            mContactUri = contactLookupUri;
        } else {
            mContactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(),
                    contactLookupUri);
        }
        if(mContactUri != null) {
            mImageLoader.loadImage(mContactUri, mImageButton);
            mImageButton.setVisibility(View.VISIBLE);
            // restartLoader discards any earlier load under the same id, so opening a contact
            // again starts the chain from the beginning.
            getLoaderManager().restartLoader(ContactDetailFragment.ContactDetailQuery.QUERY_ID, null, this);
        } else {
            // The footer carries section "2", but footers are recognised by their type alone in
            // getItemViewType, onItemClick and the save loops.
            addFooter(getResources().getString(R.string.add), "2");
        }
    }


    /**
     * Footers are ordinary row maps whose type is "footer"; the adapter draws them with the
     * separator layout, and saveContact and updateContact skip them.
     */
    private void addFooter(String s, String section) {
        //Add Button in the footer
        HashMap<String, String> buttonMap = new HashMap<String, String>();
        buttonMap.put("type", "footer");
        buttonMap.put("value", s);
        buttonMap.put("section", section);
        mAdapter.addSectionHeaderItem(buttonMap);
    }

    /**
     * The spinner type lists, the image loader and the adapter are built here rather than in
     * onCreateView, so they exist before onActivityCreated calls setContact.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize phone number type
        mContactPhoneTypes = new ArrayList<Integer>();
        // Phone spinner order is home, work, mobile, other, which are the platform constants 1, 3,
        // 2 and 7, so a stored label of "2" maps to spinner position 2.
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        mContactPhoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        Log.d(TAG, "phone types = " + mContactPhoneTypes.toString());

        // Initialize email type
        mContactEmailTypes = new ArrayList<Integer>();
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
        mContactEmailTypes.add(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
        Log.d(TAG, "email types = " + mContactPhoneTypes.toString());

        // Initialize address type
        mContactAddressTypes = new ArrayList<Integer>();
        // Addresses offer only three types, so their spinner has three entries.
        mContactAddressTypes.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
        mContactAddressTypes.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        mContactAddressTypes.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
        Log.d(TAG, "address types = " + mContactPhoneTypes.toString());

        // The loader is sized from getLargestScreenDimension, and processBitmap is the hook
        // through which it asks this fragment to produce the bitmap for a URI.
        mImageLoader = new ImageLoader(getActivity(), getLargestScreenDimension()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // The loader passes back the object given to loadImage, which in this fragment is
                // always mContactUri, so the cast to Uri holds for these calls.
                return loadContactPhoto((Uri) data, getImageSize());
            }
        };

        // Set a placeholder loading image for the image loader
        mImageLoader.setLoadingImage(R.drawable.ph_bk);

        // Disable fade-in animation when image is loaded
        mImageLoader.setImageFadeIn(false);
        mAdapter = new CustomAdapter(getActivity());
    }

    /**
     * Only the width is used. Example: a display 1080 pixels wide gives (int) (0.4 × 1080) = 432.
     */
    private int getLargestScreenDimension() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return (int) (0.4f*width);
    }

    /**
     * Called from the image loader to load and scale the contact photo in the background.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(Uri photoData, int imageSize) {

        // Ensures the Fragment is still added to an activity. As this method is called in a
        // background thread, there's the possibility the Fragment is no longer attached and
        // added to an activity. If so, no need to spawn background processing.
        if (!isAdded() || getActivity() == null) {
            return null;
        }
        AssetFileDescriptor afd = null;
        // Instantiates an AssetFileDescriptor. Given a content Uri pointing to an image file,
        // the ContentResolver can return an AssetFileDescriptor for the file.
        Bitmap contactPhotoBitmap = null;

        // If Android 4.0 or later
        if (Utils.hasICS()) {

            // Creates a holder for the URI of the full-size photo.
            Uri thumbUri = Uri.withAppendedPath(
                    photoData, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            try {
                // Retrieves a file descriptor from the contact photo file.
                afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");

                // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
                // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
                if (afd != null) {
                    contactPhotoBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
                            afd.getFileDescriptor(), imageSize, imageSize);
                    // Returning here skips the thumbnail path below; the finally block still
                    // closes the descriptor before the method returns.
                    return contactPhotoBitmap;
                }
            } catch (FileNotFoundException e) {
                // Falls back to the thumbnail below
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

        // Falls back to the contact's thumbnail photo
        try {
            // Reached before Android 4.0, when the full-size photo could not be opened, or when no
            // descriptor came back; CONTENT_DIRECTORY addresses the smaller photo stored with the
            // contact itself.
            Uri thumbUri;
            thumbUri = Uri.withAppendedPath(
                    photoData, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            if (afd != null) {
                contactPhotoBitmap =
                        ImageLoader.decodeSampledBitmapFromDescriptor(
                                afd.getFileDescriptor(), imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
            // Displays an an empty contact photo if no photo is available
        } finally {
            if(afd != null) {
                try {
                    afd.close();
                } catch (IOException ie) {

                }
            }

        }

        // Returns the resized Bitmap object
        return contactPhotoBitmap;
    }

    /**
     * Only binds views and listeners here; no contact data appears until setContact runs from
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_contact, container, false);
        mImageButton = (ImageButton)v.findViewById(R.id.imageButton);
        mAddButton = (Button) v.findViewById(R.id.addButton);
        // Captured because inside the anonymous listeners below, this refers to the listener
        // rather than the fragment.
        final EditContactFragment fragment = this;
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                AddIMFragment editNameDialog = new AddIMFragment();
                // The dialog gets this fragment as listener and target plus the current imData
                // map, and its result comes back through onIMDataChanged.
                editNameDialog.setListener(fragment);
                editNameDialog.setTargetFragment(fragment, 0);
                editNameDialog.setImData(imData);
                editNameDialog.show(fm, "fragment_edit_name");
            }
        });
        mEditButton = (Button) v.findViewById(R.id.editButton);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mContactUri tells which mode the form is in: non-null once an existing contact
                // was set, null for a new contact.
                if(mContactUri != null) {
                    updateContact();
                } else {
                    saveContact();
                }
            }
        });
        mDeleteButton = (Button) v.findViewById(R.id.deleteButton);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteAlert();
            }
        });
        mListView = (ListView) v.findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // Both name fields reuse one included layout with a label and a value view, so each is
        // looked up inside its own container to get the right pair.
        LinearLayout linearLayout  = (LinearLayout) v.findViewById(R.id.firstName);
        TextView textView = (TextView) linearLayout.findViewById(R.id.label);
        textView.setText(R.string.first_name);
        firstName = (EditText)linearLayout.findViewById(R.id.value);
        linearLayout  = (LinearLayout) v.findViewById(R.id.lastName);
        textView = (TextView) linearLayout.findViewById(R.id.label);
        textView.setText(R.string.last_name);
        lastName = (EditText)linearLayout.findViewById(R.id.value);

        weChatImageView = (ImageView)v.findViewById(R.id.weChatImageView);
        skypeImageView = (ImageView)v.findViewById(R.id.skypeImageView);
        whatsappImageView = (ImageView)v.findViewById(R.id.whatsappImageView);
        lineImageView = (ImageView)v.findViewById(R.id.lineImageView);

        return v;
    }

    /**
     * The dialog shows the full name and the current photo; on confirmation it calls
     * onDeleteContact through the listener set here.
     */
    private void showDeleteAlert() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DeleteFragment deleteDialog = new DeleteFragment();
        deleteDialog.setListener(this);
        deleteDialog.setTargetFragment(this, 0);
        deleteDialog.setContactData(firstName.getText().toString() + " " + lastName.getText().toString(),
                mImageButton.getDrawable());
        deleteDialog.show(fm, "fragment_delete");
    }

    /**
     * Builds one batch whose first operation inserts a raw contact with no account. Every later
     * insert takes its RAW_CONTACT_ID from that first result through a back-reference to index 0,
     * so the raw contact insert must stay first in ops.
     */
    private void saveContact() {
        if(lastName.getText() == null || firstName.getText() == null) return;

        // Set before the batch is applied so that onLoadFinished ignores cursor deliveries from
        // this point on.
        finishEditing = true;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)

                .build());

        // An empty field is written as an empty string rather than omitted.
        String last = "";
        if(lastName.getText() != null )
            last = lastName.getText().toString();

        String first = "";
        if(firstName.getText() != null)
            first = firstName.getText().toString();

        // The back-reference fills RAW_CONTACT_ID with the id the provider returns for operation
        // 0, the raw contact inserted just above.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, last)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, first)
                .build());

        // Walks the list in display order; only rows of type "data" become inserts, with section
        // "0" as phones, "1" as addresses and any other section as emails.
        ArrayList<HashMap<String, String>> data = mAdapter.getmData();
        for(int i=0; i < data.size(); i++) {
            HashMap<String, String> map = data.get(i);
            if(map.get("type").equals("data")) {
                if(map.get("section").equals("0"))  {
                    ops.add(addPhone(map));
                } else if(map.get("section").equals("1")) {
                    ops.add(addAddress(map));
                } else {
                    ops.add(addEmail(map));
                }

            }
        }

        Log.d("tag", "save im=" + imData.toString());
        // The IM row uses the custom MIME type "com.torsania.im", which loader 4 selects on. DATA5
        // to DATA8 hold the WeChat, Skype, WhatsApp and LINE values in that order, and DATA2 is
        // always 0.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, "com.torsania.im")
                .withValue(ContactsContract.Data.DATA2, 0)
                .withValue(ContactsContract.Data.DATA5, imData.get("wechat"))
                .withValue(ContactsContract.Data.DATA6, imData.get("skype"))
                .withValue(ContactsContract.Data.DATA7, imData.get("whatsapp"))
                .withValue(ContactsContract.Data.DATA8, imData.get("line"))
                .build());

        // A failure from the batch is shown in full, stack trace included, in an error dialog, and
        // the form is left as it was, so the user can try again.
        try {
            // Apply the changes
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("Contact saved.");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Clearing the form with setContact(null) readies it for another new contact
                    // instead of leaving the screen.
                    setContact(null);
                    mAdapter.notifyDataSetChanged();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Error");
            builder.setMessage(exceptionAsString);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The label holds a Phone type constant as a decimal string, set by the loader, addNewInfo or
     * the spinner, so parseInt recovers the integer column value. The back-reference to index 0
     * makes this operation valid only inside saveContact's batch.
     */
    private ContentProviderOperation addPhone(HashMap<String, String> data) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, data.get("value"))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(data.get("label")))
                .build();
    }

    /**
     * The whole address goes into FORMATTED_ADDRESS as typed. The Phone.RAW_CONTACT_ID constant
     * names the same Data column that every row kind uses.
     */
    private ContentProviderOperation addAddress(HashMap<String, String> data) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, data.get("value"))
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.parseInt(data.get("label")))
                .build();
    }

    /**
     * Same shape as addPhone, with Email's ADDRESS and TYPE columns and the same dependence on
     * operation 0 of saveContact's batch.
     */
    private ContentProviderOperation addEmail(HashMap<String, String> data) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, data.get("value"))
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.parseInt(data.get("label")))
                .build();
    }

    /**
     * Edits a contact that was loaded, so it relies on detailId, rawContactId and each row's id
     * having come from the loader chain. Rows carrying an id are updated in place. Rows added in
     * this session have no id and are inserted against rawContactId directly, because this batch
     * creates no raw contact for a back-reference to point at.
     */
    private void updateContact() {

        finishEditing = true;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        String last = "";
        if(lastName.getText() != null )
            last = lastName.getText().toString();

        String first = "";
        if(firstName.getText() != null)
            first = firstName.getText().toString();

        // Selects the name row by the Data _ID kept from the name cursor; MIMETYPE isn't set
        // because an update keeps the row's existing kind.
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + " = ?",
                        new String[] { String.valueOf(detailId) })
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, last)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, first)
                .build());

        ArrayList<HashMap<String, String>> data = mAdapter.getmData();
        for(int i=0; i < data.size(); i++) {
            HashMap<String, String> map = data.get(i);
            if(map.get("type").equals("data")) {
                if(map.get("section").equals("0"))  {
                    ops.add(updatePhone(map));
                } else if(map.get("section").equals("1")) {
                    ops.add(updateAddress(map));
                } else {
                    ops.add(updateEmail(map));
                }

            }
        }
        // update IM
        if(imData.get("id") != null) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data._ID+"=?", new String[]{imData.get("id")})
                    .withValue(ContactsContract.Data.DATA2, 0)
                    .withValue(ContactsContract.Data.DATA5, imData.get("wechat"))
                    .withValue(ContactsContract.Data.DATA6, imData.get("skype"))
                    .withValue(ContactsContract.Data.DATA7, imData.get("whatsapp"))
                    .withValue(ContactsContract.Data.DATA8, imData.get("line"))
                    .build());
        } else {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, ""+rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, "com.torsania.im")
                    .withValue(ContactsContract.Data.DATA2, 0)
                    .withValue(ContactsContract.Data.DATA5, imData.get("wechat"))
                    .withValue(ContactsContract.Data.DATA6, imData.get("skype"))
                    .withValue(ContactsContract.Data.DATA7, imData.get("whatsapp"))
                    .withValue(ContactsContract.Data.DATA8, imData.get("line"))
                    .build());
        }

        try {
            // Apply the changes
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(R.string.contact_saved);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Unlike saveContact, a successful update leaves the screen by popping the
                    // back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Error");
            builder.setMessage(exceptionAsString);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Chooses update or insert by the row's id key: loaded rows have one, and rows from addNewInfo
     * don't. Example: a loaded row with id "57" becomes an update selecting _ID=57, while a new
     * row becomes an insert with RAW_CONTACT_ID set to rawContactId and the phone MIME type.
     */
    private ContentProviderOperation updatePhone(HashMap<String, String> data) {
        ContentProviderOperation cpo = null;
        if(data.get("id") != null) {
            String where = ContactsContract.CommonDataKinds.Phone._ID+"=?";
            String[] param =new String[]{data.get("id")};
            cpo = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, param)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, data.get("value"))
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(data.get("label")))
                    .build();
        } else {
            cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, data.get("value"))
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(data.get("label")))
                    .build();
        }

        return cpo;

    }

    /**
     * The update branch leaves MIMETYPE alone because the selected row already has it; the insert
     * branch must set it so the provider knows what kind of row it is storing.
     */
    private ContentProviderOperation updateAddress(HashMap<String, String> data) {
        ContentProviderOperation cpo = null;
        if(data.get("id") != null) {
            String where = ContactsContract.CommonDataKinds.Phone._ID+"=?";
            String[] param =new String[]{data.get("id")};
            cpo = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, param)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, data.get("value"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.parseInt(data.get("label")))
                    .build();
        } else {
            cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, data.get("value"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.parseInt(data.get("label")))
                    .build();
        }

        return cpo;
    }

    /**
     * Same update-or-insert choice as updatePhone, writing Email.ADDRESS and Email.TYPE.
     */
    private ContentProviderOperation updateEmail(HashMap<String, String> data) {
        ContentProviderOperation cpo = null;
        if(data.get("id") != null) {
            String where = ContactsContract.CommonDataKinds.Phone._ID+"=?";
            String[] param =new String[]{data.get("id")};
            cpo = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, param)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, data.get("value"))
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.parseInt(data.get("label")))
                    .build();
        } else {
            cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, data.get("value"))
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.parseInt(data.get("label")))
                    .build();
        }

        return cpo;
    }

    /**
     * setContact runs here, after onCreateView has bound the name fields, buttons and list it
     * touches. A saved bundle takes precedence over the arguments, so a recreated fragment reloads
     * the contact it was showing, or stays in new-contact mode if that was null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The save, update and delete dialogs are built with mActivity, so they rely on this
        // assignment having run.
        mActivity = this.getActivity();
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            setContact(arguments != null ? (Uri) arguments
                    .getParcelable(EXTRA_CONTACT_URI) : null);

        } else {
            setContact((Uri) savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for onActivityCreated, which reads it back when the fragment is recreated.
        outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
    }

    /**
     * Every query reads the contact's Data directory and differs only in its MIME type filter and
     * its projection, both taken from ContactDetailFragment's query classes; an id that isn't
     * listed returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Built from mContactUri, so a loader may start only after setContact has stored a
        // non-null URI, which it does before calling restartLoader.
        Uri baseUri = Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        CursorLoader cursorLoader = null;
        switch (id) {
            case ContactDetailFragment.ContactDetailQuery.QUERY_ID:
                // The MIME type is a fixed constant, so it is placed in the selection text
                // directly rather than passed as a selection argument.
                String selection = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(),
                        baseUri,
                        ContactDetailFragment.ContactDetailQuery.PROJECTION,
                        selection,
                        null,
                        null);
                break;
            case ContactDetailFragment.ContactPhoneQuery.QUERY_ID:
                selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(),
                        baseUri,
                        ContactDetailFragment.ContactPhoneQuery.PROJECTION,
                        selection,
                        null,
                        null);
                break;
            case ContactDetailFragment.ContactAddressQuery.QUERY_ID:
                selection = ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(),
                        baseUri,
                        ContactDetailFragment.ContactAddressQuery.PROJECTION,
                        selection,
                        null,
                        null);
                break;
            case ContactDetailFragment.ContactEmailQuery.QUERY_ID:
                selection = ContactsContract.CommonDataKinds.Email.MIMETYPE +
                        "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
                cursorLoader = new CursorLoader(getActivity(),
                        baseUri,
                        ContactDetailFragment.ContactEmailQuery.PROJECTION,
                        selection,
                        null,
                        null);
                break;
            case ContactDetailFragment.ContactIMQuery.QUERY_ID:
                // The value compared here must match the MIME type written by saveContact and
                // updateContact.
                selection = ContactsContract.Data.MIMETYPE +
                        "='com.torsania.im'";
                cursorLoader = new CursorLoader(getActivity(),
                        baseUri,
                        ContactDetailFragment.ContactIMQuery.PROJECTION,
                        selection,
                        null,
                        null);
                break;
        }
        return cursorLoader;
    }

    /**
     * Drives the chain: each case copies its cursor into the form or the list and then restarts
     * the next loader, in the order name, phones, addresses, emails, IM. That order fixes the list
     * layout as phone rows, then address rows, then email rows, then the footer, which is the
     * layout the counters in onItemClick assume.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Processing stops once saving has begun or when no contact is set.
        if(finishEditing) return;

        if(mContactUri == null) return;
        switch (loader.getId()) {
            case ContactDetailFragment.ContactDetailQuery.QUERY_ID:
                // The name row's Data id and the raw contact id are kept for updateContact.
                if (data.moveToFirst()) {
                    detailId = data.getLong(ContactDetailFragment.ContactDetailQuery.ID);
                    firstName.setText(data.getString(ContactDetailFragment.ContactDetailQuery.GIVEN_NAME));
                    lastName.setText(data.getString(ContactDetailFragment.ContactDetailQuery.FAMILY_NAME));
                    rawContactId =data.getLong(ContactDetailFragment.ContactDetailQuery.RAW_CONTACT_ID);
                }
                Log.d(TAG, "load contact detail");
                // Restarting the next loader from inside this callback is what links the chain;
                // without it loading would stop after the name.
                getLoaderManager().restartLoader(ContactDetailFragment.ContactPhoneQuery.QUERY_ID, null, this);
                break;
            case ContactDetailFragment.ContactPhoneQuery.QUERY_ID:
                if (data.moveToFirst()) {

                    do {
                        // Each phone becomes a row map with section "0", its type constant as
                        // label and its Data _ID as id, which later tells updatePhone to update
                        // rather than insert.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "data");
                        map.put("label", "" + data.getInt(ContactDetailFragment.ContactPhoneQuery.TYPE));
                        map.put("value", data.getString(ContactDetailFragment.ContactPhoneQuery.NUMBER));
                        map.put("section", "0");
                        map.put("id", ""+data.getLong(ContactDetailFragment.ContactPhoneQuery.ID));
                        mAdapter.addItem(map);
                        // Kept in step with the adapter rows so the insert positions computed from
                        // the counters stay correct.
                        phoneCount++;


                    } while (data.moveToNext());

                }
                Log.d(TAG, "load contact phone");
                getLoaderManager().restartLoader(ContactDetailFragment.ContactAddressQuery.QUERY_ID, null, this);
                break;
            case ContactDetailFragment.ContactAddressQuery.QUERY_ID:
                if (data.moveToFirst()) {

                    do {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "data");
                        map.put("label", "" + data.getInt(ContactDetailFragment.ContactAddressQuery.TYPE));
                        map.put("value", data.getString(ContactDetailFragment.ContactAddressQuery.ADDRESS));
                        map.put("section", "1");
                        map.put("id", ""+data.getLong(ContactDetailFragment.ContactAddressQuery.ID));
                        mAdapter.addItem(map);
                        addressCount++;


                    } while (data.moveToNext());

                }
                Log.d(TAG, "load contact address");
                getLoaderManager().restartLoader(ContactDetailFragment.ContactEmailQuery.QUERY_ID, null, this);
                break;
            case ContactDetailFragment.ContactEmailQuery.QUERY_ID:
                if (data.moveToFirst()) {
                    do {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "data");
                        map.put("label", "" + data.getInt(ContactDetailFragment.ContactEmailQuery.TYPE));
                        map.put("value", data.getString(ContactDetailFragment.ContactEmailQuery.ADDRESS));
                        map.put("section", "2");
                        map.put("id", ""+data.getLong(ContactDetailFragment.ContactEmailQuery.ID));
                        mAdapter.addItem(map);
                        emailCount++;


                    } while (data.moveToNext());
                }
                // Added after the last email row so the footer ends the list; for a new contact
                // setContact adds it instead.
                addFooter(getResources().getString(R.string.add), "2");
                Log.d(TAG, "load contact email");
                getLoaderManager().restartLoader(ContactDetailFragment.ContactIMQuery.QUERY_ID, null, this);
                break;
            case ContactDetailFragment.ContactIMQuery.QUERY_ID:
                // Only the first IM row is read.
                if(data.moveToFirst()) {
                   // When this condition holds, the loaded values replace the defaults from
                   // setContact, and the row's id is kept so updateContact updates this row
                   // instead of inserting another.
                   if(data.getString(ContactDetailFragment.ContactIMQuery.LINE).split(":").length > 0) {
                       imData.put("id", "" + data.getLong(ContactDetailFragment.ContactIMQuery.ID));
                       imData.put("wechat", data.getString(ContactDetailFragment.ContactIMQuery.WECHAT));
                       imData.put("skype", data.getString(ContactDetailFragment.ContactIMQuery.SKYPE));
                       imData.put("whatsapp", data.getString(ContactDetailFragment.ContactIMQuery.WHATSAPP));
                       imData.put("line", data.getString(ContactDetailFragment.ContactIMQuery.LINE));
                   }
                }
                Log.d(TAG, "load contact IM");
                Log.d(TAG, "im = " + imData.toString());
                // The icons and the list are refreshed once, at the end of the chain, after every
                // section has loaded.
                updateIM();
                BaseAdapter adapter = (BaseAdapter)mListView.getAdapter();
                adapter.notifyDataSetChanged();
                break;
        }
        // Each query is read once: a loader left running would deliver again when the provider
        // changes and append its rows a second time.
        getLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Nothing needs releasing here: rows are copied out of each cursor into maps, and each loader
     * is destroyed after its single delivery.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Only the footer reacts to taps; data rows are edited through their own text field and
     * spinner.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        HashMap<String, String> data = mAdapter.getItem(index);
        if(data.get("type").equals("footer")) {
            // show pop up
            Resources res = this.getActivity().getResources();
            // The item order defines which: 0 adds a phone, 1 an address and 2 an email.
            CharSequence[] items = new CharSequence[]{res.getString(R.string.add_phone), res.getString(R.string.add_address), res.getString(R.string.add_email)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Pick a color");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    switch (which) {
                        case 0:
                            // A new row goes right after the existing rows of its section. Example
                            // with 2 phones, 1 address and 3 emails: a phone goes in at 2, an
                            // address at 2 + 1 = 3, and an email at 2 + 1 + 3 = 6, just before the
                            // footer; each counter is raised after the insert.
                            addNewInfo(0, phoneCount);
                            phoneCount++;
                            break;
                        case 1:
                            addNewInfo(1, phoneCount + addressCount);
                            addressCount++;
                            break;
                        case 2:
                            addNewInfo(2, phoneCount + addressCount + emailCount);
                            emailCount++;
                            break;

                    }
                }
            });
            builder.show();
        }
    }

    /**
     * New rows start with an empty value, the first type in their section's list (home in all
     * three) and no id, which makes updateContact insert them.
     */
    private void addNewInfo(int section, int row) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "data");
        map.put("value", "");
        switch(section) {
            case 0:
                map.put("section", "0");
                map.put("label",String.valueOf(mContactPhoneTypes.get(0)));
                break;
            case 1:
                map.put("section", "1");
                map.put("label",String.valueOf(mContactAddressTypes.get(0)));
                break;
            case 2:
                map.put("section", "2");
                map.put("label",String.valueOf(mContactEmailTypes.get(0)));
                break;
        }
        // row must lie between 0 and the current list size, inclusive; the counters in onItemClick
        // keep it in that range.
        mAdapter.insertItem(row, map);
    }

    /**
     * Replaces imData with the dialog's map, so later saves write what the dialog returned, then
     * refreshes the icons to match.
     */
    @Override
    public void onIMDataChanged(HashMap<String, String> data) {
        imData = data;
        updateIM();
    }

    /**
     * Each value is read as the text before its first colon: "on" shows the icon fully opaque, and
     * anything else dims it to 30%. Example: "on:name" splits into ["on", "name"] and lights the
     * icon, while "off:name" dims it. All four keys must be present, because a null value would
     * throw here.
     */
    private void updateIM() {
        if(imData.get("wechat").split(":")[0].equals("on")) {
            weChatImageView.setAlpha(1.0f);
        } else {
            weChatImageView.setAlpha(0.3f);
        }

        if(imData.get("skype").split(":")[0].equals("on")) {
            skypeImageView.setAlpha(1.0f);
        } else {
            skypeImageView.setAlpha(0.3f);
        }

        if(imData.get("whatsapp").split(":")[0].equals("on")) {
            whatsappImageView.setAlpha(1.0f);
        } else {
            whatsappImageView.setAlpha(0.3f);
        }

        if(imData.get("line").split(":")[0].equals("on")) {
            lineImageView.setAlpha(1.0f);
        } else {
            lineImageView.setAlpha(0.3f);
        }
    }

    /**
     * Called by DeleteFragment after the user confirms; deletes by mContactUri through the content
     * resolver and then shows a confirmation.
     */
    @Override
    public void onDeleteContact() {
        ContentResolver cr = getActivity().getContentResolver();
        System.out.println("The uri is " + mContactUri.toString());
        cr.delete(mContactUri, null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("Contact removed.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The form is reset before the fragment is popped, so no contact state survives
                // the deletion.
                setContact(null);
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, not just
                // this screen.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Backs the list with mData, which holds row maps in display order. The maps are shared by
     * reference with saveContact, updateContact and the listeners bound in getView, so text typed
     * into a row lands directly in the map that will be saved.
     */
    private class CustomAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
        /**
         * Footer rows are appended here as well as to mData, and cleanData empties both lists.
         */
        private ArrayList<HashMap<String, String>> sectionFooter = new ArrayList<HashMap<String, String>>();

        private LayoutInflater mInflater;

        /**
         * View type numbers must stay below getViewTypeCount, which returns 2.
         */
        private final static int TYPE_ITEM = 0;
        private final static int TYPE_SEPARATOR = 1;
        class ViewHolder {
            Spinner spinner;
            EditText editText;
            /**
             * Spinner position last applied from or to the row's label; the selection listener
             * compares against it so a callback for that same position changes nothing.
             */
            int currentSelection;
        }

        public CustomAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the live list rather than a copy, so callers see the adapter's rows and can
         * change them.
         */
        public ArrayList<HashMap<String, String>> getmData() {
            return mData;
        }

        public void cleanData() {
            mData.clear();
            sectionFooter.clear();
        }

        public void addItem(final HashMap<String, String> item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        /**
         * Used for rows the user adds; a row equal to the current size appends to the end.
         */
        public void insertItem(int row, HashMap<String, String> item) {
            mData.add(row, item);
            notifyDataSetChanged();

        }

        public void addSectionHeaderItem(final HashMap<String, String> item) {
            mData.add(item);
            sectionFooter.add(item);
            notifyDataSetChanged();
        }

        /**
         * A row is a footer only when its type is "footer"; every other type is drawn as an
         * editable item.
         */
        @Override
        public int getItemViewType(int position) {
            String type = mData.get(position).get("type");
            if(type.equals("footer"))
                return TYPE_SEPARATOR;
            else
                return TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a row map to a new or recycled view. Because getViewTypeCount is 2, the list hands
         * back views of the matching type, so a reused item view carries the ViewHolder set when
         * it was inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int rowType = getItemViewType(position);
            HashMap<String, String> data = getItem(position);

            ViewHolder holder = null;
            if (convertView == null) {
                switch (rowType) {
                    case TYPE_ITEM:
                        // Inflating with a null parent means the root takes no layout params from
                        // the list.
                        convertView = mInflater.inflate(R.layout.contact_edit_item, null);
                        holder  = new ViewHolder();
                        holder.spinner =   (Spinner) convertView.findViewById(R.id.spinner);
                        holder.editText =  (EditText) convertView.findViewById(R.id.value);
                        convertView.setTag(holder);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.contact_edit_footer, null);
                        break;
                }

            } else if(rowType == TYPE_ITEM) {
                holder = (ViewHolder) convertView.getTag();
            }

            if(rowType == TYPE_ITEM ) {
                String label =  data.get("label");
                String section = data.get("section");
                // The spinner adapter is rebuilt on every bind because a recycled view may have
                // shown another section. setSelection(..., false) places the spinner on the row's
                // type without animation, and currentSelection records that position.
                if(section.equals("0"))  {
                    holder.spinner.setAdapter(phoneSpinnerAdapter());
                    if (label != null) {
                        // Example: label "3" (work) is at index 1 of home, work, mobile, other, so
                        // the spinner shows its second entry.
                        holder.spinner.setSelection(mContactPhoneTypes.indexOf(Integer.parseInt(label)), false);
                        holder.currentSelection = holder.spinner.getSelectedItemPosition();
                    }
                    holder.editText.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if(section.equals("1")) {
                    holder.spinner.setAdapter(addressSpinnerAdapter());
                    if (label != null) {
                        holder.spinner.setSelection(mContactAddressTypes.indexOf(Integer.parseInt(label)), false);
                        holder.currentSelection = holder.spinner.getSelectedItemPosition();
                    }
                    // Postal rows allow several lines, while phone and email rows use
                    // single-purpose keyboards.
                    holder.editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS );
                } else {
                    holder.spinner.setAdapter(emailSpinnerAdapter());
                    if(label != null) {
                        holder.spinner.setSelection(mContactEmailTypes.indexOf(Integer.parseInt(label)), false);
                        holder.currentSelection = holder.spinner.getSelectedItemPosition();
                    }
                    holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
                // A final copy is needed for the anonymous listeners below; they reach the row
                // through the views' tags at call time, not through position.
                final ViewHolder finalHolder = holder;
                holder.editText.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Writes the typed text back into the row's data
                        HashMap<String, String> map = (HashMap<String, String>) finalHolder.editText.getTag();
                        map.put("value", s.toString());
                    }


                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }


                    @Override
                    public void afterTextChanged(Editable e) {

                    }
                });
                // The tag must be set before setText: setText fires onTextChanged, which writes
                // into whatever map the tag holds, so on a recycled view an older tag would
                // receive this row's text.
                holder.editText.setTag(getItem(position));
                 holder.editText.setText(data.get("value"));
                holder.spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v,
                                               int pos, long id) {
                        // Only a position different from the recorded one counts as a change, and
                        // it is mapped back through the section's type list. Example: in an email
                        // row, picking position 2 stores "4", the Email TYPE_MOBILE constant, as
                        // the label.
                        if(pos != finalHolder.currentSelection) {
                            finalHolder.currentSelection = pos;
                            HashMap<String, String> map = (HashMap<String, String>) finalHolder.spinner.getTag();
                            String section = map.get("section");
                            if(section.equals("0"))  {
                                map.put("label",String.valueOf(mContactPhoneTypes.get(pos)));
                            } else if(section.equals("1")) {
                                map.put("label",String.valueOf(mContactAddressTypes.get(pos)));
                            } else {
                                map.put("label",String.valueOf(mContactEmailTypes.get(pos)));
                            }
                        }

                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // The listener reads this tag when a selection arrives, so the label goes to the
                // map of whichever row is bound to this view at that moment.
                holder.spinner.setTag(getItem(position));

            } else {
                TextView t = (TextView) convertView.findViewById(R.id.textView);
                t.setText(data.get("value"));
            }


            return convertView;
        }

        /**
         * Entries follow mContactPhoneTypes in order, so a spinner position is also an index into
         * that list; getTypeLabel supplies the platform's label text for each type, with
         * R.string.undefinedTypeLabel as the fallback.
         */
        private ArrayAdapter<String> phoneSpinnerAdapter() {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            for (int defaultType : mContactPhoneTypes) {
                adapter.add(ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(), defaultType,
                        getString(R.string.undefinedTypeLabel)).toString());
            }
            return adapter;
        }

        /**
         * Three entries, in the same order as mContactAddressTypes.
         */
        private ArrayAdapter<String> addressSpinnerAdapter() {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            for (int defaultType : mContactAddressTypes) {
                adapter.add(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(mActivity.getResources(), defaultType,
                        getString(R.string.undefinedTypeLabel)).toString());
            }
            return adapter;
        }

        /**
         * Four entries in the order home, work, mobile, other, matching mContactEmailTypes, so
         * spinner positions and stored labels stay aligned.
         */
        private ArrayAdapter<String> emailSpinnerAdapter() {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            for (int defaultType : mContactEmailTypes) {
                adapter.add(ContactsContract.CommonDataKinds.Email.getTypeLabel(mActivity.getResources(), defaultType,
                        getString(R.string.undefinedTypeLabel)).toString());
            }
            return adapter;
        }
    }
}
