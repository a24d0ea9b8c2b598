/*
 * Binds a list of Template objects to recycled row views, showing each text field only when it has
 * a value and showing email, cc and bcc either as a plain address or as a family's name. The row
 * buttons work with static state in ListTemplatesActivity. In sorting mode the edit button first
 * picks the template to move and then a target, sending a broadcast at each step; otherwise it
 * opens AddTemplateActivity with the template in a bundle. The favorite button flips the stored
 * flag through TemplateDAO and broadcasts the new value with the row position.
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

import com.belrorio.mailtemplates.AddTemplateActivity;
import com.belrorio.mailtemplates.ListTemplatesActivity;
import com.belrorio.mailtemplates.R;
import com.belrorio.mailtemplates.dao.FamilyDAO;
import com.belrorio.mailtemplates.dao.TemplateDAO;
import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Template;
import com.belrorio.mailtemplates.util.Constants;
import com.belrorio.mailtemplates.util.Globals;

import java.util.List;

public class ListTemplatesAdapter extends BaseAdapter {
	public final static String TAG = ListTemplatesAdapter.class.getSimpleName();

	private Context mContext;
	private Resources res;
	private LayoutInflater mInflater;
	private TemplateDAO mTemplateDao;
	private FamilyDAO mFamilyDao;
	private List<Template> mItems=null;

	public ListTemplatesAdapter(Context context, List<Template> items, TemplateDAO templateDao, FamilyDAO familyDao) {
		setItems(items);
		mInflater=LayoutInflater.from(context);
		mContext = context;
		res = mContext.getResources();
		mTemplateDao = templateDao;
		mFamilyDao = familyDao;
	}

	public int getCount() {
		// A null or empty list counts as 0 rows, so getItem and getItemId only read the list when
		// it has entries; a position outside the list still throws from get.
		return ((getItems()!=null && !getItems().isEmpty()) ? getItems().size() : 0);
	}

	public Template getItem(int position) {
		return ((getItems()!=null && !getItems().isEmpty()) ? getItems().get(position): null);
	}

	public long getItemId(int position) {
		// With no items the position itself is returned as the id.
		return ((getItems()!=null && !getItems().isEmpty()) ? getItems().get(position).getId() : position);
	}

	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per inflated row and cached in the tag; recycled rows
		// keep the old values, so every field below is set, and its visibility set both ways, on
		// each call.
		if (v==null) {
			v=mInflater.inflate(R.layout.list_item_template, parent, false);
			holder=new ViewHolder();
			holder.tName=(TextView)v.findViewById(R.id.tName);
			holder.tDescription=(TextView)v.findViewById(R.id.tDescription);
			holder.tText=(TextView)v.findViewById(R.id.tText);
			holder.lEmail=v.findViewById(R.id.lEmail);
			holder.tEmail=(TextView)v.findViewById(R.id.tEmail);
			holder.lCcEmail=v.findViewById(R.id.lCcEmail);
			holder.tCcEmail=(TextView)v.findViewById(R.id.tCcEmail);
			holder.lBccEmail=v.findViewById(R.id.lBccEmail);
			holder.tBccEmail=(TextView)v.findViewById(R.id.tBccEmail);
			holder.tSubject=(TextView)v.findViewById(R.id.tSubject);
			holder.bEdit = (ImageButton)v.findViewById(R.id.bEdit);
			holder.vIndicator = (ImageButton)v.findViewById(R.id.vIndicator);
			holder.vFamily = v.findViewById(R.id.vFamily);
			holder.tNoUsers = (TextView)v.findViewById(R.id.tNoUsers);
			holder.bFavorite = (ImageButton)v.findViewById(R.id.bFavorite);
			holder.lAttachment = v.findViewById(R.id.lAttachment);
			holder.tAttachment = (TextView)v.findViewById(R.id.tAttachment);

			v.setTag(holder);
		} else holder= (ViewHolder) v.getTag();

		// The item is null only when the list is null or empty, and then the view is returned
		// unbound.
		final Template item = getItem(position);
		if (item != null) {
			item.setPosition(position);

			holder.tName.setText(item.getName());
			holder.tName.setVisibility((Globals.isValidValue(item.getName())) ? View.VISIBLE : View.GONE);

			holder.tDescription.setText(item.getDescription());
			holder.tDescription.setVisibility((Globals.isValidValue(item.getDescription())) ? View.VISIBLE : View.GONE);

			holder.tText.setText(item.getText());
			holder.tText.setVisibility((Globals.isValidValue(item.getText())) ? View.VISIBLE : View.GONE);

			// Each recipient line hides its whole label-and-value row when the resolved text is
			// empty, e.g. a GROUP type with no family gives "" and hides lEmail.
			String emailRecipient = getRecipient(item.getEmailRecipientType(), item.getEmail(), item.getEmailFamily());
			holder.tEmail.setText(emailRecipient);
			holder.lEmail.setVisibility(Globals.isValidValue(emailRecipient) ? View.VISIBLE : View.GONE);

			String ccEmailRecipient = getRecipient(item.getCcRecipientType(), item.getCc(), item.getCcFamily());
			holder.tCcEmail.setText(ccEmailRecipient);
			holder.lCcEmail.setVisibility(Globals.isValidValue(ccEmailRecipient) ? View.VISIBLE : View.GONE);

			String bccEmailRecipient = getRecipient(item.getBccRecipientType(), item.getBcc(), item.getBccFamily());
			holder.tBccEmail.setText(bccEmailRecipient);
			holder.lBccEmail.setVisibility(Globals.isValidValue(bccEmailRecipient) ? View.VISIBLE : View.GONE);

			holder.tSubject.setText(item.getSubject());
			holder.tSubject.setVisibility((Globals.isValidValue(item.getSubject())) ? View.VISIBLE : View.GONE);

			String attachmentPath = item.getAttachmentPath();
			// A non-empty path such as "/sdcard/a.pdf" is replaced by the error string, so the
			// attachment row stays visible and shows that text instead.
			if (Globals.isValidValue(attachmentPath) && !attachmentPath.startsWith("content")) {
				// Only content URIs are shown as attachments
				attachmentPath = res.getString(R.string.error);
			}
			holder.tAttachment.setText(attachmentPath);
			holder.lAttachment.setVisibility((Globals.isValidValue(attachmentPath)) ? View.VISIBLE : View.GONE);

			holder.bEdit.setOnClickListener(new EditListener(item));
			// Drawable names are built at run time, e.g. color "red" gives
			// "red_500_circle_drawable"; getIdentifier returns 0 when no such drawable exists. In
			// sorting mode the template chosen to move is matched by id and drawn amber with no
			// icon.
			if (ListTemplatesActivity.sortingContext) {
				if (ListTemplatesActivity.templateToMove != null && ListTemplatesActivity.templateToMove.getId() == item.getId()) {
					holder.bEdit.setBackgroundResource(res.getIdentifier("amber_500_circle_drawable", "drawable", mContext.getPackageName()));
				} else {
					holder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_500_circle_drawable", "drawable", mContext.getPackageName()));
				}
				holder.bEdit.setImageResource(android.R.color.transparent);
			} else {
				holder.bEdit.setBackgroundResource(res.getIdentifier(item.getColor() + "_500_circle_drawable", "drawable", mContext.getPackageName()));
				holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
			}
			// Non-focusable buttons let the list row itself still receive clicks.
			holder.bEdit.setFocusable(false);

			holder.vIndicator.setBackgroundResource(res.getIdentifier(item.getColor() + "_500_circle_drawable", "drawable", mContext.getPackageName()));
			holder.vIndicator.setFocusable(false);

			// A new listener is set on each bind, so a recycled row never acts on the template it
			// showed before.
			holder.bFavorite.setOnClickListener(new FavoriteListener(item, position));
			holder.bFavorite.setImageResource(getFavoriteImageResource(item.getFavorite(), mContext));
			// Only a favorite value of exactly 1 is drawn at the enabled alpha.
			holder.bFavorite.setAlpha((item.getFavorite() == 1) ? Constants.ALPHA_ENABLED : Constants.ALPHA_DISABLED);
			holder.bFavorite.setFocusable(false);
		}

		return v;
	}

	/**
	 * Holds the child views found once per inflated row, reused through the view's tag.
	 */
	class ViewHolder {
		TextView tName;
		TextView tDescription;
		TextView tText;
		View lEmail;
		TextView tEmail;
		View lCcEmail;
		TextView tCcEmail;
		View lBccEmail;
		TextView tBccEmail;
		TextView tSubject;
		ImageButton bEdit;
		ImageButton vIndicator;
		View vFamily;
		TextView tNoUsers;
		ImageButton bFavorite;
		View lAttachment;
		TextView tAttachment;
	}

	private final class EditListener implements View.OnClickListener {
		private final Template parent;

		private EditListener(Template template) {
			this.parent = template;
		}

		@Override
		public void onClick(View v) {
			// In sorting mode, a click with no template to move selects this one; a later click on
			// a different template sets it as the reorder target, while clicking the same one
			// shows a toast. While a reorder target is already set, clicks do nothing.
			if (v.getId() == R.id.bEdit) {
				if (ListTemplatesActivity.sortingContext) {
					if (ListTemplatesActivity.templateToMove == null) {
						ListTemplatesActivity.templateToMove = parent;
						Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.belrorio.mailtemplates.TEMPLATE_TO_MOVE_SELECTED");
						mContext.sendBroadcast(notifyIntent);
					} else {
						if (ListTemplatesActivity.templateToReorder == null) {
							if (parent.getId() != ListTemplatesActivity.templateToMove.getId()) {
								ListTemplatesActivity.templateToReorder = parent;
								Intent notifyIntent = new Intent();
								notifyIntent.setAction("com.belrorio.mailtemplates.TEMPLATES_SORTING_CHANGED");
								mContext.sendBroadcast(notifyIntent);
							} else
								Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
						}
					}
				} else {
					// Editing a template
					Bundle bundle = new Bundle();
					// parent.getGroup() must be non-null here. The new-task flag lets the activity
					// start from a non-Activity context.
					bundle.putSerializable("template", parent);
					bundle.putLong("extra_key_selected_group_id", parent.getGroup().getId());
					bundle.putString("extra_key_selected_group_name", parent.getGroup().getName());
					bundle.putInt("extra_list_size", getCount());
					bundle.putLong("extra_list_index", ListTemplatesActivity.getNextListIndex(getItems()));
					Globals.startGenericActivity(mContext, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddTemplateActivity.class);
				}
			}
		}
	}

	private final class FavoriteListener implements View.OnClickListener {
		private final Template parent;
		private final int position;

		private FavoriteListener(Template template, int position) {
			this.parent = template;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bFavorite) {
				// 1 is favorite, 0 is not favorite
				int favorite = (parent.getFavorite() == 1) ? 0 : 1;

				// Only the stored "favorite" column for this id is written; the Template object in
				// the list keeps its old value.
				mTemplateDao.updateTemplate(favorite, parent.getId(), "favorite");

				String message = (favorite == 1) ? res.getString(R.string.added_to_favorites) : res.getString(R.string.removed_from_favorites);
				Globals.showToastMessage(message, mContext);

				Intent notifyIntent = new Intent();
				notifyIntent.setAction("com.belrorio.mailtemplates.FAVORITE_STATUS_CHANGED");
				// The new value and bind-time position let the receiver update the matching row.
				notifyIntent.putExtra("FAVORITE_STATUS", favorite);
				notifyIntent.putExtra("POSITION", position);

				mContext.sendBroadcast(notifyIntent);
			}
		}
	}

	public List<Template> getItems() {
		return mItems;
	}

	public void setItems(List<Template> items) {
		this.mItems = items;
	}

	/**
	 * "GROUP" yields the family's name, or "" when family is null; every other type, including a
	 * null or empty one, yields the recipient unchanged, which may be null. On any exception the
	 * stack trace is printed and "" is returned.
	 */
	public static String getRecipient(String recipientType, String recipient, Family family) {
		String recipientValue = "";
		try {
			if (!Globals.isValidValue(recipientType)) {
				recipientType = "SINGLE"; // Templates without a recipient type are treated as SINGLE
			}
			switch (recipientType) {
				case "GROUP":
					recipientValue = (family != null) ? family.getName() : "";
					break;

				default:
					recipientValue = recipient;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recipientValue;
	}

	/**
	 * Returns the filled star for favorite 1 and the outlined star otherwise; 0 if the lookup
	 * throws or finds nothing.
	 */
	public int getFavoriteImageResource(int favorite, Context context) {
		int imageResource = 0;
		try {
			String resource = (favorite == 1) ? "ic_star_black_18dp" : "ic_star_border_black_18dp";
			imageResource = res.getIdentifier(resource, "mipmap", context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imageResource;
	}
}
