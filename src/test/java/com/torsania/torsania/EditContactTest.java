package com.torsania.torsania;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsania.stubs.StubHost;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit, new contact, delete and messenger accounts. */
@Config(qualifiers = "h1000dp") // tall enough to show every row of the edit form
public class EditContactTest extends AppTestBase {

    private static ListView rows(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    private static EditText name(MainActivity activity, int id) {
        return (EditText) activity.findViewById(id).findViewById(R.id.value);
    }

    private static void openEdit(MainActivity activity, String contact) throws Exception {
        openDetail(activity, contact);
        activity.findViewById(R.id.editButton).performClick();
        waitForEditForm(activity);
    }

    /** Waits until the edit form has loaded the contact: its rows end in the footer. */
    private static void waitForEditForm(MainActivity activity) throws Exception {
        waitFor(() -> activity.findViewById(R.id.deleteButton) != null && rows(activity).getAdapter().getCount() > 0
                && "footer".equals(((java.util.Map<?, ?>) rows(activity).getAdapter()
                .getItem(rows(activity).getAdapter().getCount() - 1)).get("type")));
        StubHost.settle();
    }

    /** Footer, "Add", then phone (0), address (1) or email (2); the new row's field gets the text. */
    private static void addRow(MainActivity activity, int kind, int position, String text) throws Exception {
        ListView rows = rows(activity);
        int footer = rows.getAdapter().getCount() - 1;
        rows.performItemClick(rows.getChildAt(footer), footer, footer);
        shadowOf(latestDialog()).clickOnItem(kind);
        StubHost.settle();
        ((EditText) rows.getChildAt(position).findViewById(R.id.value)).setText(text);
    }

    /** The edit form's Messengers button; returns the dialog's view. */
    private static View openMessengers(MainActivity activity) throws Exception {
        activity.findViewById(R.id.addButton).performClick();
        StubHost.settle();
        return messengers(activity);
    }

    /** The view of the Messengers dialog that the activity shows. */
    private static View messengers(MainActivity activity) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
    }

    private static void save(MainActivity activity, String expectedMessage) throws Exception {
        activity.findViewById(R.id.editButton).performClick();
        confirm(expectedMessage);
    }

    private static void confirm(String expectedMessage) throws Exception {
        AlertDialog saved = latestDialog();
        assertEquals(expectedMessage, shadowOf(saved).getMessage());
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubHost.settle();
    }

    /** The contact's rows of a mimetype as "value/type". */
    private List<String> data(long contactId, String mimetype) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1", "data2"},
                "raw_contact_id = ? AND mimetype = ?", new String[]{"" + contactId, mimetype}, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0) + "/" + c.getString(1));
            }
        }
        return values;
    }

    @Test
    public void editUpdatesNamesAndRowsAndAddsNewRows() throws Exception {
        MainActivity activity = startMain();
        long alice = contactId("Alice");
        openEdit(activity, "Alice Anders");
        assertEquals("Alice", name(activity, R.id.firstName).getText().toString());
        assertEquals("Anders", name(activity, R.id.lastName).getText().toString());

        name(activity, R.id.firstName).setText("Alicia");
        ((EditText) rows(activity).getChildAt(0).findViewById(R.id.value)).setText("+15550199");
        ((Spinner) rows(activity).getChildAt(0).findViewById(R.id.spinner)).setSelection(1);
        StubHost.settle();
        addRow(activity, 0, 1, "+15550188");
        addRow(activity, 1, 3, "2 Side Road");
        addRow(activity, 2, 5, "alicia@example.com");
        save(activity, activity.getString(R.string.contact_saved));

        assertEquals(alice, contactId("Alicia"));
        assertEquals(Arrays.asList("+15550199/3", "+15550188/1"),
                data(alice, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("1 Main Street, Springfield/1", "2 Side Road/1"),
                data(alice, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("alice@example.com/1", "alicia@example.com/1"),
                data(alice, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        // Back on the detail, which shows the changes.
        waitFor(() -> activity.findViewById(R.id.contact01) != null && rows(activity).getAdapter().getCount() == 6);
        assertEquals("Alicia", ((TextView) activity.findViewById(R.id.firstName).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void aProviderChangeWhileEditingAddsNoRowsTwice() throws Exception {
        MainActivity activity = startMain();
        openEdit(activity, "Alice Anders");
        addWhatsappRow("Bob", "15550102");
        StubHost.settle();
        assertEquals(4, rows(activity).getAdapter().getCount());
    }

    @Test
    public void rotationKeepsTheEditedContactAndItsDialogs() throws Exception {
        MainActivity activity = startMain();
        long alice = contactId("Alice");
        openEdit(activity, "Alice Anders");
        openMessengers(activity);
        MainActivity rotated = rotate();
        waitForEditForm(rotated);
        assertEquals("Alice", name(rotated, R.id.firstName).getText().toString());
        View dialog = messengers(rotated);
        EditText skype = (EditText) dialog.findViewById(R.id.skypeEditText);
        assertEquals("alice.skype", skype.getText().toString());
        skype.setText("alice.new");
        dialog.findViewById(R.id.saveButton).performClick();
        StubHost.settle();
        save(rotated, rotated.getString(R.string.contact_saved));
        assertEquals("on:alice.new", imRow(alice)[1]);

        waitFor(() -> rotated.findViewById(R.id.contact01) != null);
        rotated.findViewById(R.id.editButton).performClick();
        waitForEditForm(rotated);
        rotated.findViewById(R.id.deleteButton).performClick();
        StubHost.settle();
        MainActivity again = rotate();
        ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("fragment_delete")).getView()
                .findViewById(R.id.yesButton).performClick();
        confirm("Contact removed.");
        assertEquals(-1, contactId("Alice"));
    }

    @Test
    public void newContactIsSavedThenTheFormIsBlank() throws Exception {
        MainActivity activity = startMain();
        openTab(activity, "new");
        name(activity, R.id.firstName).setText("Dan");
        name(activity, R.id.lastName).setText("Dean");
        addRow(activity, 0, 0, "+15550111");
        save(activity, "Contact saved.");

        long dan = contactId("Dan");
        assertEquals(Arrays.asList("+15550111/1"), data(dan, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertArrayEquals(new String[]{"off:none", "off:none", "off:none", "off:none"}, imRow(dan));
        assertEquals("", name(activity, R.id.firstName).getText().toString());
        assertEquals(1, rows(activity).getAdapter().getCount());

        openTab(activity, "contacts");
        waitFor(() -> names(list(activity)).contains("Dan Dean"));
    }

    @Test
    public void theBlankFormAfterASavedContactHasNoneOfItsMessengerAccounts() throws Exception {
        MainActivity activity = startMain();
        openTab(activity, "new");
        name(activity, R.id.firstName).setText("Dan");
        View dialog = openMessengers(activity);
        ((EditText) dialog.findViewById(R.id.skypeEditText)).setText("dan.skype");
        dialog.findViewById(R.id.saveButton).performClick();
        StubHost.settle();
        save(activity, "Contact saved.");
        assertEquals("off:dan.skype", imRow(contactId("Dan"))[1]);

        name(activity, R.id.firstName).setText("Fay");
        save(activity, "Contact saved.");
        assertArrayEquals(new String[]{"off:none", "off:none", "off:none", "off:none"}, imRow(contactId("Fay")));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheContact() throws Exception {
        MainActivity activity = startMain();
        openEdit(activity, "Alice Anders");
        activity.findViewById(R.id.deleteButton).performClick();
        StubHost.settle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_delete");
        assertEquals("Alice Anders", ((TextView) confirm.getView().findViewById(R.id.textView)).getText().toString());
        assertNotNull(((android.widget.ImageView) confirm.getView().findViewById(R.id.imageView)).getDrawable());
        confirm.getView().findViewById(R.id.noButton).performClick();
        StubHost.settle();
        assertTrue(contactId("Alice") > 0);

        activity.findViewById(R.id.deleteButton).performClick();
        StubHost.settle();
        confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_delete");
        confirm.getView().findViewById(R.id.yesButton).performClick();
        confirm("Contact removed.");
        assertEquals(-1, contactId("Alice"));
        waitFor(() -> list(activity) != null && names(list(activity)).equals(Arrays.asList("Bob Brown", "Carol Clark")));
    }

    @Test
    public void messengerAccountsAreEditedAndSavedWithTheContact() throws Exception {
        MainActivity activity = startMain();
        long alice = contactId("Alice");
        openEdit(activity, "Alice Anders");
        View dialog = openMessengers(activity);
        EditText skype = (EditText) dialog.findViewById(R.id.skypeEditText);
        EditText whatsapp = (EditText) dialog.findViewById(R.id.whatsappEditText);
        assertEquals("alice.skype", skype.getText().toString());
        assertEquals("15550101", whatsapp.getText().toString());
        skype.setText("");
        whatsapp.setText("15550122");
        dialog.findViewById(R.id.saveButton).performClick();
        StubHost.settle();
        assertEquals(1f, activity.findViewById(R.id.skypeImageView).getAlpha(), 0.01f);
        assertEquals(.3f, activity.findViewById(R.id.lineImageView).getAlpha(), 0.01f);

        save(activity, activity.getString(R.string.contact_saved));
        assertArrayEquals(new String[]{"on:none", "on:none", "on:15550122", "off:none"}, imRow(alice));
    }

    @Test
    public void oneContactsMessengerStatesDoNotLeakIntoAnother() throws Exception {
        MainActivity activity = startMain();
        long alice = contactId("Alice"), bob = contactId("Bob");
        openEdit(activity, "Alice Anders");
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> list(activity) != null && list(activity).getChildCount() == 3);
        // Bob has no row and no messenger is installed: all faded, in the list and the detail.
        assertEquals(.3f, row(list(activity), "Bob Brown").findViewById(R.id.wechatButton).getAlpha(), 0.01f);
        openEdit(activity, "Bob Brown");
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> activity.findViewById(R.id.contact01).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.contact01).isEnabled());

        activity.findViewById(R.id.editButton).performClick();
        waitForEditForm(activity);
        save(activity, activity.getString(R.string.contact_saved));
        assertArrayEquals(new String[]{"off:none", "off:none", "off:none", "off:none"}, imRow(bob));
        assertArrayEquals(new String[]{"on:none", "on:alice.skype", "on:15550101", "off:none"}, imRow(alice));
    }

    @Test
    public void addingARowAfterANewContactWasSavedGoesIntoTheBlankForm() throws Exception {
        MainActivity activity = startMain();
        openTab(activity, "new");
        name(activity, R.id.firstName).setText("Eve");
        addRow(activity, 0, 0, "+15550131");
        addRow(activity, 0, 1, "+15550132");
        save(activity, "Contact saved.");

        addRow(activity, 0, 0, "+15550133");
        assertEquals(2, rows(activity).getAdapter().getCount());
        assertNull(((java.util.Map<?, ?>) rows(activity).getAdapter().getItem(0)).get("id"));
        assertEquals("footer", ((java.util.Map<?, ?>) rows(activity).getAdapter().getItem(1)).get("type"));
    }
}
