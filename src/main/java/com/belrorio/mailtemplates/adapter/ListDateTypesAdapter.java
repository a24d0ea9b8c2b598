/*
 * Backs a list of date types, where each row shows the type's placeholder and today's date as
 * DateHelper formats it for that type. The adapter holds the list by reference, and setItems can
 * swap it. Rows reuse recycled views through a ViewHolder kept in the view's tag, so the child
 * views are looked up only when a row is first inflated.
 */
package com.belrorio.mailtemplates.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.model.DateType;
import com.belrorio.mailtemplates.util.DateHelper;
import com.belrorio.mailtemplates.util.Globals;

import java.util.Date;
import java.util.List;

public class ListDateTypesAdapter extends BaseAdapter {

    public static final String TAG = "ListDateTypesAdapter";

    private Context mContext;
    private Resources res;
    private LayoutInflater mInflater;
    /**
     * Held as given, not copied; may be null, which the count and lookup methods treat like an
     * empty list.
     */
    private List<DateType> mItems;

    public ListDateTypesAdapter(Context context, List<DateType> dateTypes) {
        setItems(dateTypes);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so the list view draws nothing
        // instead of failing.
        return (getItems() != null && !getItems().isEmpty() ? getItems().size() : 0);
    }

    @Override
    public DateType getItem(int position) {
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // Uses the model's own id as the row id, falling back to the position only when there are
        // no items.
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position).getId() : position);
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {

        View v = convertView;

        final ViewHolder viewHolder;
        // A recycled row already carries its holder in its tag from this branch, so only fresh
        // rows pay for inflation and lookups.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_item_date_type, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tPlaceholder = (TextView) v.findViewById(R.id.tPlaceholder);
            viewHolder.tDate = (TextView) v.findViewById(R.id.tDate);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final DateType dateType = getItem(position);

        if (dateType != null) {

            viewHolder.tPlaceholder.setText(dateType.getPlaceholder());
            viewHolder.tPlaceholder.setVisibility(Globals
                    .isValidValue(dateType.getPlaceholder()) ? View.VISIBLE : View.GONE);

            // The date comes from the clock at bind time, so a row shows the moment it was last
            // drawn, not when the adapter was built.
            final String date = DateHelper.getDate(new Date(), dateType);
            viewHolder.tDate.setText(date);
            // Visibility is set both ways on every bind because a recycled row may have been
            // hidden for an earlier item.
            viewHolder.tDate.setVisibility(!Globals.isValidValue(date) ? View.GONE : View.VISIBLE);
        }

        return v;
    }

    public List<DateType> getItems() {
        return mItems;
    }

    public void setItems(List<DateType> dateTypes) {
        this.mItems = dateTypes;
    }

    class ViewHolder {

        TextView tPlaceholder;
        TextView tDate;
    }
}
