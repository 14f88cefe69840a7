/*
 * Tests the launcher screen. It lists whitelist.txt as one row per sender, with a trial footer and
 * a menu. On first start it asks for one permission at a time, then creates the app folder and
 * opens Settings. It also handles in-app purchase results. Each test resets app state. start
 * builds the activity and runs the work it posted to the main looper, and startedSettings drains
 * the started-activity queue so that each check sees only new starts.
 */
package com.renrero.speaksms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrero.speaksms.util.IabResult;
import com.renrero.speaksms.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The launcher screen: the whitelist, the first start's permission chain, the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs posted work, such as the first permission request and the trial dialog,
        // before the test looks at the screen.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    @Test
    public void showsOneRowPerSenderTheTrialFooterAndTheMenu() throws Exception {
        File folder = Host.setUp("KEY");
        // Each line holds a name and a phone number separated by :: and ends with CRLF; the two
        // lines become two rows in file order.
        Host.write(new File(folder, "whitelist.txt"), "Alice::555 0101\r\nBob::555 0202\r\n");
        MainActivity main = start();

        assertEquals("SpeakSMS", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        ListView list = (ListView) main.findViewById(R.id.list_view);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        View bob = rows.getView(1, null, list);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.label_name)).getText().toString());
        assertEquals("555 0202", ((TextView) bob.findViewById(R.id.label_phone)).getText().toString());
        assertTrue(main.findViewById(R.id.fab).isShown());
        // Both footer buttons show because reset leaves b_full_version false.
        assertTrue(main.findViewById(R.id.button_trial).isShown());
        assertTrue(main.findViewById(R.id.button_upgrade).isShown());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartAsksEachPermissionInTurnMakesTheFolderAndOpensSettings() {
        MainActivity main = start();
        File folder = new File(Environment.getExternalStorageDirectory(), "SpeakSMS");
        assertFalse(folder.exists());
        // Each answer must lead to the request for the next permission in Host.PERMISSIONS order,
        // with one permission per request.
        for (String permission : Host.PERMISSIONS) {
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            // the host's answer: the pending request is over, then the activity hears the result
            ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // Settings opens in answer to READ_SMS and at no other step; startedSettings empties
            // the queue each time, so an earlier start cannot satisfy a later check.
            assertEquals(permission.equals(Manifest.permission.READ_SMS), startedSettings(main));
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                assertTrue(folder.isDirectory());
                // Clearing the path and then loading the record shows the folder path was saved,
                // not just held in the static.
                app_defines.s_app_folder_path = "";
                app_defines.get_pref_record(false, RuntimeEnvironment.getApplication());
                assertEquals(folder.getPath(), app_defines.s_app_folder_path);
            }
        }
    }

    @Test
    public void withEveryPermissionGrantedTheChainStillMakesTheFolderAndOpensSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Host.PERMISSIONS);
        MainActivity main = start();
        // With every permission granted nothing is requested, yet the chain still runs to its end.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SpeakSMS").isDirectory());
        assertTrue(startedSettings(main));
    }

    private static boolean startedSettings(MainActivity main) {
        boolean found = false;
        // Reads until the queue is empty and skips intents that have no component.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            found |= next.getComponent() != null
                    && next.getComponent().getClassName().equals(SettingsActivity.class.getName());
        }
        return found;
    }

    @Test
    public void theStandInStoreAnswersUnpaidAndAHandedInPurchaseUnlocksTheFullVersion() {
        MainActivity main = start();
        // Starting as the trial version shows this prompt; confirming it tries a purchase, which
        // fails here, and so does the upgrade button.
        SweetAlertDialog prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trial Version", prompt.getTitleText());
        prompt.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertPurchaseFailed();

        main.findViewById(R.id.button_upgrade).performClick();
        assertPurchaseFailed();
        main.findViewById(R.id.button_trial).performClick();
        // The trial button shows a warning dialog rather than a purchase error.
        assertEquals(SweetAlertDialog.WARNING_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());

        // The listener is called directly with response 0 and the payload that is accepted, unlike
        // the one refused in the next test.
        main.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"),
                new Purchase(MainActivity.SKU_PREMIUM, "xre7*_#=t3"));
        assertTrue(app_defines.b_full_version);
        assertEquals(View.GONE, main.findViewById(R.id.layout_footer).getVisibility());
        // Reset clears b_full_version, so loading it back as true shows the unlock was stored.
        Host.reset();
        app_defines.get_pref_record(false, main);
        assertTrue(app_defines.b_full_version);
    }

    private static void assertPurchaseFailed() {
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlerType());
        assertTrue(error.getContentText().startsWith("Error: Error purchasing"));
        assertFalse(app_defines.b_full_version);
    }

    @Test
    public void aPurchaseWithAnotherPayloadIsRefused() {
        MainActivity main = start();
        main.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"),
                new Purchase(MainActivity.SKU_PREMIUM, "forged"));
        assertEquals("Error: Error purchasing. Authenticity verification failed.",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertFalse(app_defines.b_full_version);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_footer).getVisibility());
    }
}
