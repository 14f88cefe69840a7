/*
 * Adds, edits or deletes one sender in the whitelist.txt file under app_defines.s_app_folder_path.
 * The caller may pass the sender's current name and phone as extras; an empty or ":" name means a
 * new entry, which hides the delete item. Leaving by Back or Up runs save_form_data, which
 * requires both fields, returns them as the activity result, rewrites the file through writeToFile
 * and then reorders it with sort_whitelist. Delete asks for confirmation and removes the entry the
 * same way, while Cancel leaves without writing.
 */
package com.renrero.speaksms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

public class WhiteListActivity extends AppCompatActivity {

    /**
     * The name and phone the screen was opened with; the name picks the line to replace or delete,
     * and empty means a new sender.
     */
    String s_old_sender = "";
    String s_old_phone = "";
    /**
     * Current form values, filled by save_form_data from the edit fields.
     */
    String s_sender;
    String s_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);

        setupActionBar();
        setTitle(R.string.title_whitelist);

        app_defines.get_pref_record(false, getApplicationContext());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            s_old_sender = extras.getString("sender_name", "");
            s_old_phone = extras.getString("sender_phone", "");
            EditText txt_name = (EditText) findViewById(R.id.edittext_name);
            if (txt_name != null)
                txt_name.setText(s_old_sender);
            EditText txt_phone = (EditText) findViewById(R.id.edittext_phone);
            if (txt_phone != null)
                txt_phone.setText(s_old_phone);
        }

        // The keyboard stays hidden when an existing sender is being edited; new entries keep the
        // default input behaviour.
        if (!s_old_sender.isEmpty() && !s_old_sender.equals(":"))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.deletemenu, menu);
        // A new sender has nothing to delete, so the delete item is hidden.
        if (s_old_sender.isEmpty() || s_old_sender.equals(":")) {
            MenuItem delete_menu = menu.findItem(R.id.action_delete);
            if (delete_menu != null)
                delete_menu.setVisible(false);
        }
        return true;
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (save_form_data()) {
                finish();
                retVal = true;
            } else {
                retVal = false;
            }
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (save_form_data()) {
                    finish();
                }
                break;
            case R.id.action_cancel:
                finish();
                break;
            case R.id.action_delete:
                new AlertDialog.Builder(this)
                        .setTitle("SpeakSMS")
                        .setMessage("Delete sender " + s_old_sender + "?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Passing true drops the old sender's line without writing a
                                // replacement; the list is then sorted again before leaving.
                                writeToFile(s_old_sender, s_sender+"::"+s_phone, true);
                                sort_whitelist();
                                finish();
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Checks the name first, then the phone, and focuses the first empty field. On success it sets
     * RESULT_OK with both values before writing, so the caller receives them once this activity
     * finishes.
     */
    private boolean save_form_data() {
        boolean b_retval = false;

        EditText txt_name = (EditText) findViewById(R.id.edittext_name);
        if (txt_name != null)
            s_sender = txt_name.getText().toString();
        EditText txt_phone = (EditText) findViewById(R.id.edittext_phone);
        if (txt_phone != null)
            s_phone = txt_phone.getText().toString();
        // do not allow the sender name or phone to be empty.
        if (s_sender.isEmpty()) {
            Toast.makeText(getApplicationContext(), "You need to enter the Sender's name.", Toast.LENGTH_SHORT).show();
            if (txt_name != null) {
                txt_name.requestFocus();
            }
        } else if (s_phone.isEmpty()) {
            Toast.makeText(getApplicationContext(), "You need to enter the Sender's phone number.", Toast.LENGTH_SHORT).show();
            if (txt_phone != null) {
                txt_phone.requestFocus();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("sender_name", s_sender);
            intent.putExtra("sender_phone", s_phone);
            setResult(Activity.RESULT_OK, intent);

            writeToFile(s_old_sender, s_sender+"::"+s_phone, false);
            sort_whitelist();
            b_retval = true;
        }
        return b_retval;
    }

    /**
     * Rewrites whitelist.txt, where each entry is "name::phone" on its own line. It appends,
     * replaces or removes the entry whose name is old_data. The method is synchronized on this
     * activity only.
     */
    private synchronized void writeToFile(String old_data,String new_data, boolean delete_sender) {

        // The file is rewritten through a temporary file in the same folder, which then replaces
        // it.
        String inName = app_defines.s_app_folder_path + "/whitelist.txt";
        String outName = app_defines.s_app_folder_path + "/whitelist.tmp";

        File infile = new File(inName);
        File outfile = new File(outName);

        // Appending is enough when nothing is being replaced: the file does not exist yet, or the
        // old name is empty or "::". FileWriter in append mode creates the file if it is missing.
        if (delete_sender == false && (!infile.exists() || old_data.equals("::") || old_data.isEmpty())) {
            try {
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            } catch (Exception e) {
            }

        } else {
            try {
                InputStream instream = new FileInputStream(infile);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));

                // Write to temp file
                PrintWriter out = new PrintWriter(outfile);

                // Copies lines until the end of the file or the first empty line. With old_data
                // "Ann", the line "Ann::555" is skipped but "Anna::1" is kept, because it does not
                // start with "Ann::".
                String line = in.readLine();
                while (line != null && !line.isEmpty()) {
                    // Matching is on the old sender's name with its "::", so only that sender's
                    // line is removed. The new entry is then written once after the loop.
                    if (line.startsWith(old_data + "::") == false)
                        out.println(line);
                    line = in.readLine();
                }
                if (delete_sender == false)
                    out.println(new_data + "\r\n");

                in.close();
                out.flush();
                out.close();

                //delete the infile and rename the temp to infile
                infile.delete();
                // The temporary file takes the original's name only after both streams are closed
                // and the original has been deleted.
                outfile.renameTo(infile);


            } catch (Exception e) {
                Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads whitelist.txt up to the first empty line, sorts the lines in String order and writes
     * them back, each ending in CRLF. Because every line starts with the name, this orders entries
     * by name, case-sensitively: "Zed::1" comes before "amy::2".
     */
    private void sort_whitelist() {

        String inName = app_defines.s_app_folder_path + "/whitelist.txt";
        File infile = new File(inName);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            ArrayList<String> sa_list = new ArrayList<String>();

            String line = in.readLine();
            while (line != null && !line.isEmpty()) {
                sa_list.add(line);
                line = in.readLine();
            }

            in.close();

            Collections.sort(sa_list);

            // FileWriter without append truncates the file, so it afterwards holds only the sorted
            // lines.
            Writer output = new BufferedWriter(new FileWriter(inName));     //clears file every time

            for (int i = 0; i < sa_list.size(); i++) {
                output.append(sa_list.get(i) + "\r\n");
            }
            output.close();


        } catch (Exception e) {
            // Any read or write failure is shown to the user as a toast with the exception text.
            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }

    }
}
