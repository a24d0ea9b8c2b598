/*
 * Lists the stored groups (Family records) and lets the user open, add or delete them. onCreate
 * reads LIST_MODE and MODE from the launching extras into static fields, opens a FamilyDAO and
 * loads every family into ListFamiliesAdapter; that DAO and list are then shared by the delete
 * dialogs and closed in onDestroy. A tap opens the user list or the add-user screen depending on
 * the group's user count, a long press asks to delete one group, and the menu can delete all
 * groups or open AddFamilyActivity. onNewIntent reloads the list from the DAO when it carries a
 * new family id.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.mailtemplates.adapter.ListFamiliesAdapter;
import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class ListFamiliesActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = "ListFamiliesActivity";

    public static final String EXTRA_FAMILY = "family";
    public static final String EXTRA_NEW_FAMILY = "extra_key_new_family";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";

    /**
     * Assigned in onCreate to this instance.
     */
    public Activity activity;
    Resources res;
    private Toolbar tTopBar;
    /**
     * Static, so both mode values are shared by every instance and keep their last values when the
     * activity starts without extras.
     */
    public static String currentListMode;
    public static String currentMode;
    private ListFamiliesAdapter mAdapter;
    private List<Family> mListFamilies;
    private ListView lFamilies;
    private TextView tEmptyListFamilies;
    private FamilyDAO mFamilyDao;
    /**
     * Id taken from the last onNewIntent; -1 means no new family was passed.
     */
    private long updatedFamily = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_families);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        res = getResources();
        activity = this;

        // Views are bound first because createList sets the adapter on lFamilies and refreshList
        // toggles tEmptyListFamilies.
        initViews();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            currentListMode = extras.getString("LIST_MODE");
            // MODE defaults to an empty string and is forwarded unchanged to the next screen in
            // onItemClick.
            currentMode = extras.getString("MODE", "");
        }

        // The DAO must exist before createList, which reads all families from it.
        mFamilyDao = new FamilyDAO(ListFamiliesActivity.this);

        createList();
    }

    private void createList() {
        // Reloads from the database and replaces the list, so any earlier in-memory changes are
        // discarded.
        mListFamilies = mFamilyDao.getAllFamilies();

        mAdapter = new ListFamiliesAdapter(ListFamiliesActivity.this, mListFamilies, mFamilyDao);
        lFamilies.setAdapter(mAdapter);

        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    private void initViews() {
        lFamilies = findViewById(R.id.lFamilies);
        tEmptyListFamilies = findViewById(R.id.tEmptyListFamilies);

        lFamilies.setOnItemClickListener(this);
        lFamilies.setOnItemLongClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Reads the id with -1 as fallback; only a real id triggers a full reload, so an
            // intent without it leaves the current list as it is.
            updatedFamily = extras.getLong(EXTRA_NEW_FAMILY, -1);

            if (updatedFamily != -1) {
                createList();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdapter != null) {
            // Redraws rows from the in-memory list without querying the DAO again; the null check
            // covers the case where no adapter exists yet.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_list_families, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.deleteAllGroups) {
            // The confirmation dialog only appears when Globals.isValidValue accepts the list.
            if (Globals.isValidValue(mListFamilies)) {
                showDeleteAllDialogConfirmation();
            }
        }
        else if (id == R.id.addGroup) {
            // Passes the current group count, e.g. 3 with three families loaded, or 0 when the
            // list is null.
            bundle.putInt(EXTRA_LIST_SIZE, mListFamilies != null ? mListFamilies.size() : 0);

            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddFamilyActivity.class);
        }

        // Returns false for every item, so none is reported as consumed here.
        return false;
    }

    public void refreshList() {
        boolean empty = mListFamilies == null || mListFamilies.isEmpty();
        tEmptyListFamilies.setVisibility(empty ? View.VISIBLE : View.GONE);
        lFamilies.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Family clickedFamily = mAdapter.getItem(position);

        final Bundle clickedFamilyBundle = new Bundle();

        // The selected group's id and name travel together with MODE to whichever screen is chosen
        // below.
        clickedFamilyBundle.putLong("extra_key_selected_family_id", clickedFamily.getId());
        clickedFamilyBundle.putString("extra_key_selected_family_name", clickedFamily.getName());

        clickedFamilyBundle.putString("MODE", currentMode);

        // Groups with users open the user list, empty groups go straight to adding a user
        Intent clickedFamilyIntent;
        // A count of zero or below falls through to AddUserActivity.
        int clickedFamilyUsersCount = clickedFamily.getUsersCount();

        if (clickedFamilyUsersCount > 0) {
            clickedFamilyIntent = new Intent(this, ListUsersActivity.class);
        }
        else {
            clickedFamilyIntent = new Intent(this, AddUserActivity.class);
        }

        clickedFamilyIntent.putExtras(clickedFamilyBundle);
        startActivity(clickedFamilyIntent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Family clickedFamily = mAdapter.getItem(position);

        showDeleteDialogConfirmation(clickedFamily);

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    private void showDeleteDialogConfirmation(final Family clickedFamily) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ListFamiliesActivity.this);
        builder.setTitle(res.getString(R.string.delete_group));
        builder.setMessage(clickedFamily.getName());

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a DAO nothing is deleted, but the dialog is still dismissed below.
                if (mFamilyDao != null) {
                    mFamilyDao.deleteFamily(clickedFamily);

                    // remove(Object) finds the entry through Family.equals and takes out only the
                    // first match.
                    mListFamilies.remove(clickedFamily);

                    // Called before the adapter update so that deleting the last group switches
                    // straight to the empty label.
                    refreshList();
                    mAdapter.setItems(mListFamilies);
                    mAdapter.notifyDataSetChanged();

                    Toast.makeText(ListFamiliesActivity.this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }

        });

        // The neutral button only closes the dialog; nothing is changed.
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builder.create().show();
    }

    private void showDeleteAllDialogConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ListFamiliesActivity.this);

        builder.setTitle(res.getString(R.string.delete_all));
        builder.setMessage(res.getString(R.string.delete_all_groups_confirmation));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Database rows go first, then the in-memory list is cleared, so the adapter,
                // given that same list, shows no rows and refreshList shows the empty label.
                mFamilyDao.deleteAllFamilies();

                mListFamilies.clear();

                refreshList();
                mAdapter.setItems(mListFamilies);
                mAdapter.notifyDataSetChanged();

                Toast.makeText(ListFamiliesActivity.this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }

        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builder.create().show();
    }

    @Override
    public void releaseResources() {
        // Closes the DAO opened in onCreate; runs from onDestroy, after which no dialog or reload
        // in this instance uses it.
        mFamilyDao.close();
    }

}
