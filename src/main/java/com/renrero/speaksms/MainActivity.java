/*
 * Runs the app's main screen. It lists saved caller entries read from a whitelist text file, opens
 * an editor screen to add or change them, walks the user through a chain of runtime permission
 * requests, and checks and sells a premium upgrade through in-app billing. Shared state lives in
 * app_defines: its folder path decides where the whitelist file is read, and its full-version flag
 * limits trial users to two entries and hides the upgrade footer. onCreate loads stored
 * preferences before reading the whitelist, starts billing setup, whose listener then queries the
 * inventory, and finally starts the permission chain. Each answer in onRequestPermissionsResult
 * triggers the next request, so the permission steps run in a fixed order.
 */
package com.renrero.speaksms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.kochava.android.tracker.Feature;
import com.renrero.speaksms.util.IabBroadcastReceiver;
import com.renrero.speaksms.util.IabHelper;
import com.renrero.speaksms.util.IabResult;
import com.renrero.speaksms.util.Inventory;
import com.renrero.speaksms.util.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the billing broadcast listener so that purchase updates arriving while this screen is
 * open re-run the inventory query through receivedBroadcast.
 */
public class MainActivity
        extends AppCompatActivity
        implements IabBroadcastReceiver.IabBroadcastListener
{
    /**
     * These request codes name the steps of the permission chain, and onRequestPermissionsResult
     * switches on them to pick the next permission. Code 130, the last step, has no case of its
     * own, so its answer ends in the default branch.
     */
    private final int REQUEST_PHONE_PERMISSIONS = 123;
    private final int REQUEST_EXTERNAL_STORAGE_PERMISSIONS = 124;
    private final int REQUEST_READ_CONTACTS_PERMISSIONS = 125;
    private final int REQUEST_READ_SMS_PERMISSIONS = 126;
    private final int REQUEST_RECEIVE_SMS_PERMISSIONS = 127;
    private final int REQUEST_ACCESS_WIFI_STATE_PERMISSIONS = 128;
    private final int REQUEST_ACCESS_NETWORK_STATE_PERMISSIONS = 129;
    private final int REQUEST_INTERNET_PERMISSIONS = 130;
    /**
     * Set by check_folder_name and then copied into app_defines.s_app_folder_path; it stays empty
     * until check_folder_name runs.
     */
    String g_app_folder = "";
    private ListView m_ListView;
    private ArrayAdapter m_ArrayAdapter;
    /**
     * Filled by get_whitelist_sender with the matched entry's name and phone. The item click
     * handler resets both to empty before each lookup, so a miss sends empty extras to the editor.
     */
    private String g_name = "";
    private String g_phone = "";
    /**
     * Parallel lists loaded from the whitelist file: the name at an index belongs with the number
     * at the same index. get_whitelist clears and refills these same list objects rather than
     * replacing them.
     */
    List<String> g_callers = new ArrayList<String>();
    List<String> g_numbers = new ArrayList<String>();
    static final int RC_REQUEST = 10001; // arbitrary purchase request code
    static final String key1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoyNNnBI1ghJ/OXewE5tE";
    static final String key2 = "13buoHHeLSCrIGlHwCS3vehJ7CWqmT745DXtpKhoiVgACYqo9oZMSE7Q8qKj9Lq2gSnmD+pthz4bNNEPGxft8gkibC2nin8u";
    static final String key3 = "ooO6AMTP6vgBsvpGidZnz6/gq0aYLSYLrutiBKNbMDuK0BTLP6SNSTxf9VLpzkxwq4Q7Ufnd";
    static final String key4 = "oLuJyeT1et9lxAaArY5EF9QvcfthWjw23F2NUfsus/pVglvLlcVNFVml2dO9taNY1p9I5olF9oJo";
    static final String key5 = "M2+rThD5QLCc+f4KnTdU5HX/IGA+QZJ/pKvfIh2Ue1j7c6tq56dWX1eK1UrB07LS2hhWnJE1+uJpZwIDAQAB";

    // Does the user have the premium upgrade?
    boolean mIsPremium = false;

    // SKU of the premium upgrade
    static final String SKU_PREMIUM = "sms_paid_version";

    // Developer payload sent with each purchase request
    private static final String DEVELOPER_PAYLOAD = "xre7*_#=t3";

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * The billing helper. onDestroy sets it to null, and each billing callback checks for null
     * first, so a callback that arrives after the screen is gone returns without using it.
     */
    IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Trial limit: with two entries already listed, size 2 > 1 blocks the add; with
                // one entry the user may still add a second.
                if (!app_defines.b_full_version) {
                    if (g_callers.size() > 1) {// only 2
                        alert(false, "This is a trial version.  You can only add 2 users.  Please purchase the upgrade.");
                        return;
                    }
                }
                // A new entry opens the editor with empty name and phone extras. Request code 2 is
                // shared with editing, so onActivityResult reloads the list in both cases.
                Intent intent = new Intent(getApplicationContext(), WhiteListActivity.class);
                intent.putExtra("sender_name", "");
                intent.putExtra("sender_phone", "");
                startActivityForResult(intent, 2);
            }
        });
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(5, 127, 250)));
        m_ListView = (ListView) findViewById(R.id.list_view);
        // Preferences must be loaded before get_whitelist, because the whitelist path is built
        // from app_defines.s_app_folder_path.
        app_defines.get_pref_record(false, getApplicationContext());
        get_whitelist();
        m_ArrayAdapter = new CallerAdapter(this, g_callers, g_numbers);
        m_ListView.setAdapter(m_ArrayAdapter);

        // If this lookup throws, for example when no signature is returned, the empty catch leaves
        // s_default_mp3 as it was.
        try {
            //
            // derive the default mp3 value from the app signature
            //
            app_defines.s_default_mp3 = app_defines.func_1(this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
        } catch (Exception e) { }

        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The clicked row's item is used as the name key for the whitelist lookup.
                String itemValue = (String) MainActivity.this.m_ArrayAdapter.getItem(position);
                // Cleared first because get_whitelist_sender only sets these fields when it finds
                // a match.
                g_name = "";
                g_phone = "";
                get_whitelist_sender(itemValue);
                Intent intent = new Intent(getApplicationContext(), WhiteListActivity.class);
                intent.putExtra("sender_name", g_name);
                intent.putExtra("sender_phone", g_phone);
                startActivityForResult(intent, 2);
            }
        });

        // Below Android M, permissions are granted at install and the request chain is skipped, so
        // the speech setup and API key check run here instead of in the READ_SMS step. The second
        // argument to is_getting_speech is false in both branches: in the else branch
        // b_full_version is true, so its negation is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!app_defines.b_full_version) {
                app_defines.is_getting_speech(true, false, this.getApplicationContext());
            }
            else {
                app_defines.is_getting_speech(true, !app_defines.b_full_version, this.getApplicationContext());
            }
            // With no API key stored, the settings screen opens so the user can enter one.
            if (app_defines.s_api_key.isEmpty()) {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            }
        }
        // Public key used to verify purchase signatures, kept in pieces
        String base64EncodedPublicKey = key1 + key2 + key3 + key4 + key5;

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // debug logging stays off
        mHelper.enableDebugLogging(false);
        app_defines.write_log("inapp starting up");
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            // Runs once setup completes. On failure it returns without registering the receiver or
            // querying inventory, so the full-version flag keeps the value loaded from
            // preferences.
            public void onIabSetupFinished(IabResult result)
            {
                app_defines.write_log("inapp setup finished.");
                if (!result.isSuccess()) {
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }
                // Register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                // The receiver is registered only after a successful setup. For this reason
                // onDestroy unregisters it only when the field is non-null.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                app_defines.write_log("Setup successful. Querying inventory.");
                // The answer arrives in mGotInventoryListener, which sets the premium state.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        // Hides the footer right away from the stored flag, before the inventory answer arrives.
        // The inventory listener later either hides it again or leaves it visible.
        if (app_defines.b_full_version) {
            RelativeLayout r_layout = (RelativeLayout) findViewById(R.id.layout_footer);
            if (r_layout != null) {
                r_layout.setVisibility(View.GONE);
            }
        }
        // Runs last, so if every permission is already granted, the whole chain runs synchronously
        // inside onCreate after the list and billing are set up.
        check_startup_permissions();
    }
    /**
     * Returns false when a request was sent, and true when the permission is already held or the
     * device is below Android M. For a missing permission it asks the system, and the answer
     * arrives later in onRequestPermissionsResult. For a held permission it calls that method
     * itself with a granted result, so both paths continue the chain through the same switch.
     */
    private boolean check_permissions(String our_permission, int request_permission)
    {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(our_permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(our_permission)) {
                    requestPermissions(new String[]{our_permission}, request_permission);
                    return false;
                }
                requestPermissions(new String[]{our_permission}, request_permission);
                return false;
            }
            // Already granted, so no answer will arrive: the chain goes on to its next step here.
            onRequestPermissionsResult(request_permission, new String[]{our_permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        return true;
    }

    /**
     * Every case starts the next request whatever the answer was, so a denial does not stop the
     * chain; only the storage step looks at the grant result. The order is phone state, external
     * storage, contacts, SMS read, SMS receive, Wi-Fi state, network state and internet. Because
     * check_permissions calls back here when a permission is already held, the calls nest inside
     * each other.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PHONE_PERMISSIONS:
                check_permissions(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSIONS);
                break;
            case REQUEST_EXTERNAL_STORAGE_PERMISSIONS:
                // The folder is set up only when storage read access was granted. After a denial,
                // s_app_folder_path keeps whatever value was loaded from preferences.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    check_folder_name();
                }
                check_permissions(Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACTS_PERMISSIONS);
                break;
            case REQUEST_READ_CONTACTS_PERMISSIONS:
                check_permissions(Manifest.permission.READ_SMS, REQUEST_READ_SMS_PERMISSIONS);
                break;
            case REQUEST_READ_SMS_PERMISSIONS:
                // This is the same speech setup and API key check as the pre-M path in onCreate,
                // run only after the SMS read step has been answered.
                if (!app_defines.b_full_version) {
                    app_defines.is_getting_speech(true, false, this.getApplicationContext());
                }
                else {
                    app_defines.is_getting_speech(true, !app_defines.b_full_version, this.getApplicationContext());
                }
                if (app_defines.s_api_key.isEmpty()) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                }
                check_permissions(Manifest.permission.RECEIVE_SMS, REQUEST_RECEIVE_SMS_PERMISSIONS);
                break;
            case REQUEST_RECEIVE_SMS_PERMISSIONS:
                check_permissions(Manifest.permission.ACCESS_WIFI_STATE, REQUEST_ACCESS_WIFI_STATE_PERMISSIONS);
                break;
            case REQUEST_ACCESS_WIFI_STATE_PERMISSIONS:
                check_permissions(Manifest.permission.ACCESS_NETWORK_STATE, REQUEST_ACCESS_NETWORK_STATE_PERMISSIONS);
                break;
            case REQUEST_ACCESS_NETWORK_STATE_PERMISSIONS:
                check_permissions(Manifest.permission.INTERNET, REQUEST_INTERNET_PERMISSIONS);
                break;
            default:
                // Codes without a case, including the internet step's code 130, go to the
                // superclass, and this ends the chain.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reloads the list after the editor closes, whatever the result code was, since request
        // code 2 covers both adding and editing.
        if (requestCode == 2) {
            get_whitelist();
            // The lists were refilled in place, so redrawing the rows shows the reloaded entries.
            m_ListView.invalidateViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Settings returns true at once. About and help start their screens and then fall through
        // to the superclass result.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    public void startNewService()
    {
        startService(new Intent(this, MyService.class));
    }
    /**
     * Picks the app folder: SpeakSMS under external storage if it exists or can be created,
     * otherwise SpeakSMS under the data directory. If the data folder cannot be created either, a
     * dialog appears whose OK button ends the process. For example, if the external mkdir fails
     * but the data folder already exists, the data path is used.
     */
    private void check_folder_name()
    {
        g_app_folder = Environment.getExternalStorageDirectory() + "/SpeakSMS";
        File folder = new File(g_app_folder);
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                // Assigned before the data folder is tried, so even when creating it fails,
                // g_app_folder still holds the data-directory path.
                g_app_folder = Environment.getDataDirectory() + "/SpeakSMS";
                File data_folder = new File(Environment.getDataDirectory() + "/SpeakSMS");
                if (!data_folder.exists()) {
                    if (!data_folder.mkdir()) {

                        new AlertDialog.Builder(this)
                                .setTitle("SpeakSMS")
                                .setMessage("Can't create folder.  Make sure WRITE_EXTERNAL_STORAGE permission is set.")
                                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Moves the task to the back and then ends the process, so the app
                                // does not keep running without a folder.
                                moveTaskToBack(true);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(1);
                            }
                        })
                                .create()
                                .show();
                    }
                }
            }
        }
        //
        // do an update
        //
        app_defines.get_pref_record(false, getApplicationContext());
        // The record is read with false before the path is set and written with true after it, so
        // the new path is saved together with the fields just read.
        app_defines.s_app_folder_path = g_app_folder;
        app_defines.get_pref_record(true, getApplicationContext());
    }
    /**
     * Looks up one entry by name in whitelist.txt, which holds one name::phone line per entry, and
     * stores its fields in g_name and g_phone. For example, with the line Home::12345 and
     * sender_name Home, the prefix Home:: matches, the split gives g_name Home and g_phone 12345,
     * and the result is true. A missing file or a read error returns false and leaves both fields
     * unchanged.
     */
    public boolean get_whitelist_sender(String sender_name)
    {
        boolean found = false;
        // The path depends on s_app_folder_path, which is set by check_folder_name or loaded from
        // preferences.
        String whitelist_file = app_defines.s_app_folder_path + "/whitelist.txt";
        File file = new File(whitelist_file);
        app_defines.write_log("in get_whitelist_sender()");
        if (file.exists()) {
            try {
                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                // Reading stops at the first empty line as well as at end of file, so entries
                // after a blank line are never matched. The name is matched with its "::", so a
                // name that is the start of another entry's name does not return that other entry.
                while (line != null && !line.isEmpty()) {
                    if (line.startsWith(sender_name + "::")) {
                        String[] items = line.split("::");
                        g_name = items[0];
                        g_phone = items[1];
                        found = true;
                        break;
                    }
                    line = reader.readLine();
                }
                is.close();
                return found;
            }
            catch (IOException e) {}
        }
        return found;
    }
    /**
     * Reloads g_callers and g_numbers from whitelist.txt, stopping at end of file or at the first
     * empty line, as get_whitelist_sender does. Both lists are cleared first, so a missing file
     * leaves them empty.
     */
    public boolean get_whitelist()
    {
        boolean found = false;
        String whitelist_file = app_defines.s_app_folder_path + "/whitelist.txt";
        File file = new File(whitelist_file);
        g_callers.clear();
        g_numbers.clear();
        if (file.exists()) {
            try {
                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                while (line != null && !line.isEmpty()) {
                    // For Home::12345 the split gives Home at index 0 for the name list and 12345
                    // at index 1 for the number list, which keeps the two lists aligned.
                    String[] items = line.split("::");
                    g_callers.add(items[0]);
                    g_numbers.add(items[1]);
                    line = reader.readLine();
                }
                is.close();
            }
            catch (IOException e) {}
        }
        return found;
    }
    /**
     * On Android M and above, starts the chain with the phone-state permission and returns false
     * while that request is pending. Below M, access is granted at install, so it sets up the
     * folder directly and returns true.
     */
    boolean check_startup_permissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!check_permissions(Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_PERMISSIONS)) {
                return false;
            }
        }
        else {
            check_folder_name();
        }
        return true;
    }
    /**
     * Walks every network interface and returns the first non-loopback address of the requested
     * family. It returns an empty string when none matches or the lookup throws. An address counts
     * as IPv4 when its text contains no colon.
     */
    public String getIPAddress(boolean useIPv4)
    {
        String sAddr;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf: interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr: addrs) {
                    if (!addr.isLoopbackAddress()) {
                        sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        }
                        else {
                            if (!isIPv4) {
                                // For example, fe80::1%wlan0 has % at index 7, so the result is
                                // FE80::1. Without a % the whole address is upper-cased.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception) {}
        return "";
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener()
            {
                // Decides premium state from the owned purchases. Premium needs both a purchase
                // for SKU_PREMIUM and a matching developer payload. The result is copied into
                // app_defines.b_full_version and saved, so a failed check replaces a stored true
                // with false; a failed query returns earlier and keeps the stored value.
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    app_defines.write_log("Query inventory finished.");
                    if (mHelper == null) {
                        app_defines.write_log("Error: mHelper is null.");
                        return;
                    } // Is it a failure?
                    if (result.isFailure()) {
                        app_defines.write_log("Failed to query inventory: " + result);
                        complain("Failed to query inventory: " + result);
                        return;
                    }
                    // Do we have the premium upgrade?
                    Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                    // A purchase whose payload does not match counts as not premium, just like
                    // having no purchase at all.
                    mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
                    app_defines.write_log("User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
                    if (!mIsPremium) {
                        app_defines.b_full_version = mIsPremium;
                        app_defines.get_pref_record(true, getApplicationContext());

                        // The upgrade dialog is posted to run after this callback returns, rather
                        // than being shown inside it.
                        Handler h = new Handler();
                        h.post(new Runnable()
                        {
                            public void run()
                            {
                                ask_to_upgrade();
                            }
                        });
                    }
                    else {
                        app_defines.b_full_version = mIsPremium;
                        app_defines.get_pref_record(true, getApplicationContext());
                        // Hide the upgrade footer
                        RelativeLayout r_layout = (RelativeLayout) findViewById(R.id.layout_footer);
                        if (r_layout != null) {
                            r_layout.setVisibility(View.GONE);
                        }
                    }
                }
            };
    /**
     * Called by the receiver that is registered after billing setup. It repeats the inventory
     * query so the premium state follows the updated purchases.
     */
    @Override
    public void receivedBroadcast()
    {
        // Received a broadcast notification that the inventory of items has changed
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }
    /**
     * Starts the purchase directly, without the dialog that ask_to_upgrade shows. The payload text
     * equals DEVELOPER_PAYLOAD, which verifyDeveloperPayload compares when the result comes back.
     */
    public void onUpgradeAppButtonClicked(View view)
    {
        String payload = "xre7*_#=t3";
        mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
    }
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener()
            {
                // Handles the result of launchPurchaseFlow. A failure or a payload mismatch shows
                // an error and leaves the full-version flag unchanged. Otherwise the flag is set
                // and saved before the SKU check, so any verified purchase unlocks the full
                // version. Only the premium SKU also thanks the user, sets mIsPremium and hides
                // the footer.
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    app_defines.write_log("Purchase finished: " + result + ", purchase: " + purchase);
                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) {
                        return;
                    }
                    if (result.isFailure()) {
                        complain("Error purchasing: " + result);
                        setWaitScreen(false);
                        app_defines.write_log("Error purchasing: " + result);
                        return;
                    }
                    else if (!verifyDeveloperPayload(purchase)) {
                        complain("Error purchasing. Authenticity verification failed.");
                        app_defines.write_log("verifyDeveloperPayload: Error purchasing. Authenticity verification failed.");
                        setWaitScreen(false);
                        return;
                    }
                    app_defines.write_log("Purchase successful.");
                    app_defines.b_full_version = true;
                    app_defines.get_pref_record(true, getApplicationContext());

                    if (purchase.getSku().equals(SKU_PREMIUM)) {

                        new Feature(getApplicationContext(), "YOUR_KOCHAVA_APP_GUID");
                        // item was successfully purchased!
                        app_defines.write_log("Purchase is premium upgrade. Congratulating user.");
                        alert(false, "Thank you for upgrading to the full version of SpeakSMS");
                        mIsPremium = true;
                        app_defines.b_full_version = mIsPremium;
                        app_defines.get_pref_record(true, getApplicationContext());
                        setWaitScreen(false);
                        try {
                            // Hide the upgrade footer
                            RelativeLayout r_layout = (RelativeLayout) findViewById(R.id.layout_footer);
                            if (r_layout != null) {
                                r_layout.setVisibility(View.GONE);
                            }
                        }
                        catch (Exception e) {
                            // ignore error
                        }
                    }
                }
            };
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener()
            {
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    if (mHelper == null) {
                        return;
                    }
                    if (!result.isSuccess()) {
                        // handle error
                        complain("Error while consuming: " + result);
                    }
                    setWaitScreen(false);
                }
            };
    // Logs the developer payload of a purchase and checks that it matches the one sent with the purchase request.
    boolean verifyDeveloperPayload(Purchase purchase)
    {
        // A null purchase fails the check without reading any fields.
        if (purchase == null) {
            return false;
        }
        String payload = purchase.getDeveloperPayload();
        app_defines.write_log("verifyDeveloperPayload() " + payload);
        // Calling equals on the constant means a null payload returns false instead of throwing.
        return DEVELOPER_PAYLOAD.equals(payload);
    }
    /**
     * The receiver is non-null only when billing setup succeeded, which is why it is checked
     * before unregistering. Setting mHelper to null makes any pending billing callback return
     * early.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
    /**
     * Adds an Error: prefix and shows the message in the error-style dialog.
     */
    void complain(String message)
    {
        alert(true, "Error: " + message);
    }
    /**
     * is_error selects the error style; otherwise the dialog uses the success style. Either way it
     * has a single OK button.
     */
    void alert(boolean is_error, String message)
    {
        int type = SweetAlertDialog.SUCCESS_TYPE;
        if (is_error) {
            type = SweetAlertDialog.ERROR_TYPE;
        }
        new SweetAlertDialog(this, type)
                .setTitleText("SpeakSMS")
                .setContentText(message)
                .setConfirmText("OK")
                .show();
    }
    void setWaitScreen(boolean set)
    {
    }


    /**
     * Shows the same upgrade prompt that appears after the inventory check finds no premium
     * purchase.
     */
    public void DoUpgradeClicked(View view)
    {
        ask_to_upgrade();
    }
    /**
     * Asks the trial user whether to upgrade. Confirming dismisses the dialog and starts the
     * purchase flow with the same payload text as onUpgradeAppButtonClicked, so the result goes to
     * mPurchaseFinishedListener.
     */
    void ask_to_upgrade()
    {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)

                .setTitleText("Trial Version")
                .setContentText("Some features are disabled and only available when you upgrade to the full version.\n\nDo you want to upgrade to the full version?")
                .setConfirmText("OK")
                .setCancelText("Cancel")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        String payload = "xre7*_#=t3";
                        sDialog.dismissWithAnimation();

                        mHelper.launchPurchaseFlow(MainActivity.this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
                    }
                })
                .show();
    }

    private String getContactName(Context context, String phone)
    {
        String name = phone;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID};

            String selection = ContactsContract.CommonDataKinds.Phone.NUMBER +" = ?";
            String[] selectionArgs = {phone};

            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null)
            {
                if (cursor.moveToNext())
                {
                    name = cursor.getString(0);
                }
            }
        }
        catch (Exception e) { }
        return name;
    }

}
