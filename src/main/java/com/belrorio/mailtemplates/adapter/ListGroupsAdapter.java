/*
 * Binds groups to list rows and drives a two-tap reordering flow through static fields on
 * ListGroupsActivity. In normal mode each row's edit button takes the group's own colour and opens
 * AddGroupActivity. While ListGroupsActivity.sortingContext is set, the first tap stores the group
 * to move and a second tap on a different group stores the target. Each tap sends a broadcast for
 * the activity to act on. getView also writes the row position and a template count from GroupDAO
 * onto each Group, so the models carry state from the last draw.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.mailtemplates.AddGroupActivity;
import com.belrorio.mailtemplates.ListGroupsActivity;
import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.dao.GroupDAO;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class ListGroupsAdapter extends BaseAdapter {

    public static final String TAG = "ListGroupsAdapter";

    private Context mContext;
    private Resources res;
    private LayoutInflater mInflater;
    private List<Group> mItems;
    /**
     * Queried once per row bind for the number of templates in a group.
     */
    private GroupDAO mGroupDao;

    public ListGroupsAdapter(Context context, List<Group> groups, GroupDAO groupDao) {
        setItems(groups);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
        mGroupDao = groupDao;
    }

    @Override
    public int getCount() {
        return (getItems() != null && !getItems().isEmpty() ? getItems().size() : 0);
    }

    @Override
    public Group getItem(int position) {
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the group's own id; the position is used only when the list is null or
        // empty.
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position).getId() : position);
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {

        View v = convertView;

        final ViewHolder viewHolder;
        // Fresh rows are inflated and searched once; recycled rows reuse the holder stored in
        // their tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_item_group, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tName = (TextView) v.findViewById(R.id.tName);
            viewHolder.tDescription = (TextView) v.findViewById(R.id.tDescription);
            viewHolder.tTemplates = (TextView) v.findViewById(R.id.tTemplates);
            viewHolder.bEdit = (ImageButton) v.findViewById(R.id.bEdit);
            viewHolder.iIndicator = (ImageView) v.findViewById(R.id.iIndicator);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final Group group = getItem(position);

        if (group != null) {

            // Records on the model the index it was last drawn at; this is refreshed on every
            // bind, so it follows the current list order.
            group.setPosition(position);

            viewHolder.tName.setText(group.getName());
            viewHolder.tName.setVisibility(Globals.isValidValue(group.getName()) ? View.VISIBLE : View.GONE);

            viewHolder.tDescription.setText(group.getDescription());
            viewHolder.tDescription.setVisibility(Globals
                    .isValidValue(group.getDescription()) ? View.VISIBLE : View.GONE);

            // One DAO query per bind. The count is both shown and stored on the group with
            // setNoTemplates.
            final int templatesCount = mGroupDao.getTemplatesCount(group);
            // For example, 0 templates gives empty text and the add indicator, while 4 gives "4"
            // and the arrow.
            viewHolder.tTemplates.setText(templatesCount > 0 ? String.valueOf(templatesCount) : "");
            group.setNoTemplates(templatesCount);

	        // Rebuilt on every bind so a recycled button edits the group now in its row.
	        viewHolder.bEdit.setOnClickListener(new EditListener(group));

            // during sorting mode
	        if (ListGroupsActivity.sortingContext) {

		        // The group picked to move is drawn amber, matched by id so a separate instance of
		        // the same group still matches. Every other row is blue grey.
		        if (ListGroupsActivity.groupToMove != null &&
				        ListGroupsActivity.groupToMove.getId() == group.getId()) {

                    viewHolder.bEdit.setBackgroundResource(res.getIdentifier("amber_700_square_drawable", "drawable",
                            mContext.getPackageName()));

		        } else {

                    viewHolder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_700_square_drawable",
                            "drawable", mContext.getPackageName()));
                }

                // Clears the edit icon while sorting so only the coloured square shows.
                viewHolder.bEdit.setImageResource(android.R.color.transparent);

            // normally
            } else {

		        // The drawable name is built from the group's colour; for example, colour "teal"
		        // gives "teal_700_square_drawable". A name with no drawable gives id 0, which
		        // removes the background.
		        viewHolder.bEdit.setBackgroundResource(res.getIdentifier(
                        group.getColor() + "_700_square_drawable", "drawable", mContext.getPackageName()));

                // Both branches set background and image because a recycled row may still show the
                // other mode's look.
                viewHolder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap",
                        mContext.getPackageName()));
            }

            // Keeps the button from taking focus, so the row can still receive item clicks.
            viewHolder.bEdit.setFocusable(false);
            viewHolder.iIndicator.setImageResource(getIndicatorImageResource(templatesCount, mContext));
        }

        return v;
    }

    public List<Group> getItems() {
        return mItems;
    }

    public void setItems(List<Group> groups) {
        this.mItems = groups;
    }

    /**
     * Above zero gives the arrow mipmap, zero or less the add mipmap. Returns 0 if the name is
     * unknown or the lookup throws, after printing the trace.
     */
    public int getIndicatorImageResource(int templatesCount, Context context) {

        int iResId = 0;
        try {
            final String iName = templatesCount > 0 ? "ic_keyboard_arrow_right_black_18dp" : "ic_add_black_18dp";
            iResId = res.getIdentifier(iName, "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iResId;
    }

    class ViewHolder {

        TextView tName;
        TextView tDescription;
        TextView tTemplates;
        ImageButton bEdit;
        ImageView iIndicator;
    }

    private final class EditListener implements View.OnClickListener {

        private final Group parent;

        private EditListener(Group g) {
            this.parent = g;
        }

        public void onClick(View view) {

            if (view.getId() == R.id.bEdit) {

                // during sorting mode
                if (ListGroupsActivity.sortingContext) {

                    // First tap while sorting stores this group as the one to move and broadcasts
                    // GROUP_TO_MOVE_SELECTED.
                    if (ListGroupsActivity.groupToMove == null) {

                        ListGroupsActivity.groupToMove = parent;

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.belrorio.mailtemplates.GROUP_TO_MOVE_SELECTED");
                        mContext.sendBroadcast(broadcastIntent);

                    } else if (ListGroupsActivity.groupToReorder == null) {

                        // Comparing ids stops a group from being chosen as its own target; that
                        // tap shows a toast instead.
                        if (parent.getId() != ListGroupsActivity.groupToMove.getId()) {

                            ListGroupsActivity.groupToReorder = parent;

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.belrorio.mailtemplates.GROUPS_SORTING_CHANGED");
	                        mContext.sendBroadcast(broadcastIntent);

                        } else {
                            Globals.showToastMessage(Globals
                                    .getStringFromResources(R.string.select_different_position, mContext), mContext);
                        }
                    }

                // normally
                } else {

                    Bundle params = new Bundle();
                    params.putSerializable("group", parent);
                    params.putInt("extra_list_size", getCount());
                    // ListGroupsActivity computes the next index from the whole current list, and
                    // it is sent with the list size.
                    params.putLong("extra_list_index", ListGroupsActivity.getNextListIndex(getItems()));
                    Globals.startGenericActivity(mContext, params, Intent.FLAG_ACTIVITY_NEW_TASK, AddGroupActivity.class);
                }
            }
        }
    }
}
