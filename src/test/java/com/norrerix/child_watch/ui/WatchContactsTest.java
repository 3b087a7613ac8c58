/*
 * Checks the watch's phone book screens against the server's copy, which is read back after each
 * step. Contacts are typed in, validated, changed and deleted, or imported from the phone's
 * contacts. PhoneBook, registered under the contacts authority, serves the phone's contacts as two
 * fixed rows. The import tests cover the ten-contact limit, number normalising, search filtering,
 * and an import resumed after the server became unreachable partway. Every test reaches the phone
 * book through WatchSettingsTest.openSettings with its own phone and watch numbers.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.ContactsBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The watch's phone book, typed in or imported from the phone's contacts. */
@RunWith(AppTestRunner.class)
public class WatchContactsTest {

    /** The phone's contacts, as ContactsContract serves them. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds the cursor with whatever columns the caller asked for, but every row holds
            // two values. The app's query must therefore ask for exactly two columns, name then
            // number, because MatrixCursor rejects rows of another length.
            MatrixCursor c = new MatrixCursor(projection);
            // This number, with its plus sign, spaces and dashes, checks normalising: it must
            // reach the server as 8613970000099.
            c.addRow(new Object[] {"Grandma", "+86 139-7000-0099"});
            c.addRow(new Object[] {"Uncle", "13970000098"});
            // The uri, selection and sort order are ignored, so every query returns both rows and
            // the search box's filtering happens in the app.
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Only query serves data; the other provider methods return null or zero.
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

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    private static List<ContactsBean> phoneBook() {
        // Reads the contacts from the server and parses them into beans, so assertions check
        // stored values in the server's order.
        return JSON.parseArray(SBHttpClient.contactsGet(AppTestSupport.app().getWristbandId()).getResult().toString(), ContactsBean.class);
    }

    private static ContactsActivity openContacts(More_setWatchInfo_Activity hub) {
        // The click is made only once the phone-book row is visible on the settings screen.
        waitFor("the phone-book row", () -> hub.findViewById(R.id.ll_contact_watchInfo).isShown());
        hub.findViewById(R.id.ll_contact_watchInfo).performClick();
        return next(hub, ContactsActivity.class);
    }

    /**
     * Fills the three fields and confirms. On a validation error the dialog stays open, so callers
     * fill the same dialog object again.
     */
    private static void type(Dialog d, String nick, String phone, String shortPhone) {
        ((EditText) d.findViewById(R.id.et_inputRemark_addContact)).setText(nick);
        ((EditText) d.findViewById(R.id.et_inputPhone_addContact)).setText(phone);
        ((EditText) d.findViewById(R.id.et_inputShortphone_addContact)).setText(shortPhone);
        d.findViewById(R.id.btn_confirm_customDialog).performClick();
    }

    @Test
    public void contactsAreAddedChangedAndDeleted() throws Exception {
        AppTestSupport.freshStart();
        ContactsActivity contacts = openContacts(WatchSettingsTest.openSettings("13970000021", "867000000000021"));
        ListView list = (ListView) contacts.findViewById(R.id.lv_showWarnInfo_message);
        contacts.findViewById(R.id.ib_add_contact).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, "", "13970000031", "");
        // Toasts are asserted right after the click, so validation runs synchronously. An empty
        // nick is refused.
        assertEquals(contacts.getString(R.string.ws_contacts_add_tipRemark), ShadowToast.getTextOfLatestToast());
        // A three-digit phone number is refused with the phone tip.
        type(add, "Mum", "139", "");
        assertEquals(contacts.getString(R.string.ws_contacts_add_tipPhone), ShadowToast.getTextOfLatestToast());
        // A two-digit short number is refused, while the three-digit 631 below is accepted.
        type(add, "Mum", "13970000031", "12");
        assertEquals(contacts.getString(R.string.ws_contacts_add_tipShortphone), ShadowToast.getTextOfLatestToast());
        type(add, "Mum", "13970000031", "631");
        waitFor("the contact listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("13970000031", phoneBook().get(0).getPhone());
        assertEquals("631", phoneBook().get(0).getShortphone());

        // Clicks the first row to open the modify dialog, prefilled with its values.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog modify = ShadowDialog.getLatestDialog();
        assertEquals("Mum", ((EditText) modify.findViewById(R.id.et_inputRemark_addContact)).getText().toString());
        // Confirming the untouched dialog is refused as no change.
        modify.findViewById(R.id.btn_confirm_customDialog).performClick();
        assertEquals(contacts.getString(R.string.tip_noChange), ShadowToast.getTextOfLatestToast());
        type(modify, "Mother", "13970000031", "631");
        waitFor("the contact changed", () -> "Mother".equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_nick_contactsItem)).getText().toString()));
        assertEquals("Mother", phoneBook().get(0).getNick());

        // Calls the long-click listener directly with a fresh row view. Item 0 of the list dialog
        // that follows deletes the contact.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the contact deleted", () -> list.getAdapter().getCount() == 0);
        assertTrue(phoneBook().isEmpty());
    }

    @Test
    public void thePhonesContactsAreImportedUpToTen() throws Exception {
        AppTestSupport.freshStart();
        // Registers PhoneBook under the contacts authority, so the import screen's queries reach
        // its two rows.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000022", "867000000000022");
        // Adds nine contacts straight on the server, leaving room for one more under the
        // ten-contact limit.
        for (int i = 0; i < 9; i++) {
            ContactsBean c = new ContactsBean();
            c.setWristbandId(AppTestSupport.app().getWristbandId());
            c.setNick("Friend" + i);
            c.setPhone("1397000004" + i);
            c.setShortphone("");
            SBHttpClient.contactsAdd(c);
        }
        ContactsActivity contacts = openContacts(hub);
        ListView list = (ListView) contacts.findViewById(R.id.lv_showWarnInfo_message);
        waitFor("nine contacts", () -> list.getAdapter().getCount() == 9);
        contacts.findViewById(R.id.ib_add_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_fromPhoneContact).performClick();
        PhoneContactsActivity phoneContacts = next(contacts, PhoneContactsActivity.class);
        ListView phones = (ListView) phoneContacts.findViewById(R.id.lv_showWarnInfo_message);
        waitFor("the phone's contacts", () -> phones.getAdapter().getCount() == 2);
        phoneContacts.findViewById(R.id.tv_submit_phoneContact).performClick();
        // Submitting with nothing selected is refused.
        assertEquals(phoneContacts.getString(R.string.tip_pls_select), ShadowToast.getTextOfLatestToast());
        phones.getAdapter().getView(0, null, phones).performClick();
        phones.getAdapter().getView(1, null, phones).performClick();
        phoneContacts.findViewById(R.id.tv_submit_phoneContact).performClick();
        // Two contacts are selected with one slot left, so the tip is formatted with 1, the number
        // still allowed (10 minus 9).
        assertEquals(String.format(phoneContacts.getString(R.string.ws_phoneContacts_add_tipReachMax), 1),
                ShadowToast.getTextOfLatestToast());

        ((EditText) phoneContacts.findViewById(R.id.et_phoneContactSearch)).setText("Gran");
        // Typing Gran filters the list to Grandma alone, and the next submit imports exactly one
        // contact, reaching the limit.
        assertEquals(1, phones.getAdapter().getCount());
        phoneContacts.findViewById(R.id.tv_submit_phoneContact).performClick();
        // The import screen finishes itself once the import is done.
        waitFor("the import", phoneContacts::isFinishing);
        assertEquals(10, phoneBook().size());
        assertEquals("Grandma", phoneBook().get(9).getNick());
        // The imported contact comes last, at index 9, and its number has lost the plus sign,
        // spaces and dashes.
        assertEquals("8613970000099", phoneBook().get(9).getPhone());

        contacts = openContacts(hub);
        ListView full = (ListView) contacts.findViewById(R.id.lv_showWarnInfo_message);
        waitFor("ten contacts", () -> full.getAdapter().getCount() == 10);
        contacts.findViewById(R.id.ib_add_contact).performClick();
        // With ten contacts stored, the add button only shows the limit tip.
        assertEquals(contacts.getString(R.string.ws_contacts_add_tipReachMax), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImportCutOffByTheNetworkIsDoneAgain() throws Exception {
        AppTestSupport.freshStart();
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        ContactsActivity contacts = openContacts(WatchSettingsTest.openSettings("13970000023", "867000000000023"));
        contacts.findViewById(R.id.ib_add_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_fromPhoneContact).performClick();
        PhoneContactsActivity phoneContacts = next(contacts, PhoneContactsActivity.class);
        ListView phones = (ListView) phoneContacts.findViewById(R.id.lv_showWarnInfo_message);
        waitFor("the phone's contacts", () -> phones.getAdapter().getCount() == 2);
        phones.getAdapter().getView(0, null, phones).performClick();
        phones.getAdapter().getView(1, null, phones).performClick();
        phoneContacts.findViewById(R.id.tv_submit_phoneContact).performClick();
        // Grandma reaches the watch; then the server is out of reach, before Uncle is sent.
        for (long end = System.currentTimeMillis() + 20000; phoneBook().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Points the static client at an unreachable port, so the remaining send fails and shows
        // the network tip.
        SBHttpClient.setAddress("http://127.0.0.1:1/");
        waitFor("the network tip", () -> phoneContacts.getString(R.string.tip_checkNetwork).equals(ShadowToast.getTextOfLatestToast()));
        SBHttpClient.setAddress(AppTestSupport.server().address());

        // Uncle alone, again.
        ((EditText) phoneContacts.findViewById(R.id.et_phoneContactSearch)).setText("Uncle");
        phoneContacts.findViewById(R.id.tv_submit_phoneContact).performClick();
        waitFor("the import", phoneContacts::isFinishing);
        // Two contacts, with Uncle second, show that Grandma was not sent twice and that the
        // import resumed with the missing one.
        assertEquals(2, phoneBook().size());
        assertEquals("Uncle", phoneBook().get(1).getNick());
    }
}
