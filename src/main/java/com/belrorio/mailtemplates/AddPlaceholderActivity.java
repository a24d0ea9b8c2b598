/*
 * Lets the user create a placeholder, or edit one passed in the launching intent, and stores it
 * through PlaceholderDAO before returning to ListPlaceholdersActivity. onCreate fills the four
 * fields from the passed Placeholder before the text watchers are attached, so only later edits
 * mark the form as changed. Saving goes through validate, which copies the field texts into the
 * current* fields that createNewPlaceholder or updateExistingPlaceholder then write. In edit mode
 * the user chooses between updating the record and saving a copy as a new one. Leaving with
 * unsaved edits asks for confirmation, and the DAO is closed in onDestroy.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.model.Placeholder;
import com.belrorio.mailtemplates.util.Globals;

public class AddPlaceholderActivity extends AppCompatActivity implements ActivityDynamics {

    public static final String TAG = "AddPlaceholderActivity";

    private Activity activity;

    private Toolbar tTopBar;

    Resources res;

    private EditText eName;
    private EditText eDescription;
    private EditText eCode;
    private EditText eText;

    private Placeholder mPlaceholder;
    private PlaceholderDAO mPlaceholderDao;

    /**
     * Set by any of the four text watchers and never reset; onKeyDownAction reads it to choose
     * between finishing at once and asking first.
     */
    boolean dataChanged = false;

    /**
     * Filled only by a successful validate and read by the create and update methods; validate
     * clears the four text values first, so a failed check leaves them empty.
     */
    private String currentName = "";
    private String currentDescription = "";
    private String currentCode = "";
    /**
     * Used both for the duplicate check and for storage; a new placeholder keeps VALUE, an edited
     * one takes the passed Placeholder's type, and nothing here changes it afterwards.
     */
    private String currentPlaceholderType = "VALUE";
    private String currentText = "";
    /**
     * Text the edited placeholder had when the screen opened; validate lets the text field stay
     * empty only when this value passes Globals.isValidValue.
     */
    private String currentReference = "";
    /**
     * Index of the edited placeholder, written back unchanged on update; a new placeholder is
     * stored at mListIndex from the intent instead.
     */
    private long currentIndex = 0;

    /**
     * Stays -1 until a placeholder is passed in; validate compares duplicate matches against it so
     * an edited record is not reported as a duplicate of itself.
     */
    private long mPlaceholderId = -1;
    /**
     * True for a new placeholder and false once one is passed in; it selects the exit message and
     * the duplicate rule used by updatePlaceholder.
     */
    boolean newService = true;
    private long mListIndex;
    private int mListSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_placeholder);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        initViews();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null) {
            // The placeholder to edit arrives as a Serializable extra; when it is absent the
            // screen stays in create mode even if the list extras are present.
            mPlaceholder = (Placeholder)intent.getSerializableExtra("placeholder");
            mListSize = extras.getInt("extra_list_size",0);
            mListIndex = extras.getLong("extra_list_index",0);
        }

        if(mPlaceholder != null){
            activity.setTitle(res.getString(R.string.edit_placeholder));
            // Keeps the soft keyboard hidden on entry in edit mode.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mPlaceholderId = mPlaceholder.getId();
            eName.setText(mPlaceholder.getName());
            eDescription.setText(mPlaceholder.getDescription());
            eCode.setText(mPlaceholder.getCode());
            currentReference = mPlaceholder.getText();
            currentPlaceholderType = mPlaceholder.getType();
            eText.setText(mPlaceholder.getText());
            currentIndex = mPlaceholder.getIndex();
            newService = false;
        }else{
            activity.setTitle(res.getString(R.string.add_new_placeholder));
        }

        mPlaceholderDao = new PlaceholderDAO(this);

        // Listeners are attached only after the fields are filled above, so filling them does not
        // set dataChanged.
        setListeners();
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

        eCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { dataChanged = true; }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        eText.addTextChangedListener(new TextWatcher() {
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
     * Yes finishes the activity and drops the edits; No only closes the dialog and keeps the form
     * open.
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
        eCode = findViewById(R.id.eCode);
        eText = findViewById(R.id.eText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add_placeholder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onKeyDownAction();
        }else if (id == R.id.savePlaceholder) {
            // With an existing placeholder the user picks update or save-as-new; otherwise the
            // placeholder is inserted directly.
            if(mPlaceholder != null){
                showConfirmation(Globals.getStringFromResources(R.string.save, activity));
            }else{
                addPlaceholder(newService);
            }
        }

        return false;
    }

    private boolean validate(boolean isInsert) {

        boolean correct = false;
        currentName = "";
        currentDescription = "";
        currentCode = "";
        currentText = "";

        Editable name = eName.getText();
        Editable description = eDescription.getText();
        Editable code = eCode.getText();
        Editable text = eText.getText();

        // A code is always required; the text may be empty only when the text loaded from the
        // edited placeholder passes Globals.isValidValue.
        if(TextUtils.isEmpty(code) || (!Globals.isValidValue(currentReference) && TextUtils.isEmpty(text))) {
            Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
            return correct;
        }
        else
        {
            // placeholderExists matches on code and type and returns a record id or -1. Inserting
            // rejects any match; updating rejects only a match with another record, e.g. editing
            // id 5 with a code held by id 5 passes, one held by id 7 fails.
            long recordId = mPlaceholderDao.placeholderExists(code.toString(), currentPlaceholderType);

            if((isInsert && recordId != -1) || (!isInsert && recordId != -1 && recordId != mPlaceholderId)){
                Toast.makeText(this, res.getString(R.string.placeholder_already_exists), Toast.LENGTH_LONG).show();
                return correct;
            }

            currentName = name.toString();
            currentDescription = description.toString();
            currentCode = code.toString();
            currentText = text.toString();

        }

        correct = true;

        return correct;
    }

    private void addPlaceholder(boolean isInsert) {

        // Any exception from validation or storage is only printed, so the activity stays open
        // with the entered data.
        try {
            if (!validate(isInsert)) {
                return;
            }
            createNewPlaceholder();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a placeholder.
     */
    public void createNewPlaceholder() {

        // The new record is stored at mListIndex from the intent, and its generated id is handed
        // to ListPlaceholdersActivity under extra_key_new_placeholder.
        Placeholder p = mPlaceholderDao.createPlaceholder(currentName, currentDescription, currentCode, currentPlaceholderType, currentText, mListIndex);

        Bundle b = new Bundle();
        b.putLong("extra_key_new_placeholder", p.getId());

        Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListPlaceholdersActivity.class);

        finish();
    }

    /**
     * Update a placeholder.
     */
    private void updatePlaceholder() {

        try {
            // This path is reached only from showConfirmation in edit mode, where newService is
            // false, so validate applies the update rule that tolerates the record's own id.
            if (!validate(newService)) {
                return;
            }
            updateExistingPlaceholder();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the placeholder.
     */
    public void updateExistingPlaceholder() {

        // Keeps the original index and id; the other fields are rewritten from the values validate
        // copied.
        mPlaceholderDao.updatePlaceholder(currentName, currentDescription, currentCode, currentPlaceholderType, currentText, currentIndex, mPlaceholderId);

        Bundle b = new Bundle();
        b.putLong("extra_key_new_placeholder", mPlaceholderId);

        Globals.startGenericActivity(activity, b, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListPlaceholdersActivity.class);

        finish();
    }

    /**
     * Asks whether to update the placeholder or save it as a new one.
     */
    public void showConfirmation(String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        String[] items = new String[] {Globals.getStringFromResources(R.string.update, activity),
                Globals.getStringFromResources(R.string.add_new_placeholder, activity)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    // Cases follow the order of items: 0 updates the edited record, 1 inserts a
                    // copy, which fails the duplicate check unless the code is changed to one not
                    // stored for this type.
                    case 0:
                        updatePlaceholder();
                        break;
                    case 1:
                        addPlaceholder(true);
                        break;
                }
            }
        });

        builder.show();
    }

    @Override
    public void releaseResources(){
        // Closes the DAO opened in onCreate; after this the create and update methods must not
        // run.
        mPlaceholderDao.close();
    }
}
