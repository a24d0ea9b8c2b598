/*
 * Shows the stored placeholders in a list and lets the user add, delete, pick or reorder them. The
 * list is loaded from PlaceholderDAO into mListPlaceholders and shown through
 * ListPlaceholdersAdapter, while refreshList switches between the list and the empty-state text.
 * Reordering is a two-step mode driven by broadcasts: the static sortingContext flag turns it on,
 * and the static placeholderToMove and placeholderToReorder hold the chosen pair until a broadcast
 * triggers sortItems. Sorting writes the new positions only to the database, so the list is
 * reloaded afterwards. The receiver is registered in onCreate and unregistered in onDestroy
 * through releaseResources.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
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

import com.belrorio.mailtemplates.adapter.ListPlaceholdersAdapter;
import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.model.Placeholder;
import com.belrorio.mailtemplates.util.Globals;
import com.belrorio.mailtemplates.util.SortingHelper;

import java.util.List;

public class ListPlaceholdersActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ListPlaceholdersActivity";
    public static final String EXTRA_NEW_PLACEHOLDER = "extra_key_new_placeholder";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_PLACEHOLDER = "placeholder";

    /**
     * Holds the id from the last onNewIntent extra; -1 means no id was passed.
     */
    private long updatedPlaceholder = -1;
    public String currentListMode;
    public Class nextActivityClass;
    private Activity activity;
    private Toolbar tTopBar;
    private ListView lPlaceholders;
    private ListPlaceholdersAdapter mAdapter;
    private TextView tEmptyListPlaceholders;
    Resources res;
    private List<Placeholder> mListPlaceholders;
    private PlaceholderDAO mPlaceholderDao;
    private BroadcastReceiver notificationReceiver;

    /**
     * These are only cleared in this class, so a sort relies on other code setting both before the
     * sorting broadcast arrives.
     */
    public static Placeholder placeholderToMove, placeholderToReorder;
    /**
     * Static, so the sorting mode outlives a single instance; releaseSortingContext resets it,
     * which also happens in onDestroy.
     */
    public static boolean sortingContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable custom receiver to request toggle sorting mode
        notificationReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter("com.belrorio.mailtemplates.PLACEHOLDERS_SORTING_CHANGED");
        intentFilter.addAction("com.belrorio.mailtemplates.PLACEHOLDER_TO_MOVE_SELECTED");
        registerReceiver(notificationReceiver, intentFilter);

        setContentView(R.layout.activity_list_placeholders);

        tTopBar = (Toolbar) findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = ListPlaceholdersActivity.this;
        res = this.getResources();
        initViews();

        mPlaceholderDao = new PlaceholderDAO(this);
        // Without extras, currentListMode and nextActivityClass stay null and tapping an item does
        // nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentListMode = extras.getString("LIST_MODE");
            nextActivityClass = (Class) extras.getSerializable("NEXT_ACTIVITY_CLASS");
        }
        createList();
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
            try {
                switch (intent.getAction()) {
                    case "com.belrorio.mailtemplates.PLACEHOLDERS_SORTING_CHANGED":
                        // sortItems changes only the database, so on success createList reloads
                        // the list to show the new order; the selection is cleared either way only
                        // on success, leaving it in place after a failure.
                        if (sortItems(placeholderToMove, placeholderToReorder)) {
                            releaseSortingContextResources();
                            createList();
                        }
                        else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;

                    // The adapter is redrawn here, presumably so the row chosen to move can be
                    // shown as selected while the user picks its new place.
                    case "com.belrorio.mailtemplates.PLACEHOLDER_TO_MOVE_SELECTED":
                        refreshList();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The list is rebuilt only when this extra holds a value other than -1, so a new
            // intent without it leaves the list as it is.
            updatedPlaceholder = extras.getLong(EXTRA_NEW_PLACEHOLDER, -1);
            if (updatedPlaceholder != -1) {
                createList();
            }
        }
    }

    /**
     * Builds a new adapter each time rather than updating the old one, so any adapter state such
     * as selection is reset.
     */
    public void createList() {
        mListPlaceholders = mPlaceholderDao.getAllPlaceholders();
        mAdapter = new ListPlaceholdersAdapter(ListPlaceholdersActivity.this, mListPlaceholders);
        lPlaceholders.setAdapter(mAdapter);
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: while sorting it only leaves sorting mode, and only a
        // second press closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        if (sortingContext) {
            releaseSortingContext();
            refreshList();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        else {
            finish();
        }
    }

    private void initViews() {
        lPlaceholders = (ListView) findViewById(R.id.lPlaceholders);
        tEmptyListPlaceholders = (TextView) findViewById(R.id.tEmptyListPlaceholders);
        lPlaceholders.setOnItemClickListener(this);
        lPlaceholders.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_placeholders, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = new Bundle();
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.addPlaceholder:
                // The add screen gets the current count and the next free index so a new
                // placeholder can be placed after the last one.
                bundle.putInt(EXTRA_LIST_SIZE, mListPlaceholders != null ? mListPlaceholders.size() : 0);
                bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListPlaceholders));
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddPlaceholderActivity.class);
                break;

            case R.id.deleteAllPlaceholders:
                if (Globals.isValidValue(mListPlaceholders)) {
                    showDeleteAllDialogConfirmation();
                }
                break;

            case R.id.sortPlaceholders:
                // Sorting needs at least two entries; with zero or one the mode is not toggled and
                // only a hint is shown.
                if ((mListPlaceholders != null) && (mListPlaceholders.size() > 1)) {
                    sortingContext = !sortingContext;
                    // Turning sorting off drops any half-made selection; turning it on only
                    // prompts the user to choose the item to move.
                    if (sortingContext == false) {
                        releaseSortingContextResources();
                    }
                    else {
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                    }
                    refreshList();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
                }
                break;
        }
        // Every branch, including unknown items, returns false.
        return false;
    }

    /**
     * Only toggles visibility; redrawing rows still needs notifyDataSetChanged on the adapter.
     */
    public void refreshList() {
        boolean isEmpty = ((mListPlaceholders == null) || (mListPlaceholders.isEmpty()));
        tEmptyListPlaceholders.setVisibility(((isEmpty) ? View.VISIBLE : View.GONE));
        lPlaceholders.setVisibility(((isEmpty) ? View.GONE : View.VISIBLE));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Placeholder selectedPlaceholder = mAdapter.getItem(position);
        // Taps do nothing unless the screen was opened with LIST_MODE "SELECTION" and a next
        // activity class; then the placeholder's code is passed on.
        boolean isForPlaceholderSelection = (Globals.isValidValue(currentListMode) && (currentListMode.equals("SELECTION")));

        if (isForPlaceholderSelection && (nextActivityClass != null)) {
            Bundle bundle = new Bundle();
            bundle.putString("PLACEHOLDER", selectedPlaceholder.getCode());
            bundle.putString("MODE", "CUSTOM_PLACEHOLDER");
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, nextActivityClass);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showDeleteDialogConfirmation(mAdapter.getItem(position));
        return true;
    }

    private void showDeleteDialogConfirmation(final Placeholder clickedPlaceholder) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(res.getString(R.string.delete_placeholder));
        builder.setMessage(clickedPlaceholder.getName());

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPlaceholderDao != null) {
                    mPlaceholderDao.deletePlaceholder(clickedPlaceholder);
                    // The item is removed from the shared list as well as the database, so the
                    // adapter and the size checks below see the new count.
                    mListPlaceholders.remove(clickedPlaceholder);
                    refreshList();
                    mAdapter.setItems(mListPlaceholders);
                    // With more than one left, sorting mode stays on and only the selection is
                    // cleared; with one or none, sorting mode ends too, matching the two-entry
                    // minimum in onOptionsItemSelected.
                    if ((mListPlaceholders != null) && (mListPlaceholders.size() > 1)) {
                        releaseSortingContextResources();
                    }
                    else {
                        releaseSortingContext();
                    }
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(ListPlaceholdersActivity.this, R.string.placeholder_deleted_successfully, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showDeleteAllDialogConfirmation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(res.getString(R.string.delete_all));
        builder.setMessage(res.getString(R.string.delete_all_placeholders_confirmation));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPlaceholderDao.deleteAllPlaceholders();
                mListPlaceholders.clear();
                refreshList();
                mAdapter.setItems(mListPlaceholders);
                // After everything is deleted, sorting can no longer apply, so the mode is ended
                // outright.
                releaseSortingContext();
                mAdapter.notifyDataSetChanged();
                Toast.makeText(ListPlaceholdersActivity.this, R.string.placeholders_deleted_successfully, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPause () {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void releaseResources() {
        releaseSortingContext();
        // Unregistering the broadcast receiver
        try {
            // Wrapped so a second unregister, or one for a receiver that was never registered,
            // does not throw out of onDestroy.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The DAO is closed last, after the receiver is gone, so no late broadcast can start a
        // sort on a closed DAO.
        mPlaceholderDao.close();
    }

    public void releaseSortingContextResources() {
        placeholderToMove = null;
        placeholderToReorder = null;
    }

    public void releaseSortingContext() {
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Returns false when there are fewer than two items, either argument is null, or both share
     * one position; true means every row in mListPlaceholders got a position update.
     */
    public boolean sortItems(Placeholder placeholderToMove, Placeholder placeholderToSortAfter) {
        try {
            if ((mListPlaceholders == null) || (mListPlaceholders.size() <= 1) ||
                    (placeholderToMove == null) || (placeholderToSortAfter == null)) {
                return false;
            }

            long targetPosition, positionToSortAfter;

            // Determining the positions: the moved item takes the target's position, the target shifts by one
            positionToSortAfter = placeholderToSortAfter.getPosition();
            // The moved item takes the target's old position and the target shifts one step toward
            // where the moved item was. Moving from 1 onto 4 gives moved = 4, target = 3; moving
            // from 5 onto 2 gives moved = 2, target = 3.
            if (placeholderToMove.getPosition() < placeholderToSortAfter.getPosition()) {
                targetPosition = positionToSortAfter - 1;
            }
            else if (placeholderToMove.getPosition() > placeholderToSortAfter.getPosition()) {
                targetPosition = positionToSortAfter + 1;
            }
            // Defensive programming to avoid funny situations
            else {
                return false;
            }

            // Counts positions for the other items in list order; SortingHelper.getNewPosition
            // gets the two taken positions so it can choose the value to use, and the counter goes
            // up by one after each write.
            long newPosition  = 0;
            for (int i=0; i<mListPlaceholders.size(); ++i) {
                Placeholder placeholderToUpdate = mListPlaceholders.get(i);

                // Items are matched by id rather than by reference, since the selected objects
                // need not be the same instances as those in the list.
                if (placeholderToUpdate.getId() == placeholderToMove.getId()) {
                    mPlaceholderDao.updatePlaceholder(positionToSortAfter, placeholderToUpdate.getId(), "position");
                }

                else if (placeholderToUpdate.getId() == placeholderToSortAfter.getId()) {
                    mPlaceholderDao.updatePlaceholder(targetPosition, placeholderToUpdate.getId(), "position");
                }

                else {
                    newPosition = SortingHelper.getNewPosition(newPosition, positionToSortAfter, targetPosition);
                    mPlaceholderDao.updatePlaceholder(newPosition, placeholderToUpdate.getId(), "position");
                    newPosition++;
                }
            }
            // mListPlaceholders still holds the old positions at this point; callers must reload
            // from the DAO to see the new order.
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns one more than the index of the last item in list order, or 0 for a null or empty
     * list. With a last index of 7 it gives 8. This is one past the largest index only if the list
     * is ordered by index.
     */
    public static long getNextListIndex(List<Placeholder> placeholders) {
        long newIndex = 0;
        try {
            if ((placeholders != null) && (placeholders.size() > 0)) {
                Placeholder lastPlaceholder = placeholders.get(placeholders.size() - 1);
                newIndex = lastPlaceholder.getIndex() + 1;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newIndex;
    }
}
