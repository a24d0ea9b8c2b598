/*
 * Creates a new email template or edits an existing one inside a group. onCreate reads the intent
 * extras; when a serialized Template arrives it fills the widgets and switches to edit mode,
 * otherwise the form starts blank with the group's color. The To, CC and BCC recipients are each
 * either SINGLE, meaning addresses typed into an EditText, or GROUP, meaning a family id and name
 * held in fields, and the current*RecipientType strings decide which layout shows and which value
 * is checked and saved. Screens opened from here (placeholder and date-type lists, the family
 * list) come back through onNewIntent with a MODE extra, while the contact picker and the document
 * picker return through two ActivityResultLaunchers. Saving runs validate, which copies widget
 * text into the current* fields that createNewTemplate or updateExistingTemplate then hand to
 * TemplateDAO. The dataChanged flag, set by text watchers and clicks, decides whether leaving asks
 * for confirmation.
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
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

import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.util.EmailHelper;
import com.belrorio.mailtemplates.util.Globals;
import com.belrorio.mailtemplates.util.TextHelper;

import java.util.ArrayList;

/**
 * Implementing View.OnClickListener lets one onClick method serve every button, radio and family
 * view that initViews registers; releaseResources comes from ActivityDynamics and is called from
 * onDestroy.
 */
public class AddTemplateActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener{
    
    /**
     * Set to true by text edits, color picks, recipient type switches and family selections, and
     * never set back to false in this class; onKeyDownAction reads it to choose between finishing
     * at once and asking first.
     */
    boolean dataChanged = false;
    /**
     * Starts true and becomes false only when onCreate receives a template; validate then applies
     * the edit rule to the name check, and the exit dialog shows the changed-template message.
     */
    boolean newService = true;
    /**
     * Request code sent with the READ_CONTACTS permission request from onClick.
     */
    private static final int REQUEST_READ_CONTACTS = 0;
    
    /**
     * Identifies which recipient field a contact pick fills: the value travels as a Long into
     * LoadAccounts, is stored in the requestCode field, and setEmailText matches it to the To, CC
     * or BCC field.
     */
    private static final int PICK_CONTACT_REQUEST_EMAIL = 0;
    private static final int PICK_CONTACT_REQUEST_CC = 1;
    private static final int PICK_CONTACT_REQUEST_BCC = 2;
    private static final int OPEN_FILE_REQUEST_CODE = 101;
    
    private static final String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    
    public static final String TAG = "AddTemplateActivity";
    
    /**
     * Keys read in onNewIntent when a family selection comes back; a missing id reads as -1 and
     * leaves the target field unchanged.
     */
    public static final String EXTRA_FAMILY_ID = "extra_family_id";
    public static final String EXTRA_FAMILY_NAME = "extra_family_name";
    public static final String EXTRA_FAMILY_USERS_COUNT = "extra_family_users_count";
    
    private static final Uri CONTACTS_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    
    /**
     * All four DAOs are created in onCreate and closed together in releaseResources when the
     * activity is destroyed.
     */
    private TemplateDAO mTemplateDao;
    private FamilyDAO mFamilyDao;
    private UserDAO mUserDao;
    private PlaceholderDAO mPlaceholderDao;
    
    // UI Components
    private Toolbar tTopBar;
    
    private EditText eName;
    private EditText eDescription;
    
    private EditText eText;
    private ImageButton bDatePlaceholderText;
    private ImageButton bPlaceholderText;
    
    private EditText eSubject;
    private ImageButton bDatePlaceholderSubject;
    private ImageButton bPlaceholderSubject;
    
    private EditText eAttachmentPath;
    private Button bAttachmentFileExplorer;
    private ImageButton bResetAttachmentConfiguration;
    
    private EditText eEmail;
    private Button bEmailContacts;
    private View vEmailCurrentFamily;
    private TextView tEmailFamilyName;
    private TextView tEmailFamilyUsers;
    private Button bEmailFamilies;
    private RadioButton rEmailSingleType;
    private View lEmailSingleType;
    private RadioButton rEmailFamilyType;
    private View lEmailFamilyType;
    private ImageButton bResetEmailConfiguration;
    
    private EditText eCc;
    private Button bCcContacts;
    private View vCcCurrentFamily;
    private TextView tCcFamilyName;
    private TextView tCcFamilyUsers;
    private Button bCcFamilies;
    private RadioButton rCcSingleType;
    private View lCcSingleType;
    private RadioButton rCcFamilyType;
    private View lCcFamilyType;
    private ImageButton bResetCcConfiguration;
    
    private EditText eBcc;
    private Button bBccContacts;
    private View vBccCurrentFamily;
    private TextView tBccFamilyName;
    private TextView tBccFamilyUsers;
    private Button bBccFamilies;
    private RadioButton rBccSingleType;
    private View lBccSingleType;
    private RadioButton rBccFamilyType;
    private View lBccFamilyType;
    private ImageButton bResetBccConfiguration;
    
    private HorizontalScrollView hColors;
    private LinearLayout lColors;
    
    private ProgressDialog pDialog;
    
    /**
     * Family id and name for each recipient in GROUP mode; an id of -1 blanks the name and the
     * shown labels, and an empty name is what isMissingRecipient treats as no recipient for GROUP.
     */
    private long currentEmailFamilyId;
    private String currentEmailFamilyName;
    private long currentCcFamilyId;
    private String currentCcFamilyName;
    private long currentBccFamilyId;
    private String currentBccFamilyName;
    /**
     * Only validate fills these text values, clearing them and copying the widgets right before a
     * save, so between saves they do not follow what is typed.
     */
    private String currentName = "";
    private String currentDescription = "";
    private String currentText = "";
    private String currentSubject = "";
    private String currentAttachmentPath = "";
    private String currentEmail = "";
    private String currentCc = "";
    private String currentBcc = "";
    /**
     * Defaults to red, is replaced by the group color extra and, in edit mode, by the template's
     * own color; tapping a color circle sets it to an entry of colors_array.
     */
    private String currentColor = "red";
    /**
     * Each holds SINGLE or GROUP; onClick updates it when a radio is tapped, and onResume,
     * sendTemplate, the save path and the reset dialog all read it.
     */
    private String currentEmailRecipientType = "SINGLE";
    private String currentCcRecipientType = "SINGLE";
    private String currentBccRecipientType = "SINGLE";
    /**
     * Favorite and index are carried over unchanged from the edited template into updateTemplate;
     * a new template gets mListIndex instead.
     */
    private int currentFavorite = 0;
    private long currentIndex = 0;
    
    /**
     * Group the template belongs to, -1 when the extra is absent; it scopes the duplicate-name
     * check and is sent back to the template list after saving.
     */
    private long mGroupId = -1;
    private String mGroupName = "";
    private String mGroupColor = "red";
    
    /**
     * Stays -1 for a new template; in edit mode it is the id that validate accepts when the name
     * lookup finds a match, so keeping the same name passes.
     */
    private long mTemplateId = -1;
    private Template mTemplate;
    /**
     * Number of templates already in the list, compared with 10 in addTemplate for users who are
     * not premium.
     */
    private int mListSize;
    /**
     * Passed to createTemplate as the new template's position.
     */
    private long mListIndex;
    /**
     * When true in edit mode the To field takes focus instead of the keyboard being kept hidden.
     */
    private boolean mRecipientFocused;
    
    /**
     * Passed back unchanged in the extras sent to ListTemplatesActivity after a save.
     */
    private boolean updateWidgets = false;
    
    /** App context. **/
    private Activity activity;
    Resources res;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_template);
        
        // Set custom action bar
        tTopBar = findViewById(R.id.tTopBar);
        // Installs the toolbar as the support action bar, which the next call then configures with
        // the up arrow handled in onOptionsItemSelected.
        setSupportActionBar(tTopBar);
        // Show the up button on the support ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Get context and resources
        activity = this;
        res = getResources();
        
        // Data Access Objects
        mTemplateDao = new TemplateDAO(this);
        mFamilyDao = new FamilyDAO(this);
        mUserDao = new UserDAO(this);
        mPlaceholderDao = new PlaceholderDAO(this);
        
        // Initialize view components
        initViews();
        
        // initViews has already run because the edit branch below writes into the fields it looked
        // up.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        /*
            Check if a custom intent with extras was sent... 
        */
        if (extras != null) {
            // Every extra is optional: the defaults are no widget update, group id -1, an empty
            // group name and red.
            updateWidgets = extras.getBoolean("UPDATE_WIDGETS", false);
            
            mGroupId = extras.getLong("extra_key_selected_group_id", -1);
            mGroupName = extras.getString("extra_key_selected_group_name", "");
            mGroupColor = extras.getString("extra_key_selected_group_color", "red");
            // Get current Template object sent via a serializable object
            mTemplate = (Template) intent.getSerializableExtra("template");
            
            // Size, index and focus flag feed the premium limit, the new template's position and
            // the initial focus.
            mListSize = extras.getInt("extra_list_size", 0);
            mListIndex = extras.getLong("extra_list_index", 0);
            mRecipientFocused = extras.getBoolean("extra_recipient_focused", false);
            
            // The group color becomes the default color for a new template; the edit branch below
            // replaces it with the template's color.
            currentColor = mGroupColor;
        }
        
        /*
            If a template was sent -> Edit template mode; else -> New template mode 
        */
        if (mTemplate != null) {
            // Edit mode: the title carries the group name, and the fields are filled before
            // setListeners runs, so these setText calls do not mark the form as changed.
            activity.setTitle(res.getString(R.string.edit_template) + " (" + mGroupName + ")");
            
            // Get data values
            mTemplateId = mTemplate.getId();
            eName.setText(mTemplate.getName());
            eDescription.setText(mTemplate.getDescription());
            eText.setText(mTemplate.getText());
            eSubject.setText(mTemplate.getSubject());
            eAttachmentPath.setText(mTemplate.getAttachmentPath());
            currentColor = mTemplate.getColor();
            currentFavorite = mTemplate.getFavorite();
            currentIndex = mTemplate.getIndex();
            
            // Initialize Email recipient type
            currentEmailRecipientType = mTemplate.getEmailRecipientType();
            // A stored type that Globals.isValidValue rejects falls back to SINGLE before the
            // equals check below.
            if(!Globals.isValidValue(currentEmailRecipientType)){
                currentEmailRecipientType = "SINGLE";
            }
            // Check if the sent template had a set Email family object and set it
            if(currentEmailRecipientType.equals("GROUP")){
                // The family is loaded before initRecipientTypeModule so the GROUP layout shows
                // its name and user count; in GROUP mode the stored To text is not put into the
                // field.
                setEmailFamilyValues(mTemplate.getEmailFamily());
            }
            initRecipientTypeModule(currentEmailRecipientType, mTemplate.getEmail(), rEmailSingleType, rEmailFamilyType, lEmailSingleType, lEmailFamilyType, eEmail);
            
            // Initialize CC recipient type
            currentCcRecipientType = mTemplate.getCcRecipientType();
            // Same fallback to SINGLE for the CC type.
            if(!Globals.isValidValue(currentCcRecipientType)){
                currentCcRecipientType = "SINGLE";
            }
            // Check if the sent template had a set CC family object and set it
            if(currentCcRecipientType.equals("GROUP")){
                setCcFamilyValues(mTemplate.getCcFamily());
            }
            initRecipientTypeModule(currentCcRecipientType, mTemplate.getCc(), rCcSingleType, rCcFamilyType, lCcSingleType, lCcFamilyType, eCc);
            
            // Initialize BCC recipient type
            currentBccRecipientType = mTemplate.getBccRecipientType();
            // Same fallback to SINGLE for the BCC type.
            if(!Globals.isValidValue(currentBccRecipientType)){
                currentBccRecipientType = "SINGLE";
            }
            // Check if the sent template had a set BCC family object and set it
            if(currentBccRecipientType.equals("GROUP")){
                setBccFamilyValues(mTemplate.getBccFamily());
            }
            initRecipientTypeModule(currentBccRecipientType, mTemplate.getBcc(), rBccSingleType, rBccFamilyType, lBccSingleType, lBccFamilyType, eBcc);
            
            // Hide the keyboard unless the recipient field should get the focus
            if(!mRecipientFocused){
                // Opening from a normal edit keeps the keyboard hidden; when the caller asked for
                // the recipient, the To field takes focus instead.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }else{
                eEmail.requestFocus();
            }
            
            // Marks edit mode for validate and the exit dialog; the menu save path checks
            // mTemplate itself.
            newService = false;
        } else {
            // Show the template group in the activity's title
            activity.setTitle(res.getString(R.string.add_new_template) + " (" + mGroupName + ")");
        }
        
        // Initialize listeners
        setListeners();
    }
    
    /**
     * Checks the radio that matches the type and, for SINGLE or any unknown type, writes
     * recipientText into the field; GROUP leaves the field text as it is, since the family labels
     * are set by the set*FamilyValues methods. Then switches which of the two layouts is visible.
     */
    public void initRecipientTypeModule(String recipientType, String recipientText, RadioButton singleTypeRadio, RadioButton familyTypeRadio, View singleTypeLayout, View familyTypeLayout, EditText recipientEditText){
        switch (recipientType){
            case "SINGLE":{
                singleTypeRadio.setChecked(true);
                recipientEditText.setText(recipientText);
                break;
            }
            case "GROUP":{
                familyTypeRadio.setChecked(true);
                break;
            }
            default:{
                singleTypeRadio.setChecked(true);
                recipientEditText.setText(recipientText);
                break;
            }
        }
        setRecipientTypeModuleVisibility(recipientType, singleTypeLayout, familyTypeLayout);
    }
    
    /**
     * Used both at load time and when a radio is tapped, so the layouts always follow the type
     * string.
     */
    public void setRecipientTypeModuleVisibility(String recipientType, View singleTypeLayout, View familyTypeLayout){
        // Show/hide views based on selected recipient type
        singleTypeLayout.setVisibility(View.GONE);
        // Hiding both layouts first means exactly one ends up visible: the family layout for
        // GROUP, the single layout for SINGLE and any other value.
        familyTypeLayout.setVisibility(View.GONE);
        switch(recipientType){
            case "SINGLE":{
                singleTypeLayout.setVisibility(View.VISIBLE);
                break;
            }
            case "GROUP":{
                familyTypeLayout.setVisibility(View.VISIBLE);
                break;
            }
            default:{
                singleTypeLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    
    /**
     * Looks up the family's user count through FamilyDAO and forwards to the three-argument
     * overload; a null family returns early and keeps the shown values, and any exception is
     * printed and ignored.
     */
    public void setEmailFamilyValues(Family family){
        if(family == null)
            return;
        
        try {
            // Get users count
            int familyUsersCount = mFamilyDao.getUsersCount(family);
            setEmailFamilyValues(family.getId(), family.getName(), familyUsersCount);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the id, then for any id other than -1 shows the name and a label made of the count, a
     * space and the users string, e.g. a count of 3 shows "3 " followed by that string; an id of
     * -1 empties the stored name and both labels.
     */
    public void setEmailFamilyValues(long familyId, String familyName, int familyUsersCount){
        try {
            currentEmailFamilyId = familyId;
            if(currentEmailFamilyId != -1){
                currentEmailFamilyName = familyName;
                tEmailFamilyName.setText(currentEmailFamilyName);
                tEmailFamilyUsers.setText(String.valueOf(familyUsersCount) + " " + res.getString(R.string.users));
            }else{
                currentEmailFamilyName = "";
                tEmailFamilyName.setText("");
                tEmailFamilyUsers.setText("");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same count lookup as the To version, for the CC family labels.
     */
    public void setCcFamilyValues(Family family){
        if(family == null)
            return;
        
        try {
            // Get users count
            int familyUsersCount = mFamilyDao.getUsersCount(family);
            setCcFamilyValues(family.getId(), family.getName(), familyUsersCount);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same id -1 rule as the To version, applied to the CC fields and labels.
     */
    public void setCcFamilyValues(long familyId, String familyName, int familyUsersCount){
        try {
            currentCcFamilyId = familyId;
            if(currentCcFamilyId != -1){
                currentCcFamilyName = familyName;
                tCcFamilyName.setText(currentCcFamilyName);
                tCcFamilyUsers.setText(String.valueOf(familyUsersCount) + " " + res.getString(R.string.users));
            }else{
                currentCcFamilyName = "";
                tCcFamilyName.setText("");
                tCcFamilyUsers.setText("");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same count lookup as the To version, for the BCC family labels.
     */
    public void setBccFamilyValues(Family family){
        if(family == null)
            return;
        
        try {
            // Get users count
            int familyUsersCount = mFamilyDao.getUsersCount(family);
            setBccFamilyValues(family.getId(), family.getName(), familyUsersCount);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Same id -1 rule as the To version, applied to the BCC fields and labels.
     */
    public void setBccFamilyValues(long familyId, String familyName, int familyUsersCount){
        try {
            currentBccFamilyId = familyId;
            if(currentBccFamilyId != -1){
                currentBccFamilyName = familyName;
                tBccFamilyName.setText(currentBccFamilyName);
                tBccFamilyUsers.setText(String.valueOf(familyUsersCount) + " " + res.getString(R.string.users));
            }else{
                currentBccFamilyName = "";
                tBccFamilyName.setText("");
                tBccFamilyUsers.setText("");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Screens started from here return by delivering a new intent with a MODE extra rather than a
     * result: placeholder lists send the text to insert, and the family list sends the chosen
     * family for one recipient field. A missing or unknown MODE does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        
        if(extras != null) {
            String mode = extras.getString("MODE", "");
            switch (mode){
                case "CUSTOM_PLACEHOLDER":
                case "DATE_PLACEHOLDER":{
                    String placeholderValue = extras.getString("PLACEHOLDER", "");
                    // The placeholder goes in at the cursor of whichever of text or subject has
                    // focus; if neither has focus it is dropped. Inserting fires the text watcher,
                    // which marks the form changed.
                    if(eText.isFocused()){
                        eText.getText().insert(eText.getSelectionStart(), placeholderValue);
                    }else if(eSubject.isFocused()){
                        eSubject.getText().insert(eSubject.getSelectionStart(), placeholderValue);
                    }
                    break;
                }
                case "EMAIL_FIELD":{
                    long familyId = extras.getLong(EXTRA_FAMILY_ID, -1);
                    // A missing id reads as -1 and is ignored; a missing user count reads as 0.
                    // Only the family values change here, not the recipient type.
                    if(familyId != -1){
                        String familyName = extras.getString(EXTRA_FAMILY_NAME, "");
                        int usersCount = extras.getInt(EXTRA_FAMILY_USERS_COUNT);
                        setEmailFamilyValues(familyId, familyName, usersCount);
                        dataChanged = true;
                    }
                    break;
                }
                case "CC_FIELD":{
                    long familyId = extras.getLong(EXTRA_FAMILY_ID, -1);
                    if(familyId != -1){
                        String familyName = extras.getString(EXTRA_FAMILY_NAME, "");
                        int usersCount = extras.getInt(EXTRA_FAMILY_USERS_COUNT);
                        setCcFamilyValues(familyId, familyName, usersCount);
                        dataChanged = true;
                    }
                    break;
                }
                case "BCC_FIELD":{
                    long familyId = extras.getLong(EXTRA_FAMILY_ID, -1);
                    if(familyId != -1){
                        String familyName = extras.getString(EXTRA_FAMILY_NAME, "");
                        int usersCount = extras.getInt(EXTRA_FAMILY_USERS_COUNT);
                        setBccFamilyValues(familyId, familyName, usersCount);
                        dataChanged = true;
                    }
                    break;
                }
            }
        }
    }
    
    private boolean checkPermission(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        // Uses the compat check so the same code works below and above the runtime permission API
        // level.
        return result == PackageManager.PERMISSION_GRANTED;
    }
    
    private void requestPermission(Activity context, String permission, int requestCode) {
        ActivityCompat.requestPermissions(context,new String[]{permission},requestCode);
    }
    
    /**
     * Each GROUP recipient is reloaded from the database on every resume, so changes made to the
     * family elsewhere, such as in ListUsersActivity opened from this screen, show when coming
     * back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        try {
            // Reload the family values in case they were modified
            if(currentEmailRecipientType.equals("GROUP")){
                // getFamilyById is given the stored id; if it yields null, setEmailFamilyValues
                // keeps the labels as they were.
                setEmailFamilyValues(mFamilyDao.getFamilyById(currentEmailFamilyId));
            }
            
            // Reload the family values in case they were modified
            if(currentCcRecipientType.equals("GROUP")){
                setCcFamilyValues(mFamilyDao.getFamilyById(currentCcFamilyId));
            }
            
            // Reload the family values in case they were modified
            if(currentBccRecipientType.equals("GROUP")){
                setBccFamilyValues(mFamilyDao.getFamilyById(currentBccFamilyId));
            }
        } catch (Exception e){
            // One failure skips the remaining reloads in this block.
            e.printStackTrace();
        }
    }
    
    /**
     * Set listeners to enable changed flag
     */
    public void setListeners(){
        // Registered only after onCreate has filled the fields, so loading a template does not
        // count as a change; placeholder inserts, contact picks and attachment picks after this
        // point do.
        eName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any keystroke, paste or setText marks the form as changed; each of the eight
                // watchers below does the same for its field.
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    
        eDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    
        eText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    
        eSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    
        eAttachmentPath.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    
        eEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    
        eCc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    
        eBcc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }
    
            @Override
            public void afterTextChanged(Editable s) {
        
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Closes the DAOs through releaseResources after the platform teardown.
        super.onDestroy();
        
        // Call release resources method
        releaseResources();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and sent through the same check as the up button, so unsaved edits
        // prompt before leaving.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                onKeyDownAction();
                return true;
            }
        }
        // All other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * With nothing changed the activity finishes at once; otherwise the message depends on whether
     * a new template or an existing one is being edited.
     */
    public void onKeyDownAction() {
        // Show alert
        if(dataChanged){
            if(newService){
                showExitDialogConfirmation(res.getString(R.string.wizard_exit));
            }else{
                showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
            }
        }else{
            finish();
        }
    }
    
    /**
     * Yes finishes without saving anything; No only closes the dialog and keeps the form.
     */
    private void showExitDialogConfirmation(String explanation){
        // Create confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set message confirmation
        builder.setTitle(res.getString(R.string.exit));
        builder.setMessage(explanation);
        
        // Yes
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog
                dialog.dismiss();
                // Finish activity
                finish();
            }
        });
        
        // No
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog
                dialog.dismiss();
            }
        });
        // Create dialog
        AlertDialog dialog = builder.create();
        // Show it
        dialog.show();
    }
    
    /**
     * Looks up every widget and routes each button, radio and current-family view to this
     * activity's onClick; the text watchers are added later in setListeners.
     */
    private void initViews(){
        // Name
        eName = findViewById(R.id.eName);
    
        // Description
        eDescription = findViewById(R.id.eDescription);
    
        // Text and placeholders
        eText = findViewById(R.id.eText);
        bDatePlaceholderText = findViewById(R.id.bDatePlaceholderText);
        bDatePlaceholderText.setOnClickListener(this);
        bPlaceholderText = findViewById(R.id.bPlaceholderText);
        bPlaceholderText.setOnClickListener(this);
    
        // Subject and placeholders
        eSubject = findViewById(R.id.eSubject);
        bDatePlaceholderSubject = findViewById(R.id.bDatePlaceholderSubject);
        bDatePlaceholderSubject.setOnClickListener(this);
        bPlaceholderSubject = findViewById(R.id.bPlaceholderSubject);
        bPlaceholderSubject.setOnClickListener(this);
    
        // Attachment and reset button
        eAttachmentPath = findViewById(R.id.eAttachmentPath);
        bAttachmentFileExplorer = findViewById(R.id.bAttachmentFileExplorer);
        bAttachmentFileExplorer.setOnClickListener(this);
        bResetAttachmentConfiguration = findViewById(R.id.bResetAttachmentConfiguration);
        bResetAttachmentConfiguration.setOnClickListener(this);
    
        // Email and buttons
        eEmail = findViewById(R.id.eEmail);
        bEmailContacts = findViewById(R.id.bEmailContacts);
        bEmailContacts.setOnClickListener(this);
        vEmailCurrentFamily = findViewById(R.id.vEmailCurrentFamily);
        vEmailCurrentFamily.setOnClickListener(this);
        tEmailFamilyName = findViewById(R.id.tEmailFamilyName);
        tEmailFamilyUsers = findViewById(R.id.tEmailFamilyUsers);
        bEmailFamilies = findViewById(R.id.bEmailFamilies);
        bEmailFamilies.setOnClickListener(this);
        rEmailSingleType = findViewById(R.id.rEmailSingleType);
        rEmailSingleType.setOnClickListener(this);
        lEmailSingleType = findViewById(R.id.lEmailSingleType);
        rEmailFamilyType = findViewById(R.id.rEmailFamilyType);
        rEmailFamilyType.setOnClickListener(this);
        lEmailFamilyType = findViewById(R.id.lEmailFamilyType);
        bResetEmailConfiguration = findViewById(R.id.bResetEmailConfiguration);
        bResetEmailConfiguration.setOnClickListener(this);
    
        // Cc and buttons
        eCc = findViewById(R.id.eCc);
        bCcContacts = findViewById(R.id.bCcContacts);
        bCcContacts.setOnClickListener(this);
        vCcCurrentFamily = findViewById(R.id.vCcCurrentFamily);
        vCcCurrentFamily.setOnClickListener(this);
        tCcFamilyName = findViewById(R.id.tCcFamilyName);
        tCcFamilyUsers = findViewById(R.id.tCcFamilyUsers);
        bCcFamilies = findViewById(R.id.bCcFamilies);
        bCcFamilies.setOnClickListener(this);
        rCcSingleType = findViewById(R.id.rCcSingleType);
        rCcSingleType.setOnClickListener(this);
        lCcSingleType = findViewById(R.id.lCcSingleType);
        rCcFamilyType = findViewById(R.id.rCcFamilyType);
        rCcFamilyType.setOnClickListener(this);
        lCcFamilyType = findViewById(R.id.lCcFamilyType);
        bResetCcConfiguration = findViewById(R.id.bResetCcConfiguration);
        bResetCcConfiguration.setOnClickListener(this);
    
        // Bcc and buttons
        eBcc = findViewById(R.id.eBcc);
        bBccContacts = findViewById(R.id.bBccContacts);
        bBccContacts.setOnClickListener(this);
        vBccCurrentFamily = findViewById(R.id.vBccCurrentFamily);
        vBccCurrentFamily.setOnClickListener(this);
        tBccFamilyName = findViewById(R.id.tBccFamilyName);
        tBccFamilyUsers = findViewById(R.id.tBccFamilyUsers);
        bBccFamilies = findViewById(R.id.bBccFamilies);
        bBccFamilies.setOnClickListener(this);
        rBccSingleType = findViewById(R.id.rBccSingleType);
        rBccSingleType.setOnClickListener(this);
        lBccSingleType = findViewById(R.id.lBccSingleType);
        rBccFamilyType = findViewById(R.id.rBccFamilyType);
        rBccFamilyType.setOnClickListener(this);
        lBccFamilyType = findViewById(R.id.lBccFamilyType);
        bResetBccConfiguration = findViewById(R.id.bResetBccConfiguration);
        bResetBccConfiguration.setOnClickListener(this);
    
        // Colors selector module
        initColorsView();
    }
    
    /**
     * Builds one circle per entry of colors_array inside a horizontal LinearLayout that is added
     * to the scroll view.
     */
    private void initColorsView(){
        hColors = findViewById(R.id.hColors);
        lColors = new LinearLayout(this);
        lColors.setOrientation(LinearLayout.HORIZONTAL);
        
        // Both sizes come from dimension resources in pixels: the side of each square circle view
        // and its inner padding on all four sides.
        int sideMeasure = res.getDimensionPixelSize(R.dimen.header_circle_radius);
        int padding = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);
        
        String[] colorsArray = res.getStringArray(R.array.colors_array);
        for(int i = 0; i < colorsArray.length; i++){
            ImageView colorView = new ImageView(this);
            // The tag holds the array index, which the click listener turns back into the color
            // string.
            colorView.setTag(i);
            // The drawable is found by name at run time, e.g. the entry red gives
            // red_500_circle_drawable; colors_array and the drawable names have to stay in step.
            String drawableName = colorsArray[i] + "_500_circle_drawable";
            colorView.setImageResource(res.getIdentifier(drawableName, "drawable", getPackageName()));
            colorView.setLayoutParams(new ViewGroup.LayoutParams(sideMeasure, sideMeasure));
            colorView.setPadding(padding, padding, padding, padding);
            
            // Set click listener to select color value
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the index back from the tag to pick the color name from the same array
                    // that built the view.
                    int index = (int) v.getTag();
                    // Only the in-memory color changes; it is written to the database on the next
                    // save.
                    currentColor = colorsArray[index];
                
                    // Display selected color
                    Globals.showToastMessage(currentColor, activity);
                
                    // Change flag so we know current changes weren't saved
                    dataChanged = true;
                }
            });
            
            lColors.addView(colorView);
        }
        // The row is added once, after all circles are in it.
        hColors.addView(lColors);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu supplies the send and save items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_add_template, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow goes through the same unsaved-changes check as the back key.
        if (itemId == android.R.id.home) {
            onKeyDownAction();
        } else if (itemId == R.id.sendTemplate) {
            // Sending uses the current form contents and saves nothing.
            sendTemplate();
        } else if (itemId == R.id.saveTemplate) {
            // Either we're updating a template, or adding a new one
            if(mTemplate != null){
                // In edit mode the user chooses between updating this template and saving the form
                // as a new one; in new mode it is added directly.
                showConfirmation(Globals.getStringFromResources(R.string.save, activity));
            }else{
                addTemplate(newService);
            }
        }
        return false;
    }
    
    /**
     * Builds the recipient arrays from each type, family and field text through EmailHelper, fills
     * placeholders in text and subject, and hands everything with the attachment path to
     * Globals.startEmailActivity. Any exception is printed and nothing is sent.
     */
    private void sendTemplate(){
        try {
            // Build array of emails based on recipient type
            String[] emailValues = EmailHelper.getEmail(currentEmailRecipientType, currentEmailFamilyId, currentEmailFamilyName, eEmail.getText().toString(), mUserDao, activity);
            // CC and BCC are built the same way as To, each from its own type and family.
            String[] ccValues = EmailHelper.getEmail(currentCcRecipientType, currentCcFamilyId, currentCcFamilyName, eCc.getText().toString(), mUserDao, activity);
            String[] bccValues = EmailHelper.getEmail(currentBccRecipientType, currentBccFamilyId, currentBccFamilyName, eBcc.getText().toString(), mUserDao, activity);
        
            // Replace placeholders on subject and text
            Template template = new Template();
            // The temporary Template carries only text and name for placeholder replacement and is
            // never stored.
            template.setText(eText.getText().toString());
            template.setName(eName.getText().toString());
        
            // Text and subject are replaced separately with the same template and DAO.
            String text = TextHelper.replacePlaceholders(mPlaceholderDao, template, eText.getText().toString());
            String subject = TextHelper.replacePlaceholders(mPlaceholderDao, template, eSubject.getText().toString());
    
            // Start Email activity with set information
            Globals.startEmailActivity(activity, emailValues, ccValues, bccValues, subject, text, eAttachmentPath.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Check the required fields and that the name isn't used by another template of the group.
     * Return true if everything is ok and the template can be saved. False otherwise.
     *
     * @param newService Boolean value to decide which validation to apply
     */
    private boolean validate(boolean newService) {
        // Clean values
        currentName = "";
        // Clearing first means a failed validation leaves every current* text empty instead of
        // holding stale values.
        currentDescription = "";
        currentText = "";
        currentSubject = "";
        currentAttachmentPath = "";
        currentEmail = "";
        currentCc = "";
        currentBcc = "";
        
        // Starts false so that in edit mode a name owned by another template stays invalid,
        // because only the accepting branch sets it.
        boolean valid = false;
        long recordId;
    
        // Reads the live Editable of every field once; all later checks and copies use these.
        Editable name = eName.getText();
        Editable description = eDescription.getText();
        Editable text = eText.getText();
        Editable subject = eSubject.getText();
        Editable attachmentPath = eAttachmentPath.getText();
        Editable email = eEmail.getText();
        Editable cc = eCc.getText();
        Editable bcc = eBcc.getText();
    
        // Check for empty fields
        if(TextUtils.isEmpty(name) || (isMissingRecipient(currentEmailRecipientType, email.toString(), currentEmailFamilyName) && TextUtils.isEmpty(text))){
            // Reached when the name is empty, or when the To recipient is missing and the text is
            // empty too; a template with a name and text but no recipient passes here and is
            // confirmed later in addTemplate or updateTemplate.
            Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
            return false;
        }
    
        // Name validation
        recordId = mTemplateDao.templateExists(name.toString(), mGroupId);
        
        // templateExists returns the id of a template with this name in the group, or -1. New mode
        // needs -1; edit mode also accepts its own id, e.g. saving template 7 unchanged finds 7
        // and passes, while a name held by template 9 fails with the already-exists toast.
        if(newService){
            // New template validation
            if(recordId != -1) {
                valid = false;
            }else{
                valid = true;
            }
        }else{
            // Edit template validation
            if(recordId == -1 || recordId == mTemplateId) {
                valid = true;
            }
        }
    
        // Only a valid form copies the widget text into the current* fields that createNewTemplate
        // and updateExistingTemplate read.
        if(valid){
            // Assign values to variables
            currentName = name.toString();
            currentDescription = description.toString();
            currentText = text.toString();
            currentSubject = subject.toString();
            currentAttachmentPath = attachmentPath.toString();
            currentEmail = email.toString();
            currentCc = cc.toString();
            currentBcc = bcc.toString();
        }else{
            // Name validation is wrong, so it should show a message specifying the issue
            Toast.makeText(this, "\"" + name.toString() + "\" " + res.getString(R.string.template_already_exists), Toast.LENGTH_LONG).show();
            // The toast quotes the rejected name before the already-exists message.
            return false;
        }
        
        return true;
    }
    
    /**
     * Yes resets the field to SINGLE, empties its text and clears its family with id -1.
     * fieldType uses the same strings as MODE in onNewIntent.
     */
    private void showResetEmailFieldConfirmation(String message, final String fieldType){
        // Create confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set message confirmation
        builder.setTitle(res.getString(R.string.reset));
        // The message names the field being reset, and fieldType selects which field's state the
        // Yes button clears.
        builder.setMessage(message);
        
        // Yes
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each case switches back to SINGLE, empties the field text and sets family id -1,
                // which also blanks the stored name and both labels.
                switch(fieldType){
                    case "EMAIL_FIELD":{
                        currentEmailRecipientType = "SINGLE";
                        initRecipientTypeModule(currentEmailRecipientType, "", rEmailSingleType, rEmailFamilyType, lEmailSingleType, lEmailFamilyType, eEmail);
                        // Id -1 is the value set*FamilyValues treats as no family.
                        setEmailFamilyValues(-1 ,"", 0);
                        break;
                    }
                    case "CC_FIELD":{
                        currentCcRecipientType = "SINGLE";
                        initRecipientTypeModule(currentCcRecipientType, "", rCcSingleType, rCcFamilyType, lCcSingleType, lCcFamilyType, eCc);
                        setCcFamilyValues(-1 ,"", 0);
                        break;
                    }
                    case "BCC_FIELD":{
                        currentBccRecipientType = "SINGLE";
                        initRecipientTypeModule(currentBccRecipientType, "", rBccSingleType, rBccFamilyType, lBccSingleType, lBccFamilyType, eBcc);
                        setBccFamilyValues(-1 ,"", 0);
                        break;
                    }
                }
                // Dismiss dialog
                dialog.dismiss();
            }
        });
        
        // No
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog
                dialog.dismiss();
            }
        });
        // Create dialog
        AlertDialog dialog = builder.create();
        // Show it
        dialog.show();
    }
    
    /**
     * Lets the user save although the To recipient is missing; the flag picks insert or update,
     * and No returns to the form with nothing saved.
     */
    private void showTemplateWithoutRecipientConfirmation(boolean newService){
        // Create confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set message confirmation
        builder.setTitle(res.getString(R.string.missing_recipient));
        // Only the To recipient leads here; CC and BCC may be empty without a prompt.
        builder.setMessage(res.getString(R.string.template_without_recipient_confirmation));
        
        // Yes
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog
                dialog.dismiss();
                // By now validate has filled the current* fields, so both paths store the values
                // that were checked.
                if(newService){
                    createNewTemplate();
                }else{
                    updateExistingTemplate();
                }
            }
        });
        
        // No
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog
                dialog.dismiss();
            }
        });
        // Create dialog
        AlertDialog dialog = builder.create();
        // Show it
        dialog.show();
    }
    
    /**
     * Decides whether the To recipient is missing by the value that matches its type; all three
     * calls in this class pass the To values.
     */
    private boolean isMissingRecipient(String recipientType, String email, String familyName){
        // Check the recipient value that matches the recipient type
        switch (recipientType){
            case "SINGLE":{
                // SINGLE looks only at the typed address.
                return !Globals.isValidValue(email);
            }
            case "GROUP":{
                // GROUP looks only at the family name, which is empty after a reset or when no
                // family was chosen.
                return !Globals.isValidValue(familyName);
            }
        }
        // Any other type is judged by the address, the same way unknown types are shown as SINGLE.
        return !Globals.isValidValue(email);
    }
    
    private void addTemplate(boolean newService){
        try {
            // The premium limit is checked before any field: a user who is not premium with
            // mListSize 10 or more goes to PremiumActivity, while 9 still allows one more.
            if(!Globals.isPremiumUser(activity) && mListSize >= 10){
                // Only premium users are allowed to insert more than 10 elements on the list.
                startPremiumActivity();
                return;
            }
            
            // Check if the setting information is correct and can be added
            if(!validate(newService)){
                // validate has already shown a toast explaining the failure.
                return;
            }
    
            // A missing To recipient asks first, and that path always creates a new template,
            // matching this method's role.
            if(isMissingRecipient(currentEmailRecipientType, currentEmail, currentEmailFamilyName)){
                showTemplateWithoutRecipientConfirmation(true);
            }else{
                createNewTemplate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Must run after a successful validate because it stores the current* fields; it then returns
     * to ListTemplatesActivity with CLEAR_TOP, the new id and the group extras, and finishes this
     * screen.
     */
    public void createNewTemplate(){
        // Create new template and store it on the DB
        Template template = mTemplateDao.createTemplate(currentName, currentDescription, currentColor, currentText, currentEmail, currentCc, currentBcc, currentSubject, currentAttachmentPath, currentEmailRecipientType, currentCcRecipientType, currentBccRecipientType, "EMAIL", currentEmailFamilyId, currentCcFamilyId, currentBccFamilyId, mGroupId, mListIndex, "", null, null);
    
        // Go to templates activity and pass the new template through extras
        Bundle extras = new Bundle();
        // The new id is sent back so the list can identify the saved template.
        extras.putLong("extra_key_new_template", template.getId());
        extras.putLong("extra_key_selected_group_id", mGroupId);
        extras.putString("extra_key_selected_group_name", mGroupName);
        extras.putString("extra_key_selected_group_color", mGroupColor);
        extras.putBoolean("UPDATE_WIDGETS", updateWidgets);
    
        // CLEAR_TOP brings back the list activity already on the back stack instead of stacking
        // another copy, if one exists.
        Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListTemplatesActivity.class);
        finish();
    }
    
    /**
     * Edit-mode counterpart of addTemplate, reached only from showConfirmation, where newService
     * is false, so the edit rule of the name check applies; no premium limit check is made here.
     */
    private void updateTemplate(){
        try {
            // Check if the setting information is correct and can be added
            if(!validate(newService)){
                return;
            }
    
            if(isMissingRecipient(currentEmailRecipientType, currentEmail, currentEmailFamilyName)){
                showTemplateWithoutRecipientConfirmation(false);
            }else{
                updateExistingTemplate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Overwrites the row with id mTemplateId using the validated current* fields, keeping the
     * template's favorite flag and index, then returns to the list with CLEAR_TOP and finishes.
     */
    public void updateExistingTemplate(){
        // Update template information
        mTemplateDao.updateTemplate(currentName, currentDescription, currentColor, currentText, currentEmail, currentCc, currentBcc, currentSubject, currentAttachmentPath, currentEmailRecipientType, currentCcRecipientType, currentBccRecipientType, "EMAIL", currentFavorite, currentIndex, currentEmailFamilyId, currentCcFamilyId, currentBccFamilyId, mTemplateId, mGroupId, "");
    
        // Go to templates activity and pass the template through extras
        Bundle extras = new Bundle();
        // The id is sent under the same key that createNewTemplate uses.
        extras.putLong("extra_key_new_template", mTemplateId);
        extras.putLong("extra_key_selected_group_id", mGroupId);
        extras.putString("extra_key_selected_group_name", mGroupName);
        extras.putBoolean("UPDATE_WIDGETS", updateWidgets);
    
        Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListTemplatesActivity.class);
        finish();
    }
    
    public void startPremiumActivity(){
        Bundle extras = new Bundle();
        // Title and message both come from resources and explain the template limit.
        extras.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
        extras.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));
    
        // This activity is not finished, so the form stays open behind the premium screen.
        Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }
    
    public void showConfirmation(String title){
        // Create confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set message confirmation
        builder.setTitle(title);
        // Item 0 updates the edited template; item 1 saves the form as a separate new template,
        // which then has to pass the new-template name check, so an unchanged name is rejected.
        builder.setItems(new CharSequence[]
                        {Globals.getStringFromResources(R.string.update, activity),
                        Globals.getStringFromResources(R.string.add_new_template, activity)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item in the array above.
                        switch (which){
                            case 0:{
                                // Update template
                                updateTemplate();
                                break;
                            }
                            case 1:{
                                // Add new template
                                addTemplate(true);
                                break;
                            }
                        }
                    }
                });
        // Create dialog
        AlertDialog dialog = builder.create();
        // Show it
        dialog.show();
    }
    
    /**
     * An invalid name means no family was chosen; a chosen family is checked again in the database
     * before its user list opens, since it may have been deleted after it was picked.
     */
    private void openCurrentFamily(long familyId, String familyName){
        if (Globals.isValidValue(familyName)) {
            // Be sure that family still exists before proceeding with the family user list view
            if(mFamilyDao.familyExists(familyId)){
                // The user list receives the family id and name, and onResume refreshes the labels
                // when this screen returns.
                Intent familyUsersIntent = new Intent(this, ListUsersActivity.class);
                familyUsersIntent.putExtra("extra_key_selected_family_id", familyId);
                familyUsersIntent.putExtra("extra_key_selected_family_name", familyName);
                startActivity(familyUsersIntent);
            }else{
                // Notify the user
                Globals.showToastMessage("\"" + familyName + "\" " + res.getString(R.string.group_does_not_exist), activity);
            }
        } else {
            // Shown both for SINGLE mode and for GROUP mode with no family chosen.
            Globals.showToastMessage(res.getString(R.string.no_group_selected), activity);
        }
    }
    
    /**
     * Called when a placeholder button is pressed while its field lacks focus: moves focus there
     * with the cursor at the end, opens the keyboard and tells the user to place the cursor, so
     * the next press of the same button opens the list.
     */
    private void requestFieldFocus(EditText field){
        field.requestFocus();
        // Set cursor at the end
        field.setSelection(field.getText().length());
        // Display keyboard
        Globals.showKeyboard(activity, field);
        Globals.showToastMessage(res.getString(R.string.select_cursor_position), activity);
    }
    
    /**
     * The list opens only while the field has focus, because onNewIntent inserts the returned
     * placeholder into whichever of text or subject is focused.
     */
    private void setDatePlaceholder(EditText field){
        // If there is focus on text
        if(field.isFocused()){
            // Then, show dialog with date formats to allow the user add one to text
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListDateTypesActivity.class);
        }else{
            // Then, temporarily show keyboard and advise to place the cursor where current date placeholder should be added
            requestFieldFocus(field);
        }
    }
    
    /**
     * Same focus rule as setDatePlaceholder, but opens the placeholder list in selection mode.
     */
    private void setPlaceholder(EditText field){
        // If there is focus on text
        if(field.isFocused()){
            // Then, show the placeholders list to allow the user add one to text
            Bundle extras = new Bundle();
            // SELECTION mode and this class are passed so the list can act as a picker for this
            // screen.
            extras.putString("LIST_MODE", "SELECTION");
            extras.putSerializable("NEXT_ACTIVITY_CLASS", AddTemplateActivity.class);
        
            Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, ListPlaceholdersActivity.class);
        }else{
            // Then, temporarily show keyboard and advise to place the cursor where the placeholder should be added
            requestFieldFocus(field);
        }
    }
    
    @Override
    public void onClick(View v) {
        // The bundle is only filled and used by the family-list branches.
        Bundle extras = new Bundle();
        
        int id = v.getId();
        if (id == R.id.bDatePlaceholderText) {
            setDatePlaceholder(eText);
        } else if (id == R.id.bPlaceholderText) {
            setPlaceholder(eText);
        } else if (id == R.id.bDatePlaceholderSubject) {
            setDatePlaceholder(eSubject);
        } else if (id == R.id.bPlaceholderSubject) {
            setPlaceholder(eSubject);
        } else if (id == R.id.bAttachmentFileExplorer) {
            // Opens the document picker; the result is handled by openFileStartForResult.
            openFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else if (id == R.id.bResetAttachmentConfiguration) {
            // Empties only the path; no stored permission is released here.
            eAttachmentPath.setText("");
        } else if (id == R.id.bEmailContacts) {
            // Check for permissions
            if(!checkPermission(activity,PERMISSION_READ_CONTACTS)) {
                // Without the permission this press only asks for it, and picking a contact
                // happens on a later press once it is granted; with it, LoadAccounts starts the
                // contact picker tagged with the To request code.
                requestPermission(activity,PERMISSION_READ_CONTACTS,REQUEST_READ_CONTACTS);
            }else{
                // Run AsyncTask
                new LoadAccounts(getContactsStartForResult).execute(Long.valueOf(PICK_CONTACT_REQUEST_EMAIL));
            }
        } else if (id == R.id.bCcContacts) {
            // Check for permissions
            if(!checkPermission(activity,PERMISSION_READ_CONTACTS)) {
                requestPermission(activity,PERMISSION_READ_CONTACTS,REQUEST_READ_CONTACTS);
            }else{
                // Run AsyncTask
                new LoadAccounts(getContactsStartForResult).execute(Long.valueOf(PICK_CONTACT_REQUEST_CC));
            }
        } else if (id == R.id.bBccContacts) {
            // Check for permissions
            if(!checkPermission(activity,PERMISSION_READ_CONTACTS)) {
                requestPermission(activity,PERMISSION_READ_CONTACTS,REQUEST_READ_CONTACTS);
            }else{
                // Run AsyncTask
                new LoadAccounts(getContactsStartForResult).execute(Long.valueOf(PICK_CONTACT_REQUEST_BCC));
            }
        } else if (id == R.id.bResetEmailConfiguration) {
            // Each reset button passes the field-specific message and the same MODE string that
            // onNewIntent uses for that field.
            showResetEmailFieldConfirmation(res.getString(R.string.reset_email_field_confirmation), "EMAIL_FIELD");
        } else if (id == R.id.bResetCcConfiguration) {
            showResetEmailFieldConfirmation(res.getString(R.string.reset_cc_field_confirmation), "CC_FIELD");
        } else if (id == R.id.bResetBccConfiguration) {
            showResetEmailFieldConfirmation(res.getString(R.string.reset_bcc_field_confirmation), "BCC_FIELD");
        } else if (id == R.id.vEmailCurrentFamily) {
            // Each current-family view opens the user list of its own recipient's family.
            openCurrentFamily(currentEmailFamilyId, currentEmailFamilyName);
        } else if (id == R.id.vCcCurrentFamily) {
            openCurrentFamily(currentCcFamilyId, currentCcFamilyName);
        } else if (id == R.id.vBccCurrentFamily) {
            openCurrentFamily(currentBccFamilyId, currentBccFamilyName);
        } else if (id == R.id.bEmailFamilies) {
            // Start ListFamilies activity in selection mode to select a Family for the clicked item
            extras.putString("LIST_MODE", "SELECTION");
            // MODE names the field the chosen family is meant for; onNewIntent reads it back when
            // the selection arrives.
            extras.putString("MODE", "EMAIL_FIELD");
            Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, ListFamiliesActivity.class);
        } else if (id == R.id.bCcFamilies) {
            // Start ListFamilies activity in selection mode to select a Family for the clicked item
            extras.putString("LIST_MODE", "SELECTION");
            extras.putString("MODE", "CC_FIELD");
            Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, ListFamiliesActivity.class);
        } else if (id == R.id.bBccFamilies) {
            // Start ListFamilies activity in selection mode to select a Family for the clicked item
            extras.putString("LIST_MODE", "SELECTION");
            extras.putString("MODE", "BCC_FIELD");
            Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, ListFamiliesActivity.class);
        } else if (id == R.id.rEmailSingleType) {
            // The old type is passed before the field is updated, so setSingleTypeMode can tell
            // whether the mode really changed.
            setSingleTypeMode(currentEmailRecipientType, "SINGLE", lEmailSingleType, lEmailFamilyType);
            currentEmailRecipientType = "SINGLE";
        } else if (id == R.id.rCcSingleType) {
            setSingleTypeMode(currentCcRecipientType, "SINGLE", lCcSingleType, lCcFamilyType);
            currentCcRecipientType = "SINGLE";
        } else if (id == R.id.rBccSingleType) {
            setSingleTypeMode(currentBccRecipientType, "SINGLE", lBccSingleType, lBccFamilyType);
            currentBccRecipientType = "SINGLE";
        } else if (id == R.id.rEmailFamilyType) {
            setFamilyTypeMode(currentEmailRecipientType, "GROUP", lEmailSingleType, lEmailFamilyType);
            currentEmailRecipientType = "GROUP";
        } else if (id == R.id.rCcFamilyType) {
            setFamilyTypeMode(currentCcRecipientType, "GROUP", lCcSingleType, lCcFamilyType);
            currentCcRecipientType = "GROUP";
        } else if (id == R.id.rBccFamilyType) {
            setFamilyTypeMode(currentBccRecipientType, "GROUP", lBccSingleType, lBccFamilyType);
            currentBccRecipientType = "GROUP";
        }
    }
    
    /**
     * Marks the form changed only on a real switch, e.g. tapping SINGLE while already in SINGLE
     * changes nothing, then shows the matching layout.
     */
    public void setSingleTypeMode(String prevMode, String newMode, View singleTypeLayout, View familyTypeLayout){
        // Only set data change if current and previous modes are different
        if(!prevMode.equals(newMode)){
            dataChanged = true;
        }
        setRecipientTypeModuleVisibility(newMode, singleTypeLayout, familyTypeLayout);
    }
    
    /**
     * Same rule as setSingleTypeMode for the GROUP radio, called with GROUP as the new mode.
     */
    public void setFamilyTypeMode(String prevMode, String newMode, View singleTypeLayout, View familyTypeLayout){
        // Only set data change if current and previous modes are different
        if(!prevMode.equals(newMode)){
            dataChanged = true;
        }
        setRecipientTypeModuleVisibility(newMode, singleTypeLayout, familyTypeLayout);
    }
    
    @Override
    public void releaseResources() {
        // Release data access object
        mTemplateDao.close();
        // All four DAOs are closed, matching the four opened in onCreate.
        mFamilyDao.close();
        mUserDao.close();
        mPlaceholderDao.close();
    }
    
    /**
     * Appends the picked address to the field chosen by requestCode; a code that matches none of
     * the three, such as the initial -1, changes nothing.
     */
    public void setEmailText(int requestCode, String email){
        switch (requestCode){
            case PICK_CONTACT_REQUEST_EMAIL:{
                eEmail.setText(getFormattedEmailArray(eEmail.getText().toString(), email));
                break;
            }
            case PICK_CONTACT_REQUEST_CC:{
                eCc.setText(getFormattedEmailArray(eCc.getText().toString(), email));
                break;
            }
            case PICK_CONTACT_REQUEST_BCC:{
                eBcc.setText(getFormattedEmailArray(eBcc.getText().toString(), email));
                break;
            }
        }
    }
    
    /**
     * Joins the old field text and the new address with a comma and a space, e.g. "first" and
     * "second" give "first, second"; an old text that Globals.isValidValue rejects, such as an
     * empty field, returns the new address alone.
     */
    public static String getFormattedEmailArray(String prevText, String email){
        try {
            if(Globals.isValidValue(prevText)){
                // Resulting string should have the previous plus the new value, separated with ,
                return prevText + ", " + email;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If there is no previous value, just copy the new value
        return email;
    }
    
    /**
     * Registered as a field initializer, which runs before onCreate as registerForActivityResult
     * requires. On RESULT_OK it reads the contact id from the returned URI and queries that
     * contact's email rows; none shows a toast, one is appended directly, several open a chooser.
     */
    ActivityResultLauncher<Intent> getContactsStartForResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult activityResult){
                            // A cancelled pick returns another result code and changes nothing.
                            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                                Intent data = activityResult.getData();
                                
                                ContentResolver resolver = getContentResolver();
                                // Any failure here, including a result without data, ends in the
                                // catch below with the error toast.
                                try {
                                    //get contact id
                                    String contactId = data.getData().getLastPathSegment();
                                    
                                    //get email(s)
                                    Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
    
                                    //put email(s) on an array
                                    ArrayList<String> emails = new ArrayList<>();
                                    // Each email row's DATA column holds one address;
                                    // getColumnIndexOrThrow throws if the column is missing, which
                                    // the catch turns into the error toast.
                                    while (emailCursor.moveToNext()) {
                                        String email = emailCursor.getString(emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
                                        emails.add(email);
                                    }
                                    // The cursor is closed before any dialog opens, once all
                                    // addresses are copied into the list.
                                    emailCursor.close();
    
                                    //display email(s)
                                    if (emails.size() == 0) {
                                        Globals.showToastMessage(Globals.getStringFromResources(R.string.no_email_address, activity), activity);
                                    } else if (emails.size() == 1) {
                                        // If the email is a valid value
                                        String email = emails.get(0);
                                        // A single address is only used if Globals.isValidValue
                                        // accepts it; otherwise nothing happens.
                                        if (Globals.isValidValue(email)) {
                                            // requestCode here is the activity field set by
                                            // LoadAccounts, which chooses To, CC or BCC.
                                            setEmailText(requestCode, email);
                                        }
                                    } else {
                                        // Convert arraylist of emails to an array to be able to display
                                        String[] emailsArr = new String[emails.size()];
                                        // Copies the list into an array because setItems takes a
                                        // String array.
                                        for (int i = 0; i < emails.size(); i++) {
                                            emailsArr[i] = emails.get(i);
                                        }
    
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                        // Set dialog title
                                        alertDialog.setTitle(R.string.select_email_address);
                                        // Let the user pick one of the email addresses
                                        alertDialog.setItems(emailsArr, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which is the index of the tapped row, so it maps
                                                // straight into emailsArr.
                                                String email = emailsArr[which];
                                                setEmailText(requestCode, email);
                                            }
                                        }).create();
                                        // Show AlertDialog
                                        alertDialog.show();
                                    }
                                } catch (Exception e) {
                                    // The same toast covers a failed query and a missing result
                                    // URI.
                                    Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
    
    /**
     * Shows a progress dialog, launches the contact picker from doInBackground with the given
     * request code, and dismisses the dialog in onPostExecute.
     */
    class LoadAccounts extends AsyncTask<Long, String, String> {
        
        ActivityResultLauncher<Intent> activityResultLauncher;
        
        public LoadAccounts(ActivityResultLauncher<Intent> activityResultLauncher) {
            this.activityResultLauncher = activityResultLauncher;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on first use and reused for later picks.
            if (pDialog == null)
                pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            // The user can dismiss the dialog with back before the task finishes.
            pDialog.setCancelable(true);
            pDialog.show();
        }
        
        @Override
        protected String doInBackground(Long... params) {
            // params[0] is one of the PICK_CONTACT_REQUEST_* values sent from onClick.
            int requestCode = params[0].intValue();
            
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, CONTACTS_CONTENT_URI);
                // Stored on the activity because the result callback receives no request code; the
                // callback reads this field to pick the target field.
                AddTemplateActivity.this.requestCode = requestCode;
                activityResultLauncher.launch(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No result is needed; onPostExecute only closes the dialog.
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
        }
    }
    
    /**
     * Stays -1 until a contact pick starts; setEmailText ignores -1.
     */
    int requestCode = -1;
    /**
     * Allows any MIME type, and CATEGORY_OPENABLE restricts the picker to documents that can be
     * opened as a stream; a failed launch shows the error toast.
     */
    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
    
        try{
            openFileStartForResult.launch(intent);
        }catch (Exception e){
            Globals.showToastMessage(res.getString(R.string.error), activity);
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the chosen document's URI string as the attachment path after taking persistable read
     * access; setting the text fires the watcher, so the form counts as changed.
     */
    ActivityResultLauncher<Intent> openFileStartForResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult activityResult){
                            // A cancelled picker changes nothing.
                            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                                Intent data = activityResult.getData();
    
                                // The result data contains a URI for the document or directory that
                                // the user selected.
                                if (data != null && data.getData() != null) {
                                    try {
                                        // Keep read access to the file after restart; the
                                        // attachment is only read, and a read-only document
                                        // grants no write access to persist
                                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                                        // A persistable permission keeps access to the URI across
                                        // restarts, so the stored attachment can still be read
                                        // when sending later. The call throws if read access was
                                        // not granted as persistable. In that case the path is
                                        // not set and the permission-denied toast shows.
                                        getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                                    
                                        // The path is the URI string, not a file system path, and
                                        // it is what sendTemplate passes on as the attachment.
                                        eAttachmentPath.setText(data.getData().toString());
                                    }catch (Exception e){
                                        Globals.showToastMessage(res.getString(R.string.permission_denied), activity);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
}
