/*
 * Lets the user add a user to a family, or edit one passed in the intent, and stores it through
 * UserDAO before returning to ListUsersActivity. The family id and name come from the intent: the
 * name goes into the title and the id scopes both the duplicate e-mail check and the stored
 * record. Saving validates the fields into the current* values, then creates or updates, with edit
 * mode offering update or save-as-new. The contacts button checks the READ_CONTACTS permission,
 * opens the system contact picker through LoadAccounts, and the result callback fills the e-mail
 * field from the chosen contact's addresses. Leaving with unsaved edits asks for confirmation.
 */
package com.belrorio.mailtemplates;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.User;
import com.belrorio.mailtemplates.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class AddUserActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    public static final String TAG = "AddUserActivity";

    private Activity activity;

    private Toolbar tTopBar;

    Resources res;

    private EditText eName;
    private EditText eDescription;
    private EditText eEmail;
    private Button bContacts;

    private User mUser;
    private UserDAO mUserDao;

    /**
     * Set by any text change, including an address filled in from the contact picker, and never
     * reset; onKeyDownAction uses it to decide whether to ask before leaving.
     */
    boolean dataChanged = false;

    private String currentName = "";
    private String currentDescription = "";
    private String currentEmail = "";

    /**
     * Family from the intent, -1 and empty when the extras are missing; the id scopes the
     * duplicate check and is stored with new and updated users.
     */
    private long mFamilyId = -1;
    private String mFamilyName = "";
    /**
     * Stays -1 until a user is passed in; validate compares duplicate matches against it so an
     * edited user does not clash with itself.
     */
    private long mUserId = -1;
    /**
     * True for a new user, false once one is passed in; it selects the exit message and the
     * duplicate rule used by updateUser.
     */
    boolean newService = true;
    private int mListSize;

    /**
     * Request code passed with the permission request in onClick.
     */
    private static final int REQUEST_READ_CONTACTS = 0;
    private static final String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;

    /**
     * Passed to LoadAccounts, whose doInBackground reads it; launching through the
     * ActivityResultLauncher needs no request code.
     */
    private static final int PICK_CONTACT_REQUEST_EMAIL = 0;
    private static final Uri CONTACTS_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

    /**
     * Created on the first LoadAccounts run and reused for later ones.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        initViews();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null) {
            mFamilyId = extras.getLong("extra_key_selected_family_id", -1);
            mFamilyName = extras.getString("extra_key_selected_family_name", "");
            // The user to edit arrives as a Serializable extra; without it the screen stays in
            // create mode for the given family.
            mUser = (User)intent.getSerializableExtra("user");
            mListSize = extras.getInt("extra_list_size",0);
        }

        if(mUser != null){
            // The family name is appended in parentheses to the title in both modes.
            activity.setTitle(res.getString(R.string.edit_user) + " (" + mFamilyName + ")");
            // Keeps the soft keyboard hidden on entry in edit mode.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mUserId = mUser.getId();
            eName.setText(mUser.getName());
            eDescription.setText(mUser.getDescription());
            eEmail.setText(mUser.getEmail());
            newService = false;
        }else{
            activity.setTitle(res.getString(R.string.add_new_user) + " (" + mFamilyName + ")");
        }

        mUserDao = new UserDAO(this);

        // Listeners are attached after the fields are filled above, so filling them does not set
        // dataChanged.
        setListeners();
    }

    /**
     * True only when the permission is already granted to this app.
     */
    private boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(
                context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(Activity activity, String permission,
                                   int permissionRequestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{permission}, permissionRequestCode);
    }

    public void setListeners() {

        eName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { dataChanged = true; }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        eDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { dataChanged = true; }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        eEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { dataChanged = true; }

            @Override
            public void afterTextChanged(Editable s) { }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed here so unsaved edits can be confirmed; returning true stops the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {

        if (dataChanged) {
            if (newService) {
                showExitDialogConfirmation(res.getString(R.string.wizard_exit));
            } else {
                showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
            }
        } else {
            finish();
        }
    }

    /**
     * Yes finishes the activity and drops the edits; No only closes the dialog.
     */
    private void showExitDialogConfirmation(String message) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(res.getString(R.string.exit));
        alt_bld.setMessage(message);
        alt_bld.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }
        );

        alt_bld.setNeutralButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    private void initViews() {
        eName = findViewById(R.id.eName);
        eDescription = findViewById(R.id.eDescription);
        eEmail = findViewById(R.id.eEmail);
        bContacts = findViewById(R.id.bContacts);
        bContacts.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onKeyDownAction();
        }else if (id == R.id.saveUser) {
            // With an existing user the choice is update or save-as-new; otherwise the user is
            // inserted directly.
            if(mUser != null){
                showConfirmation(Globals.getStringFromResources(R.string.save, activity));
            }else{
                addUser(newService);
            }
        }

        return false;
    }

    private boolean validate(boolean isInsert) {

        boolean correct = false;
        currentName = "";
        currentDescription = "";
        currentEmail = "";

        Editable name = eName.getText();
        Editable description = eDescription.getText();
        Editable email = eEmail.getText();

        // Name and e-mail are required; the description may be empty.
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
            return correct;
        }
        else
        {
            // userExists looks up the e-mail within mFamilyId and returns a record id or -1, so
            // the same address may exist in another family. Inserting rejects any match; updating
            // rejects only a match with another user, e.g. editing id 3 while id 3 holds the
            // address passes, id 8 holding it fails.
            long recordId = mUserDao.userExists(email.toString(), mFamilyId);

            if((isInsert && recordId != -1) || (!isInsert && recordId != -1 && recordId != mUserId)){
                Toast.makeText(this, res.getString(R.string.email_address_already_assigned), Toast.LENGTH_LONG).show();
                return correct;
            }

            currentName = name.toString();
            currentDescription = description.toString();
            currentEmail = email.toString();

        }

        correct = true;

        return correct;
    }

    private void addUser(boolean isInsert) {

        // Any exception from validation or storage is only printed, so the form stays open with
        // the entered data.
        try {
            if (!validate(isInsert)) {
                return;
            }
            createNewUser();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a User.
     */
    public void createNewUser() {

        // The new user is stored under mFamilyId; its generated id and the family id and name are
        // handed to ListUsersActivity.
        User u = mUserDao.createUser(currentName, currentDescription, currentEmail, "", mFamilyId, null);

        Bundle b = new Bundle();
        b.putLong("extra_key_new_user", u.getId());
        b.putLong("extra_key_selected_family_id", mFamilyId);
        b.putString("extra_key_selected_family_name", mFamilyName);

        Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListUsersActivity.class);

        finish();
    }

    /**
     * Update a User.
     */
    private void updateUser() {

        try {
            // Reached only from showConfirmation in edit mode, where newService is false, so
            // validate applies the update rule.
            if (!validate(newService)) {
                return;
            }
            updateExistingUser();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the User.
     */
    public void updateExistingUser() {

        // Writes the validated values over record mUserId within mFamilyId; only the user id is
        // passed on to ListUsersActivity.
        mUserDao.updateUser(currentName, currentDescription, currentEmail, "", mUserId, mFamilyId);

        Bundle b = new Bundle();
        b.putLong("extra_key_new_user", mUserId);

        Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListUsersActivity.class);

        finish();
    }

    /**
     * Asks whether to update the user or save it as a new one.
     */
    public void showConfirmation(String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        String[] items = new String[] {Globals.getStringFromResources(R.string.update, activity),
                Globals.getStringFromResources(R.string.add_new_user, activity)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    // Cases follow the order of items: 0 updates the edited user, 1 inserts a
                    // copy, which fails the duplicate check unless the e-mail is changed to one
                    // not used in this family.
                    case 0:
                        updateUser();
                        break;
                    case 1:
                        addUser(true);
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * Registered as a field initializer, so it exists before the activity is started, as
     * registerForActivityResult requires; LoadAccounts launches it with an ACTION_PICK intent on
     * the contacts URI.
     */
    ActivityResultLauncher<Intent> getContactsStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Cancelling the picker returns another result code and leaves the field
                    // untouched.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        ContentResolver cr = getContentResolver();
                        try {
                            // The last path segment of the picked contact URI is taken as its
                            // contact id, then each e-mail row of that contact is read from the
                            // Email table.
                            String contactId = data.getData().getLastPathSegment();
                            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                            List<String> mails = new ArrayList<>();

                            while (cursor.moveToNext()) {
                                mails.add(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)));
                            }
                            cursor.close();

                            // No address shows a message, one address fills the field directly if
                            // Globals.isValidValue accepts it, and several open a list: with three
                            // addresses, tapping item 1 puts the second into the field.
                            if (mails.size() == 0) {
                                Globals.showToastMessage(Globals.getStringFromResources(R.string.no_email_address, activity), activity);
                            } else if (mails.size() == 1) {
                                String email = mails.get(0);
                                if (Globals.isValidValue(email)) {
                                    eEmail.setText(email);
                                }
                            } else {
                                final String[] emailsArr = new String[mails.size()];
                                for (int i = 0; i < mails.size(); i++) {
                                    emailsArr[i] = mails.get(i);
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.select_email_address);
                                builder.setItems(emailsArr, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int item) {
                                                String email = emailsArr[item];
                                                eEmail.setText(email);
                                            }
                                        }
                                ).create();
                                builder.show();
                            }
                        } catch (Exception e) {
                            // Any exception while reading the result, such as a missing result
                            // intent or URI, shows the generic error message instead of changing
                            // the field.
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                            e.printStackTrace();
                        }
                    }
                }
            });

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.bContacts) {
            // With the permission the picker is opened; without it only the system request is
            // shown and this click launches no picker.
            if (checkPermission(activity, PERMISSION_READ_CONTACTS)) {
                new LoadAccounts().execute(Long.valueOf(PICK_CONTACT_REQUEST_EMAIL));
            } else {
                // Ask for the contacts permission first
                requestPermission(activity, PERMISSION_READ_CONTACTS, REQUEST_READ_CONTACTS);
            }
        }
    }


    /**
     * Wraps the picker launch in a progress dialog: onPreExecute shows it, doInBackground starts
     * the picker, and onPostExecute dismisses it once doInBackground returns.
     */
    class LoadAccounts extends AsyncTask<Long, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null) {
                pDialog = new ProgressDialog(activity);
            }
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            // The dialog may be cancelled by the user; onPostExecute still calls dismiss on it.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Opens the contact picker.
         */
        @Override
        protected String doInBackground(Long... params) {

            long requestCode = params[0];
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, CONTACTS_CONTENT_URI);
                getContactsStartForResult.launch(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            // dismiss the progress dialog
            pDialog.dismiss();
        }

    }

    @Override
    public void releaseResources(){
        // Closes the DAO opened in onCreate; after this the create and update methods must not
        // run.
        mUserDao.close();
    }
}
