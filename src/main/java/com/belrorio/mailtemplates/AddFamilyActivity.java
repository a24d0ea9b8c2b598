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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.util.Globals;

public class AddFamilyActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

	/* local identifier for log cat output */
	public static final String TAG = "AddFamilyActivity";

	private Activity activity;
	private Toolbar tTopBar;
	Resources res;

	/* this var holds if some of the fields or some value in this activity was changed */
    boolean dataChanged = false;

	private EditText 	eName;
	private EditText 	eDescription;
	
	private String currentName 			= "";
	private String currentDescription	= "";
	
	private Family mFamily;
	private int mListSize;
	private long mFamilyId 				= -1;
	
	boolean newService = true;

	private FamilyDAO mFamilyDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_family);
		
		tTopBar = (Toolbar) findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);// set the top bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // set the back on the top bar

        activity = this;
		res = this.getResources();
		
		initViews();
		
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		
		if (null != extras) {
			
			mFamily = (Family) intent.getSerializableExtra("family");
			mListSize = extras.getInt("extra_list_size", 0);
			
		}
		
		if (null != mFamily) {
			// editing an existing family: keep the soft keyboard hidden
			activity.setTitle(res.getString(R.string.edit_group));
			// Editing starts with the keyboard closed; adding leaves the default behaviour.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			mFamilyId = mFamily.getId();
			
			eName.setText(mFamily.getName());
			eDescription.setText(mFamily.getDescription());
			
			newService = false;
		}
		
		mFamilyDao = new FamilyDAO(this);

		// Attached only after the fields are filled from the family, so prefilling an edit does
		// not count as a change.
		setListeners();
	}
	
	public void setListeners() {

		eName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dataChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		eDescription.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dataChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
 	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }
	
	/**
     * Method that intercepts the 'Back' key and hands it to {@link #onKeyDownAction()}, which
     * asks the user to confirm leaving when there are unsaved changes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes Back, so leaving goes only through onKeyDownAction.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){

            onKeyDownAction();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wrapper for the code of what happens when the user press the back/up button either on the top
     * action bar or on the device
     */
    public void onKeyDownAction() {

        // Without changes it closes at once; otherwise the message depends on adding or editing.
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
	 * Method that shows the exit confirmation {@link AlertDialog}
	 * @param dialogTitle The message to show in the dialog
	 */
	private void showExitDialogConfirmation(String dialogTitle) {

		// prepare the exit confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.exit));
		builder.setMessage(dialogTitle);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AddFamilyActivity.this.finish();
			}
		});
		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// show the dialog
        AlertDialog alert = builder.create();
        alert.show();
	}

	private void initViews() {
		
		eName = (EditText) findViewById(R.id.eName);
		eDescription = (EditText) findViewById(R.id.eDescription);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_add_family, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case R.id.saveGroup:
			
			if (null != mFamily) {
				// An existing family offers update or save-as-new; a new one is added directly.
				showConfirmation(Globals.getStringFromResources(R.string.save, activity));
			} else {
				addFamily(this.newService);
			}
			
			break;
		
		case android.R.id.home:

            onKeyDownAction();
			break;	
		}
		
		// Returning false lets the framework keep handling the item after this switch.
		return false;
	}
	
	/**
	 * Method which validates if the data given are correct for adding a new family
	 * group
	 * 
	 * @param newFamily
	 *            If we're adding a new family group
	 */
	private boolean validate(boolean newFamily) {
		
		// Cleared first so a failed validation never leaves the previous valid values for a save
		// to use.
		currentName = "";
		currentDescription = "";
		
		Editable name = eName.getText();
		Editable description = eDescription.getText();
		
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG)
					.show();
			
			return false;
		}
		
		// familyExists returns the id of the family with this name, or -1 when there is none.
		long recordId = mFamilyDao.familyExists(name.toString());

		// A new family may not reuse any existing name. An edit may keep its own name: editing id
		// 7 passes when the match is 7 and fails when it is 3.
		if ((newFamily && recordId != -1)
				|| (!newFamily && recordId != -1 && recordId != mFamilyId)) {
			Toast.makeText(this,
					"\"" + name.toString() + "\" "+ res.getString(R.string.group_already_exists),
					Toast.LENGTH_LONG).show();
			
			return false;
		}
		
		currentName = name.toString();
		
		currentDescription = description.toString();
			
		return true;
	}
	
	private void addFamily(boolean newFamily) {
		
		try {
			
			if (!validate(newFamily)) return;
			
			//create the family
			Family family = mFamilyDao.createFamily(currentName, currentDescription, "EMAIL");
			
			
			Bundle extras = new Bundle();
			
			extras.putLong("extra_key_new_family", family.getId());

			// CLEAR_TOP returns to the list with the new id so it can pick out the saved family.
			Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListFamiliesActivity.class);
			
			finish();
			
		} catch (Exception e) {
			// Any failure is only printed; the activity stays open with the user's input.
			e.printStackTrace();
		}
	}
	
	private void updateFamily() {
		
		try {
			
			// newService is false here because this dialog is only shown when editing.
			if (!validate(newService)) return;
			
			//update the family
			mFamilyDao.updateFamily(currentName, currentDescription, "EMAIL", mFamilyId);
			
			Bundle extras = new Bundle();
			
			extras.putLong("extra_key_new_family", mFamilyId);

			Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListFamiliesActivity.class);
			
			finish();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method that shows a dialog with two choice for the user to process the changes made
	 * to fields
	 */
	public void showConfirmation(String dialogTitle) {

		// prepare the save options dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dialogTitle);
		
		CharSequence[] options = new CharSequence[] {
				Globals.getStringFromResources(R.string.update, activity),
				Globals.getStringFromResources(R.string.add_new_group, activity)};
		
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					
					// Option order must match the options array: 0 is update, 1 is add.
					updateFamily();
					
					break;
				
				case 1:
					
					// Passes true so the copy must have a name no other family uses, including the
					// one being edited.
					addFamily(true);
					
					break;
				
				default:
					break;
				}
			}
		});

		// show the dialog
		builder.show();
	}

	@Override
	public void releaseResources() {
		
		// The DAO is created in onCreate, so it exists by the time onDestroy calls this.
		mFamilyDao.close();
	}
}
