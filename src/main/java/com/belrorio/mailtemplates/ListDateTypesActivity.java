/*
 * Shows the built-in date types in a list and passes the tapped one on to AddTemplateActivity.
 * onCreate sets up the toolbar with an up arrow, binds the views, then builds the list from a copy
 * of DateHelper.dateTypeList through ListDateTypesAdapter. refreshList switches between the list
 * and an empty-state label. A tap puts that date type's placeholder and the mode DATE_PLACEHOLDER
 * into a bundle and hands it, with FLAG_ACTIVITY_NEW_TASK, to Globals.startGenericActivity.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.mailtemplates.adapter.ListDateTypesAdapter;
import com.belrorio.mailtemplates.model.DateType;
import com.belrorio.mailtemplates.util.DateHelper;
import com.belrorio.mailtemplates.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class ListDateTypesActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemClickListener {
    public static final String TAG = "ListDateTypesActivity";

    /**
     * Set to this instance in onCreate and passed to Globals.startGenericActivity in onItemClick.
     */
    private Activity activity;
    Resources res;
    private Toolbar tTopBar;
    private ListDateTypesAdapter mAdapter;
    private List<DateType> mListDateTypes;
    private ListView lDateTypes;
    private TextView tEmptyListDateTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_date_types);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        // initViews must run before createList, because createList sets the adapter on lDateTypes
        // and refreshList toggles both bound views.
        initViews();

        createList();
    }

    public void createList() {
        // A new ArrayList copy, so the adapter's list is separate from the shared
        // DateHelper.dateTypeList.
        mListDateTypes = new ArrayList<>(DateHelper.dateTypeList);

        mAdapter = new ListDateTypesAdapter(ListDateTypesActivity.this, mListDateTypes);
        lDateTypes.setAdapter(mAdapter);

        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    private void initViews() {

        lDateTypes = findViewById(R.id.lDateTypes);
        tEmptyListDateTypes = findViewById(R.id.tEmptyListDateTypes);

        lDateTypes.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated; returning true still lets the options menu be created,
        // just empty.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
        }

        // Returns false for every item, including home after finish(), so nothing is reported as
        // consumed here.
        return false;
    }

    public void refreshList() {
        // A null or empty list counts as empty: with zero date types the label is shown and the
        // list is hidden, otherwise the reverse.
        boolean empty = mListDateTypes == null || mListDateTypes.isEmpty();
        tEmptyListDateTypes.setVisibility(empty ? View.VISIBLE : View.GONE);
        lDateTypes.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DateType clickedDateType = mAdapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putString("PLACEHOLDER", clickedDateType.getPlaceholder());

        bundle.putString("MODE", "DATE_PLACEHOLDER");

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddTemplateActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void releaseResources() {

    }
}
