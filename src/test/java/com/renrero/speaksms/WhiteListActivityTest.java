/*
 * Tests adding, editing, validating and deleting whitelist senders by driving MainActivity and
 * WhiteListActivity together, with whitelist.txt as the shared state checked after each step. Each
 * test writes the file and starts MainActivity. It then opens the sender screen through the fab or
 * a row click, taking the intent that main started. Finally it returns the sender screen's result
 * to main as the system would. request carries that intent from follow to returnToMain, so follow
 * must run first.
 */
package com.renrero.speaksms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The sender screen, opened from the main screen's add button or a row of its list. */
@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {

    private File whitelist;
    private MainActivity main;
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        whitelist = new File(Host.setUp("KEY"), "whitelist.txt");
    }

    private void startMain(String senders) throws Exception {
        Host.write(whitelist, senders);
        // granted before, so that no permission request is started
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Host.PERMISSIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private WhiteListActivity add() {
        main.findViewById(R.id.fab).performClick();
        return follow();
    }

    private WhiteListActivity edit(int row) {
        ListView list = (ListView) main.findViewById(R.id.list_view);
        // Passes the row as both position and id, with a freshly built row view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return follow();
    }

    private WhiteListActivity follow() {
        request = shadowOf(main).getNextStartedActivityForResult();
        // Main opens the sender screen with request code 2.
        assertEquals(2, request.requestCode);
        return Robolectric.buildActivity(WhiteListActivity.class, request.intent).setup().get();
    }

    private void returnToMain(WhiteListActivity sender) {
        assertTrue(sender.isFinishing());
        // Hands the sender screen's result code and data to main's onActivityResult; the list
        // reload the tests check happens here.
        shadowOf(main).receiveResult(request.intent, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
    }

    private static void type(WhiteListActivity sender, String name, String phone) {
        ((EditText) sender.findViewById(R.id.edittext_name)).setText(name);
        ((EditText) sender.findViewById(R.id.edittext_phone)).setText(phone);
    }

    /**
     * The PopupMenu only supplies an empty Menu. onCreateOptionsMenu fills it, and the delete
     * item's visibility is read: hidden for a new sender, shown when editing.
     */
    private static boolean deleteShown(WhiteListActivity sender) {
        Menu menu = new PopupMenu(sender, sender.findViewById(R.id.edittext_name)).getMenu();
        sender.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_delete).isVisible();
    }

    @Test
    public void addedSenderIsSavedSortedOnUpAndTheListReloads() throws Exception {
        startMain("Carol::555 0303\r\n");
        WhiteListActivity sender = add();
        assertFalse(deleteShown(sender));
        type(sender, "Alice", "555 0101");
        shadowOf(sender).clickMenuItem(android.R.id.home);
        returnToMain(sender);

        // Alice is placed before Carol, so the saved file is ordered by name.
        assertEquals("Alice::555 0101\r\nCarol::555 0303\r\n", Host.read(whitelist));
        assertEquals("Alice", ((ListView) main.findViewById(R.id.list_view)).getAdapter().getItem(0));
    }

    @Test
    public void emptyNameOrPhoneShowsAToastAndTheScreenStays() throws Exception {
        startMain("");
        WhiteListActivity sender = add();
        type(sender, "", "555 0101");
        shadowOf(sender).clickMenuItem(android.R.id.home);
        assertEquals("You need to enter the Sender's name.", ShadowToast.getTextOfLatestToast());
        type(sender, "Alice", "");
        // The back key returns false while a field is empty; like the up button, it keeps the
        // screen open and shows a toast.
        assertFalse(sender.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("You need to enter the Sender's phone number.", ShadowToast.getTextOfLatestToast());
        assertFalse(sender.isFinishing());
        assertEquals("", Host.read(whitelist));
    }

    @Test
    public void trialRefusesAThirdSender() throws Exception {
        startMain("Alice::555 0101\r\nBob::555 0202\r\n");
        main.findViewById(R.id.fab).performClick();
        // With two senders already saved, the fab opens nothing and shows the trial dialog
        // instead.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("This is a trial version.  You can only add 2 users.  Please purchase the upgrade.",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    @Test
    public void tappedRowOpensFilledAndTheChangedEntryReplacesTheOldOne() throws Exception {
        // "Bob Smith" starts with "Bob" and comes before it, and stays as it is
        startMain("Alice::555 0101\r\nBob Smith::555 0303\r\nBob::555 0202\r\n");
        WhiteListActivity sender = edit(2);
        assertEquals("Bob", ((EditText) sender.findViewById(R.id.edittext_name)).getText().toString());
        assertEquals("555 0202", ((EditText) sender.findViewById(R.id.edittext_phone)).getText().toString());
        // The same name with a new phone replaces Bob's own entry in place and leaves "Bob Smith"
        // untouched.
        type(sender, "Bob", "555 9999");
        // Back returns true once both fields are filled and the entry is saved.
        assertTrue(sender.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        returnToMain(sender);
        assertEquals("Alice::555 0101\r\nBob Smith::555 0303\r\nBob::555 9999\r\n", Host.read(whitelist));
    }

    @Test
    public void deleteAsksThenRemovesTheEntryAndCancelWritesNothing() throws Exception {
        startMain("Alice::555 0101\r\nBob::555 0202\r\n");
        WhiteListActivity sender = edit(0);
        // Cancel finishes the screen without writing the file.
        shadowOf(sender).clickMenuItem(R.id.action_cancel);
        assertTrue(sender.isFinishing());
        assertEquals("Alice::555 0101\r\nBob::555 0202\r\n", Host.read(whitelist));

        sender = edit(0);
        assertTrue(deleteShown(sender));
        shadowOf(sender).clickMenuItem(R.id.action_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete sender Alice?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the deletion that the positive button posted before the result is passed back.
        shadowOf(getMainLooper()).idle();
        returnToMain(sender);
        assertEquals("Bob::555 0202\r\n", Host.read(whitelist));
        assertEquals(1, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
    }
}
