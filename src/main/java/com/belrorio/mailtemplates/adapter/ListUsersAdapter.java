/*
 * Binds a list of User objects to recycled rows showing name, description and email, each hidden
 * when empty. The text view is always hidden. Both circles use a fixed blue drawable. The edit
 * button opens AddUserActivity with the user and its family's id and name in a bundle. The adapter
 * only reads the list; it never updates data itself.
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

import com.belrorio.mailtemplates.AddUserActivity;
import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.model.User;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class ListUsersAdapter extends BaseAdapter {
	public final static String TAG = ListUsersAdapter.class.getSimpleName();

	private Context mContext;
	private Resources res;
	private LayoutInflater mInflater;
	private List<User> mItems=null;

	public ListUsersAdapter(Context context, List<User> items) {

		setItems(items);
		mInflater=LayoutInflater.from(context);
		mContext = context;
		res = mContext.getResources();
	}

	/**
	 * A null or empty list counts as 0 rows, which keeps getItem and getItemId from reading it.
	 */
	public int getCount() {
		return ((getItems()!=null && !getItems().isEmpty()) ? getItems().size() : 0);
	}

	public User getItem(int position) {
		return ((getItems()!=null && !getItems().isEmpty()) ? getItems().get(position): null);
	}

	public long getItemId(int position) {
		// With no items the position itself is returned as the id.
		return ((getItems()!=null && !getItems().isEmpty()) ? getItems().get(position).getId() : position);
	}

	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per inflated row and reused through the tag, so each bind
		// must set every field again.
		if (v==null) {
			v=mInflater.inflate(R.layout.list_item_user, parent, false);
			holder=new ViewHolder();
			holder.tName=(TextView)v.findViewById(R.id.tName);
			holder.tDescription=(TextView)v.findViewById(R.id.tDescription);
			holder.tText=(TextView)v.findViewById(R.id.tText);
			holder.tEmail=(TextView)v.findViewById(R.id.tEmail);
			holder.bEdit = (ImageButton)v.findViewById(R.id.bEdit);
			holder.vIndicator = (ImageButton)v.findViewById(R.id.vIndicator);
			v.setTag(holder);
		} else holder= (ViewHolder) v.getTag();

		final User item = getItem(position);

		if (item != null) {

			holder.tName.setText(item.getName());
			holder.tName.setVisibility((Globals.isValidValue(item.getName())) ? View.VISIBLE : View.GONE);
			holder.tDescription.setText(item.getDescription());
			holder.tDescription.setVisibility((Globals.isValidValue(item.getDescription())) ? View.VISIBLE : View.GONE);
			// The shared text view is always hidden in user rows.
			holder.tText.setVisibility(View.GONE);
			holder.tEmail.setText(item.getEmail());
			holder.tEmail.setVisibility((Globals.isValidValue(item.getEmail())) ? View.VISIBLE : View.GONE);

			holder.bEdit.setOnClickListener(new EditListener(item));
			// getIdentifier returns 0 when the named drawable is missing.
			holder.bEdit.setBackgroundResource(res.getIdentifier("blue_500_circle_drawable", "drawable", mContext.getPackageName()));
			holder.bEdit.setFocusable(false);

			holder.vIndicator.setBackgroundResource(res.getIdentifier("blue_500_circle_drawable", "drawable", mContext.getPackageName()));
			holder.vIndicator.setFocusable(false);
		}

		return v;
	}

	class ViewHolder {
		TextView tName;
		TextView tDescription;
		TextView tText;
		TextView tEmail;
		ImageButton bEdit;
		ImageButton vIndicator;
	}

	private final class EditListener implements View.OnClickListener {
		private final User parent;

		private EditListener(User item) {
			this.parent = item;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bEdit) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", parent);
				// parent.getFamily() must be non-null here. Unlike template editing, no list index
				// is passed, only the current row count.
				bundle.putLong("extra_key_selected_family_id", parent.getFamily().getId());
				bundle.putString("extra_key_selected_family_name", parent.getFamily().getName());
				bundle.putInt("extra_list_size", getCount());

				Globals.startGenericActivity(mContext, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddUserActivity.class);
			}
		}
	}

	public List<User> getItems() {
		return mItems;
	}

	public void setItems(List<User> items) {
		this.mItems = items;
	}
}
