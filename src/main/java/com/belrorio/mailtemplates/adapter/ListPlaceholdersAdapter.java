/*
 * Binds placeholders to list rows showing name, description, code and text, and drives a two-tap
 * reordering flow through static fields on ListPlaceholdersActivity. In normal mode the edit
 * button is a purple circle with a pencil that opens AddPlaceholderActivity. While
 * ListPlaceholdersActivity.sortingContext is set, the first tap stores the placeholder to move and
 * a second tap on a different one stores the target, and each tap sends a broadcast. getView
 * writes each row's position onto its Placeholder, so the models carry the index of their last
 * draw.
 */
package com.belrorio.mailtemplates.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrorio.mailtemplates.AddPlaceholderActivity;
import com.belrorio.mailtemplates.ListPlaceholdersActivity;
import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.model.Placeholder;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class ListPlaceholdersAdapter extends BaseAdapter {

    public static final String TAG = "ListPlaceholdersAdapter";

    private Context mContext;
    private Resources res;
    private LayoutInflater mInflater;
    /**
     * Held as given, not copied; a null list is treated as empty by the count and lookup methods.
     */
    private List<Placeholder> mItems;

    public ListPlaceholdersAdapter(Context context, List<Placeholder> placeholders) {
        setItems(placeholders);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
    }

    @Override
    public int getCount() {
        return (getItems() != null && !getItems().isEmpty() ? getItems().size() : 0);
    }

    @Override
    public Placeholder getItem(int position) {
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the placeholder's own id; the position is used only when there are no
        // items.
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position).getId() : position);
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {

        View v = convertView;

        final ViewHolder viewHolder;
        // Only new rows are inflated and searched; recycled rows reuse the holder from their tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_item_placeholder, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tName = (TextView) v.findViewById(R.id.tName);
            viewHolder.tDescription = (TextView) v.findViewById(R.id.tDescription);
            viewHolder.tCode = (TextView) v.findViewById(R.id.tCode);
            viewHolder.tType = (TextView) v.findViewById(R.id.tType);
            viewHolder.tText = (TextView) v.findViewById(R.id.tText);
            viewHolder.bEdit = (ImageButton) v.findViewById(R.id.bEdit);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final Placeholder placeholder = getItem(position);

        if (placeholder != null) {

            // Stores the index the placeholder was last drawn at, refreshed on every bind.
            placeholder.setPosition(position);

            viewHolder.tName.setText(placeholder.getName());
            viewHolder.tName.setVisibility(Globals.isValidValue(placeholder.getName()) ? View.VISIBLE : View.GONE);

            viewHolder.tDescription.setText(placeholder.getDescription());
            viewHolder.tDescription.setVisibility(Globals
                    .isValidValue(placeholder.getDescription()) ? View.VISIBLE : View.GONE);

            viewHolder.tCode.setText(placeholder.getCode());
            viewHolder.tCode.setVisibility(Globals.isValidValue(placeholder.getCode()) ? View.VISIBLE : View.GONE);

	        // The colour is looked up by name on every bind and applied to the text line.
	        int textColor = res.getColor(res.getIdentifier("purple_500", "color", mContext.getPackageName()));

	        viewHolder.tText.setText(placeholder.getText());
	        viewHolder.tText.setTextColor(textColor);
	        // Visibility is set both ways each bind, since a recycled row may have hidden the text
	        // for an earlier item.
	        viewHolder.tText.setVisibility(Globals.isValidValue(placeholder.getText()) ? View.VISIBLE : View.GONE);

	        // A fresh listener per bind keeps a recycled button tied to the placeholder now in its
	        // row.
	        viewHolder.bEdit.setOnClickListener(new EditListener(placeholder));

            // during sorting mode
	        if (ListPlaceholdersActivity.sortingContext) {

		        // Matched by id, so the placeholder chosen to move is drawn amber even when it is
		        // a different instance; all others are blue grey.
		        if (ListPlaceholdersActivity.placeholderToMove != null &&
				        ListPlaceholdersActivity.placeholderToMove.getId() == placeholder.getId()) {

                    viewHolder.bEdit.setBackgroundResource(res.getIdentifier("amber_500_circle_drawable", "drawable",
                            mContext.getPackageName()));

		        } else {

                    viewHolder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_500_circle_drawable", "drawable",
                            mContext.getPackageName()));
                }

		        // Clears the edit icon in sorting mode, leaving only the coloured circle.
		        viewHolder.bEdit.setImageResource(android.R.color.transparent);

            // normally
            } else {

	            // Normal mode restores both background and icon, because a recycled row may still
	            // carry the sorting look.
	            viewHolder.bEdit.setBackgroundResource(res.getIdentifier("purple_500_circle_drawable", "drawable",
			            mContext.getPackageName()));

		        viewHolder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap",
			            mContext.getPackageName()));
	        }

            // Unfocusable so the row itself keeps receiving item clicks.
            viewHolder.bEdit.setFocusable(false);
        }

        return v;
    }

    public List<Placeholder> getItems() {
        return mItems;
    }

    public void setItems(List<Placeholder> placeholders) {
        this.mItems = placeholders;
    }

    class ViewHolder {

        TextView tName;
	    TextView tDescription;
	    TextView tCode;
	    TextView tType;
        TextView tText;
        ImageButton bEdit;
    }

    private final class EditListener implements View.OnClickListener {

        private final Placeholder parent;

        private EditListener(Placeholder p) {
            this.parent = p;
        }

        /**
         * Acts only for the edit button. What it does depends on the static sorting state read at
         * click time, not at bind time.
         */
        public void onClick(View view) {

            if (view.getId() == R.id.bEdit) {

                // during sorting mode
                if (ListPlaceholdersActivity.sortingContext) {

                    // First tap while sorting stores this placeholder as the one to move and
                    // broadcasts PLACEHOLDER_TO_MOVE_SELECTED.
                    if (ListPlaceholdersActivity.placeholderToMove == null) {

                        ListPlaceholdersActivity.placeholderToMove = parent;

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.belrorio.mailtemplates.PLACEHOLDER_TO_MOVE_SELECTED");
	                    mContext.sendBroadcast(broadcastIntent);

                    } else if (ListPlaceholdersActivity.placeholderToReorder == null) {

                        // Tapping the placeholder already chosen is rejected with a toast rather
                        // than being made its own target.
                        if (parent.getId() != ListPlaceholdersActivity.placeholderToMove.getId()) {

                            ListPlaceholdersActivity.placeholderToReorder = parent;

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.belrorio.mailtemplates.PLACEHOLDERS_SORTING_CHANGED");
	                        mContext.sendBroadcast(broadcastIntent);

                        } else {
                            Globals.showToastMessage(Globals
                                    .getStringFromResources(R.string.select_different_position, mContext), mContext);
                        }
                    }

                // normally
                } else {

                    Bundle params = new Bundle();
                    params.putSerializable("placeholder", parent);
                    params.putInt("extra_list_size", getCount());
                    // The next index comes from ListPlaceholdersActivity over the whole current
                    // list, sent with the current row count.
                    params.putLong("extra_list_index", ListPlaceholdersActivity.getNextListIndex(getItems()));
                    Globals.startGenericActivity(mContext, params, Intent.FLAG_ACTIVITY_NEW_TASK, AddPlaceholderActivity.class);
                }
            }
        }
    }
}
