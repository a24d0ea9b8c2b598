/*
 * Screen for creating a group or editing an existing one. The group passed in the launching intent
 * switches it from create mode to edit mode. The name, the description and a color picked from a
 * row of swatches are validated against the GroupDAO. They are then written through createGroup or
 * updateGroup, and the flow returns to ListGroupsActivity. A dataChanged flag is set by text edits
 * and swatch taps, and it decides whether leaving by Back or Up needs confirmation. The DAO opened
 * in onCreate is closed in onDestroy through releaseResources.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.util.Globals;

public class AddGroupActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

	/* local identifier for log cat output */
	public static final String TAG = "AddGroupActivity";

	private Activity activity;
	private Toolbar tTopBar;
	Resources res;

	/* this var holds if some of the fields or some value in this activity was changed */
    boolean dataChanged = false;

	private EditText 	eName;
	private EditText 	eDescription;
	
	private LinearLayout lColors;
	private HorizontalScrollView hColors;

	private String currentName 			= "";
	private String currentDescription	= "";
	/**
	 * Color stored for a new group when no swatch is tapped; in edit mode it starts as the edited
	 * group's color.
	 */
	private String currentColor 		= "red";
	/**
	 * Keeps the edited group's own index so that updateGroup writes it back unchanged.
	 */
	private long currentIndex 			= 0;
	
	private Group mGroup;
	private int mListSize;
	/**
	 * Index handed to createGroup for a new group; it is 0 when the intent does not carry it.
	 */
	private long mListIndex;
	/**
	 * Stays -1 in create mode; validate compares duplicate-name hits against it.
	 */
	private long mGroupId 				= -1;
	
	/**
	 * False only after an existing group was loaded; it selects the exit message and the duplicate
	 * rule in validate.
	 */
	boolean newService = true;

	private GroupDAO mGroupDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group);
		
		tTopBar = (Toolbar) findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);// set the top bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // set the back on the top bar

        activity = this;
		res = this.getResources();
		
		initViews();
		
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		
		if (null != extras) {
			
			mGroup = (Group) intent.getSerializableExtra("group");
			mListSize = extras.getInt("extra_list_size", 0);
			mListIndex = extras.getLong("extra_list_index", 0L);	
		}
		
		if (null != mGroup) {
			// editing an existing group: keep the soft keyboard hidden
			activity.setTitle(res.getString(R.string.edit_group));
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			mGroupId = mGroup.getId();
			
			// The fields are filled before setListeners runs, so loading an existing group does
			// not set dataChanged.
			eName.setText(mGroup.getName());
			eDescription.setText(mGroup.getDescription());
			currentColor = mGroup.getColor();
			currentIndex = mGroup.getIndex();
			
			newService = false;
		}
		
		// Must exist before any save, because validate queries it, and before onDestroy, because
		// releaseResources closes it.
		mGroupDao = new GroupDAO(this);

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

        // Returning true consumes Back, so the activity does not finish until onKeyDownAction
        // decides.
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

        // With nothing changed, the screen closes at once; otherwise the user must confirm.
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
		// Yes discards the edits by finishing; No only dismisses the dialog and keeps the screen
		// open.
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AddGroupActivity.this.finish();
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
		
		initColorsView();

	}
	
	private void initColorsView() {
		
		lColors = new LinearLayout(this);
		hColors = (HorizontalScrollView) findViewById(R.id.hColors);
		
		lColors.setOrientation(LinearLayout.HORIZONTAL);
		// The same size is used for width and height, so every swatch is square.
		int w = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		int padding = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);
		final String[] colorsArray = res.getStringArray(R.array.colors_array);

		for (int i = 0; i < colorsArray.length; i++) {
			ImageView img = new ImageView(this);
			// The position in colorsArray is stored on the view so that the shared click logic can
			// map a tap back to its color name.
			img.setTag(i);
			
			final String colorName = colorsArray[i];
			// The drawable is looked up by name, so each entry of colors_array needs a matching
			// drawable named after it.
			int colorNameId = res.getIdentifier(colorName + "_700_square_drawable", "drawable", getPackageName());
			img.setImageResource(colorNameId);
			
			img.setLayoutParams(new ViewGroup.LayoutParams(w, w));
			img.setPadding(padding, padding, padding, padding);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// For example, tapping the third swatch gives tag 2, and currentColor becomes
					// colorsArray[2].
					Integer index = (Integer) view.getTag();
					currentColor = colorsArray[index];
					
					Globals.showToastMessage(currentColor, activity);

                    dataChanged = true;
				}
			});
			
			lColors.addView(img);
		}
		
		// The swatch row is built in code and only then attached to the scroll view from the
		// layout.
		hColors.addView(lColors);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_add_group, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case R.id.saveGroup:
			
			// Saving while editing offers a choice between overwriting the group and copying it as
			// a new one; in create mode it adds directly.
			if (null != mGroup) {
				showConfirmation(Globals.getStringFromResources(R.string.save, activity));
			} else {
				addGroup(newService);
			}
			
			break;
		
		case android.R.id.home:

            onKeyDownAction();
			break;	
		}
		
		// Returns false for every item, including the ones handled here.
		return false;
	}
	
	/**
	 * Method which validates if the data given are correct for adding a new group
	 * 
	 * @param newGroup
	 *            If we're adding a new group
	 */
	private boolean validate(boolean newGroup) {
		
		// The outputs are cleared first, so a failed validation never leaves stale values for a
		// later save.
		currentName = "";
		currentDescription = "";
		
		Editable name = eName.getText();
		Editable description = eDescription.getText();
		
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG)
					.show();
			
			return false;
		}
		
		// A result of -1 means no group has this name; any other value is the id of the matching
		// record.
		long recordId = mGroupDao.groupExists(name.toString());
		
		// For a new group, any match is rejected. When editing group 7, a match on record 7 (its
		// own name) passes, but a match on record 3 is rejected.
		if ((newGroup && recordId != -1)
				|| (!newGroup && recordId != -1 && recordId != mGroupId)) {
			Toast.makeText(this,
					"\"" + name.toString() + "\" "+ res.getString(R.string.group_already_exists),
					Toast.LENGTH_LONG).show();
			
			return false;
		}
		
		// These values are set only when every check passes; addGroup and updateGroup read them
		// right after.
		currentName = name.toString();
		
		currentDescription = description.toString();
			
		return true;
	}
	
	private void addGroup(boolean newGroup) {

		try {
			
			// free users are limited to 5 groups
			if (!Globals.isPremiumUser(activity) && mListSize >= 5) {
				startPremiumActivity();
				
				return;
			}
			
			// The premium limit is checked before validation, so an over-limit free user goes to
			// PremiumActivity without seeing validation toasts.
			if (!validate(newGroup)){
                return;
            }
			
			//create the group
			Group group = mGroupDao.createGroup(currentName, currentDescription, currentColor, mListIndex, "");
			
			// The list screen receives the new id, and CLEAR_TOP brings back an existing list
			// instance instead of stacking a new one.
			Bundle extras = new Bundle();
			
			extras.putLong("extra_key_new_group", group.getId());

			Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);
			
			finish();
			
		} catch (Exception e) {
			// A failure during the save leaves this screen open with the user's input intact.
			e.printStackTrace();
		}
	}
	
	private void updateGroup() {
		
		try {
			
			// In edit mode newService is false, so keeping the group's current name passes
			// validation.
			if (!validate(newService)) return;
			
			//update the group
			mGroupDao.updateGroup(currentName, currentDescription, currentColor, currentIndex, mGroupId,
					"");
			
			Bundle extras = new Bundle();
			
			extras.putLong("extra_key_new_group", mGroupId);

			Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);
			
			finish();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
	 * Shows the premium activity
	 */
	public void startPremiumActivity() {
		
		Bundle extras = new Bundle();
		
		extras.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
		extras.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_groups_detail));
		
		// This activity is not finished, so the user returns to the unsaved form afterwards.
		Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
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

				// The indices follow the order of options: 0 updates, 1 creates.
				switch (which) {
				case 0:
					
					updateGroup();
					
					break;
				
				case 1:
					
					// This creates a copy of the group using the edited values, and validation
					// with true rejects the copy if its name was left unchanged.
					addGroup(true);
					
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
		
		// Runs from onDestroy, so the DAO stays open for the whole life of the screen.
		mGroupDao.close();
	}
}
