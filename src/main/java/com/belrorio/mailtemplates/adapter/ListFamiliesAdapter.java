/*
 * Binds families to list rows, each with a name, description, member count, edit button and an
 * optional button that opens the template screen for that family. getView asks FamilyDAO for the
 * count on every bind and stores it on the Family. SetGroupListener later reads that stored count
 * to choose between opening AddTemplateActivity and showing a toast. Which buttons appear depends
 * on static mode strings in ListFamiliesActivity, read when each row is bound.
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

import com.belrorio.mailtemplates.AddFamilyActivity;
import com.belrorio.mailtemplates.AddTemplateActivity;
import com.belrorio.mailtemplates.ListFamiliesActivity;
import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class ListFamiliesAdapter extends BaseAdapter {

    public static final String TAG = "ListFamiliesAdapter";

    private Context mContext;
    private Resources res;
    private LayoutInflater mInflater;
    private List<Family> mItems;
    /**
     * Queried once per row bind to count the users in a family.
     */
    private FamilyDAO mFamilyDao;

    public ListFamiliesAdapter(Context context, List<Family> families, FamilyDAO familyDao) {
        setItems(families);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
        mFamilyDao = familyDao;
    }

    @Override
    public int getCount() {
        return (getItems() != null && !getItems().isEmpty() ? getItems().size() : 0);
    }

    @Override
    public Family getItem(int position) {
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position).getId() : position);
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {

        View v = convertView;

        final ViewHolder viewHolder;
        // Only fresh rows are inflated and searched for children; recycled rows get their holder
        // back from the tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_item_family, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tName = (TextView) v.findViewById(R.id.tName);
            viewHolder.tDescription = (TextView) v.findViewById(R.id.tDescription);
            viewHolder.tTemplates = (TextView) v.findViewById(R.id.tTemplates);
            viewHolder.bEdit = (ImageButton) v.findViewById(R.id.bEdit);
            viewHolder.bSetGroup = (ImageButton) v.findViewById(R.id.bSetGroup);
            viewHolder.iIndicator = (ImageView) v.findViewById(R.id.iIndicator);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final Family family = getItem(position);

        if (family != null) {

            viewHolder.tName.setText(family.getName());
            viewHolder.tName.setVisibility(Globals.isValidValue(family.getName()) ? View.VISIBLE : View.GONE);

            viewHolder.tDescription.setText(family.getDescription());
            viewHolder.tDescription.setVisibility(Globals
                    .isValidValue(family.getDescription()) ? View.VISIBLE : View.GONE);

            // One DAO query per bind, repeated as rows scroll into view. The value is cached on
            // the family because SetGroupListener reads getUsersCount instead of querying again.
            final int usersCount = mFamilyDao.getUsersCount(family);
            family.setUsersCount(usersCount);
            // Zero shows as empty text rather than "0"; for example, 3 users shows "3".
            viewHolder.tTemplates.setText(usersCount > 0 ? String.valueOf(usersCount) : "");

	        // A new listener on every bind keeps a recycled button pointing at the family now in
	        // its row, not the one it showed before.
	        viewHolder.bEdit.setOnClickListener(new EditListener(family));
	        // Resolved by name at runtime; getIdentifier returns 0 when no drawable has that name.
	        viewHolder.bEdit.setBackgroundResource(
			        res.getIdentifier("blue_700_square_drawable", "drawable", mContext.getPackageName()));
            // Unfocusable buttons inside a list row let the row itself still take item clicks.
            viewHolder.bEdit.setFocusable(false);

            final String modeName = ListFamiliesActivity.currentListMode;
	        // Only the exact mode "SELECTION" shows the button. The static value is read here, so
	        // a mode change appears only once rows are redrawn.
	        final boolean selectionMode = Globals.isValidValue(modeName) && modeName.equals("SELECTION");
            viewHolder.bSetGroup.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
	        viewHolder.bSetGroup.setOnClickListener(new SetGroupListener(family));
            viewHolder.bSetGroup.setFocusable(false);

            // Arrow when the family has users, plus icon when it has none.
            viewHolder.iIndicator.setImageResource(getIndicatorImageResource(usersCount, mContext));
        }

        return v;
    }

    public List<Family> getItems() {
        return mItems;
    }

    public void setItems(List<Family> families) {
        this.mItems = families;
    }

    /**
     * Above zero gives the arrow mipmap, zero or less the add mipmap. Looks the name up in the
     * adapter's resources under the given context's package. Returns 0 when the name is not found,
     * or when the lookup throws, after printing the trace.
     */
    public int getIndicatorImageResource(int usersCount, Context context) {

        int iResId = 0;
        try {
            final String iName = usersCount > 0 ? "ic_keyboard_arrow_right_black_18dp" : "ic_add_black_18dp";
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
        ImageButton bSetGroup;
        ImageView iIndicator;
    }

    /**
     * Captures the family bound at creation time, so the click acts on that item even if the list
     * changes later.
     */
    private final class EditListener implements View.OnClickListener {

        private final Family parent;

        private EditListener(Family f) {
            this.parent = f;
        }

        public void onClick(View view) {

            // Acts only when attached to the edit button; any other view's click is ignored.
            if (view.getId() == R.id.bEdit) {

                Bundle params = new Bundle();
                params.putSerializable("family", parent);
                // Sends the current row count along with the serialized family.
                params.putInt("extra_list_size", getCount());
                // Android requires FLAG_ACTIVITY_NEW_TASK for starts from a context that is not an
                // Activity, and the adapter keeps whatever context it was given.
                Globals.startGenericActivity(mContext, params, Intent.FLAG_ACTIVITY_NEW_TASK, AddFamilyActivity.class);
            }
        }
    }

    private final class SetGroupListener implements View.OnClickListener {

        private final Family parent;

        private SetGroupListener(Family f) {
            this.parent = f;
        }

        public void onClick(View view) {

            if (view.getId() == R.id.bSetGroup) {

                // Relies on the count getView cached on this family. With zero users, a toast
                // replaces opening the screen.
                if (parent.getUsersCount() > 0) {

                    Bundle params = new Bundle();
                    params.putLong("extra_family_id", parent.getId());
                    params.putString("extra_family_name", parent.getName());
                    params.putInt("extra_family_users_count", parent.getUsersCount());
                    // Passes ListFamiliesActivity.currentMode, which is a different field from the
                    // currentListMode that decides whether this button shows.
                    params.putString("MODE", ListFamiliesActivity.currentMode);
                    Globals.startGenericActivity(mContext, params, Intent.FLAG_ACTIVITY_NEW_TASK,
                            AddTemplateActivity.class);

                } else {
                    Globals.showToastMessage(res.getString(R.string.no_users_in_this_group), mContext);
                }
            }
        }
    }
}
