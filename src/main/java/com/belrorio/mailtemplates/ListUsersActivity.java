/*
 * Shows the users of one family in a list, opens a user in AddUserActivity on tap, and deletes one
 * user on long press or all users from the menu, each after a confirmation dialog. onCreate reads
 * the family id and name from the launching intent, and createList then loads that family's users
 * through UserDAO and binds them to ListUsersAdapter. refreshList swaps between the list and the
 * empty-list text. Each delete goes to the DAO first, then trims mListUsers and hands it back to
 * the adapter. The DAO opened in onCreate is closed in onDestroy.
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

import com.belrorio.mailtemplates.adapter.ListUsersAdapter;
import com.belrorio.mailtemplates.dao.UserDAO;
import com.belrorio.mailtemplates.model.User;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class ListUsersActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ListUsersActivity";
    private Toolbar tTopBar;
    private TextView tEmptyListUsers;
    private ListView lUsers;
    Resources res;

    private Activity activity;
    private UserDAO mUserDao;
    private ListUsersAdapter mAdapter;
    private List<User> mListUsers;
    /**
     * Stays -1 until onNewIntent reads EXTRA_NEW_USER; -1 means no reload is needed.
     */
    private long idUserUpdated = -1;
    /**
     * -1 is the no-family sentinel: createList then loads nothing, so mListUsers and mAdapter stay
     * null.
     */
    private long mFamilyId = -1;
    private String mFamilyName = "";

    public static final String EXTRA_USER = "user";
    public static final String EXTRA_SELECTED_FAMILY_ID = "extra_key_selected_family_id";
    public static final String EXTRA_SELECTED_FAMILY_NAME = "extra_key_selected_family_name";
    public static final String EXTRA_NEW_USER = "extra_key_new_user";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_users);

        tTopBar = (Toolbar) findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();
        initViews();

        mUserDao = new UserDAO(this);


        // Without extras both family fields keep their defaults; if only the name extra is absent,
        // getString leaves mFamilyName null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mFamilyId = bundle.getLong(EXTRA_SELECTED_FAMILY_ID, -1);
            mFamilyName = bundle.getString(EXTRA_SELECTED_FAMILY_NAME);
        }

        createList();
    }

    private void createList() {
        // With no family id this whole block is skipped, including refreshList, so the views keep
        // their layout visibility.
        if (mFamilyId != -1) {
            activity.setTitle(mFamilyName);
            mListUsers = mUserDao.getUsersOfFamily(mFamilyId);
            mAdapter = new ListUsersAdapter(this, mListUsers);
            lUsers.setAdapter(mAdapter);
            refreshList();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The list is rebuilt for the family read in onCreate, not for any family id in the new
        // intent; for example, EXTRA_NEW_USER = 5 reloads the list, while a missing extra gives -1
        // and changes nothing.
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            idUserUpdated = bundle.getLong(EXTRA_NEW_USER, -1);
            if (idUserUpdated != -1)
                createList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The DAO must not be used after this call.
        releaseResources();
    }

    private void initViews() {
        lUsers = (ListView) findViewById(R.id.lUsers);
        tEmptyListUsers = (TextView) findViewById(R.id.tEmptyListUsers);
        // The activity itself serves as both the click and the long-click listener.
        lUsers.setOnItemClickListener(this);
        lUsers.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the addUser case fills this bundle.
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.deleteAllUsers:
                // The dialog is offered only when Globals.isValidValue accepts the current list.
                if (Globals.isValidValue(mListUsers)) {
                    showDeleteAllDialogConfirmation();
                }
                break;
            case R.id.addUser:
                bundle.putLong(EXTRA_SELECTED_FAMILY_ID, mFamilyId);
                bundle.putString(EXTRA_SELECTED_FAMILY_NAME, mFamilyName);
                // When no family was loaded, the list size is sent as 0.
                bundle.putInt(EXTRA_LIST_SIZE, (mListUsers != null) ? mListUsers.size() : 0);
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddUserActivity.class);
                break;
        }
        // False is returned for every item, handled or not.
        return false;
    }

    public void refreshList() {
        // A null list counts as empty, so the empty text shows until users are loaded.
        boolean isListEmpty = mListUsers == null || mListUsers.isEmpty();
        tEmptyListUsers.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        lUsers.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows exist only after createList has set mAdapter, so the adapter is non-null here.
        User clickedUser = mAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_USER, clickedUser);
        // Family id and name come from the clicked user, not from mFamilyId and mFamilyName.
        bundle.putLong(EXTRA_SELECTED_FAMILY_ID, clickedUser.getFamily().getId());
        bundle.putString(EXTRA_SELECTED_FAMILY_NAME, clickedUser.getFamily().getName());
        bundle.putInt(EXTRA_LIST_SIZE, (mListUsers != null) ? mListUsers.size() : 0);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddUserActivity.class);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        User user = mAdapter.getItem(position);
        showDeleteDialogConfirmation(user);
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    private void showDeleteDialogConfirmation(final User clickedUser) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_user));
        builder.setMessage(clickedUser.getName());
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is removed from the database first; List.remove then matches by equals,
                // so the user taken from the adapter must compare equal to an entry in mListUsers.
                if (mUserDao != null) {
                    mUserDao.deleteUser(clickedUser);
                    mListUsers.remove(clickedUser);
                    refreshList();
                    // The same list object is given back to the adapter, and notifyDataSetChanged
                    // redraws the rows.
                    mAdapter.setItems(mListUsers);
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(ListUsersActivity.this, R.string.user_deleted_successfully, Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed even when the DAO is null and nothing was deleted.
                dialog.dismiss();
            }
        });

        //Option NO - Close dialog and do nothing
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showDeleteAllDialogConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_all));
        builder.setMessage(res.getString(R.string.delete_all_users_confirmation));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The DAO receives the family id, and the local list is cleared rather than
                // reloaded from the database.
                mUserDao.deleteAllUsers(mFamilyId);
                // mListUsers is non-null here because the menu check on it passed before this
                // dialog was shown.
                mListUsers.clear();
                refreshList();
                mAdapter.setItems(mListUsers);
                mAdapter.notifyDataSetChanged();
                Toast.makeText(ListUsersActivity.this, R.string.users_deleted_successfully, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        //Option NO - Close dialog and do nothing
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void releaseResources() {
        // mUserDao is set in onCreate, so it is non-null when onDestroy calls this.
        mUserDao.close();
    }
}
