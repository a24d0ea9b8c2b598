/*
 * Stores and reads rows of the SQLite templates table and builds Template objects that carry their
 * group and up to three families for email, cc and bcc. The constructor opens a writable database
 * shared by all methods until close(). Every read passes its cursor rows to cursorToTemplate,
 * which fills the plain columns and then resolves the family and group ids through a FamilyDAO and
 * a GroupDAO, so each row costs up to four further lookups. Callers may pass those helper DAOs in;
 * the list methods create one pair per call and reuse it for every row.
 */
package com.belrorio.mailtemplates.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.Group;
import com.belrorio.mailtemplates.model.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TemplateDAO {
	
	public static final String TAG = "TemplateDAO";
	
	/**
	 * Projection for the read-back in createTemplate; cursorToTemplate reads columns by name, so
	 * the SELECT * and t.* queries below work the same way.
	 */
	public static String[] mAllColumns = { "_id", "name", 
						"description", "color", 
						"text", "email", 
						"cc", "bcc", 
						"subject", "attachment_path", 
						"email_recipient_type", "cc_recipient_type", 
						"bcc_recipient_type", "favorite", 
						"position", "icon", 
						"family_type", "email_family_id", 
						"cc_family_id", "bcc_family_id", 
						"group_id" };

	// Database fields
	private SQLiteDatabase mDatabase;
	private DBHelper mDbHelper;
	private Context mContext;

	/**
	 * Opens the database at once; an SQLException is only printed and mDatabase stays unset.
	 * mContext is kept so helper DAOs can be created later.
	 */
	public TemplateDAO(Context context) {
		this.mDbHelper = new DBHelper(context);
		this.mContext = context;
		try {
			this.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void open() throws SQLException {
		mDatabase = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
		mDatabase.close();
	}

	/**
	 * Inserts a template and returns it read back, with its group and families resolved through
	 * the two given DAOs; either may be null, in which case cursorToTemplate creates its own.
	 */
	public Template createTemplate(final String name, final String description, final String color, 
							final String text, final String email, final String cc, 
							final String bcc, final String subject, final String attachmentPath,
							final String emailRecipientType, final String ccRecipientType, 
							final String bccRecipientType, final String familyType, 
							final long emailFamilyId, final long ccFamilyId, 
							final long bccFamilyId, final long group_id, 
							final long position, final String icon, 
							GroupDAO groupDAO, FamilyDAO familyDAO) {
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("text", text);
		values.put("email", email);
		values.put("cc", cc);
		values.put("bcc", bcc);
		values.put("subject", subject);
		values.put("attachment_path", attachmentPath);
		values.put("email_recipient_type", emailRecipientType);
		values.put("cc_recipient_type", ccRecipientType);
		values.put("bcc_recipient_type", bccRecipientType);
		// A new template starts as not a favorite, and getFavorites only returns rows with
		// favorite = 1, so it appears there only after an update.
		values.put("favorite", 0);
		values.put("position", position);
		values.put("icon", icon);
		values.put("family_type", familyType);
		values.put("email_family_id", emailFamilyId);
		values.put("cc_family_id", ccFamilyId);
		values.put("bcc_family_id", bccFamilyId);
		values.put("group_id", group_id);
		
		// A failed insert returns -1, which makes the read-back query empty, so the method returns
		// null.
		long insertId = mDatabase.insert("templates", null, values);
		
		Cursor cursor = mDatabase.query("templates", mAllColumns, "_id = " + insertId, null, null, null, null);
		
		cursor.moveToFirst();
		Template newTemplate = cursorToTemplate(cursor, groupDAO, familyDAO);
		cursor.close();

		return newTemplate;
	}
	
	/**
	 * Sets one integer column on every template; the column name goes into the SQL text unchanged
	 * and must exist, e.g. (0, "favorite") gives UPDATE templates SET favorite = 0.
	 */
	public void updateAllTemplates(int newValue, String columnName) {
		String sql = "UPDATE templates SET " + columnName + " = " + String.valueOf(newValue);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Single-row form: (1, 12, "favorite") gives UPDATE templates SET favorite = 1 WHERE _id = 12;
	 * the long overload below differs only in the value type.
	 */
	public void updateTemplate(int newValue, long template_id, String columnName) {
		String sql = "UPDATE templates SET " + columnName + " = " + String.valueOf(newValue) +
					" WHERE _id = " + String.valueOf(template_id);
		mDatabase.execSQL(sql);
	}
	
	public void updateTemplate(long newValue, long template_id, String columnName) {
		String sql = "UPDATE templates SET " + columnName + " = " + String.valueOf(newValue) +
					" WHERE _id = " + String.valueOf(template_id);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Overwrites every data column of the template with id template_id, including favorite and
	 * group_id, and returns the number of rows changed, 0 if the id is absent.
	 */
	public int updateTemplate(String name, String description, String color, String text, String email, 
			String cc, String bcc, String subject, String attachmentPath, String emailRecipientType, 
			String ccRecipientType, String bccRecipientType, String familyType, 
			int isFavorite, long position, long emailFamilyId, 
			long ccFamilyId, long bccFamilyId, long template_id, long group_id, String icon) {
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("text", text);
		values.put("email", email);
		values.put("cc", cc);
		values.put("bcc", bcc);
		values.put("subject", subject);
		values.put("attachment_path", attachmentPath);
		values.put("email_recipient_type", emailRecipientType);
		values.put("cc_recipient_type", ccRecipientType);
		values.put("bcc_recipient_type", bccRecipientType);
		values.put("favorite", isFavorite);
		values.put("position", position);
		values.put("icon", icon);
		values.put("family_type", familyType);
		values.put("email_family_id", emailFamilyId);
		values.put("cc_family_id", ccFamilyId);
		values.put("bcc_family_id", bccFamilyId);
		values.put("group_id", group_id);
		
		String where = "_id = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(template_id);
		
		return mDatabase.update("templates", values, where, whereArgs);
	}

	public void deleteTemplate(Template template) {
		if (null == template)
			return;
		
		long id = template.getId();
		
		mDatabase.delete("templates", "_id"
				+ " = " + id, null);
	}

	/**
	 * Deletes only the templates whose group_id matches, not the whole table.
	 */
	public void deleteAllTemplates(long group_id) {
		String sql = "DELETE FROM templates" +
					" WHERE group_id" + 
					" = " + String.valueOf(group_id);
		mDatabase.execSQL(sql);
	}

	public List<Template> getFavorites() {
		List<Template> favorites = new ArrayList<Template>();

		// The inner join drops templates whose group_id has no groups row, and ordering by group
		// position then template position lists favorites group by group, e.g. a group at position
		// 0 with templates 0 and 1 comes before a group at position 1.
		String sql = "SELECT t.* FROM templates t" + 
				" INNER JOIN groups g" +
				" ON t.group_id = g._id" +
				" WHERE t.favorite = 1" +		// 1 = TRUE
				" ORDER BY g.position, t.position"; 

		Cursor cursor = mDatabase.rawQuery(sql, null);
		// Created once here and reused for every row, so cursorToTemplate does not build a new
		// pair per row.
		GroupDAO groupDAO = new GroupDAO(mContext);
		FamilyDAO familyDAO = new FamilyDAO(mContext);
		
		// An empty result makes moveToFirst fail with isAfterLast already true, so an empty list
		// is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Template favorite = cursorToTemplate(cursor, groupDAO, familyDAO);
			favorites.add(favorite);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return favorites;
	}
	
	public List<Template> getTemplatesOfGroup(long group_id) {
		List<Template> templates = new ArrayList<Template>();

		// Returns one group's templates in ascending position; an unknown group_id gives an empty
		// list.
		String sql = "SELECT * FROM templates" +
				" WHERE group_id" + 
				" = " + String.valueOf(group_id) +
				" ORDER BY position"; 

		Cursor cursor = mDatabase.rawQuery(sql, null);
		GroupDAO groupDAO = new GroupDAO(mContext);
		FamilyDAO familyDAO = new FamilyDAO(mContext);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Template template = cursorToTemplate(cursor, groupDAO, familyDAO);
			templates.add(template);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return templates;
	}
	
	/**
	 * Names are checked within one group only, so the same name in another group does not match;
	 * returns the first matching _id, or -1.
	 */
	public long templateExists(String name, long group_id) {

		Cursor cursor = mDatabase.query("templates", 
					new String[] {"_id"}, 
					"group_id = ? AND " + 
					"name = ?", 
					new String[] {String.valueOf(group_id), name}, 
					null, null, null);
	
		long template_id = -1;
		if(cursor.moveToFirst()){
			if(cursor.getCount() != 0){
				template_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
		}
		cursor.close();
		
		return template_id;
	}

	/**
	 * Copies the current cursor row into a new Template; the caller positions the cursor, and a
	 * null or empty cursor gives null. A null familyDAO or groupDAO is replaced by a new one just
	 * before the related-object lookups.
	 */
	private Template cursorToTemplate(Cursor cursor, GroupDAO groupDAO, FamilyDAO familyDAO) {
		// Check if cursor is missing or empty
		if (null == cursor || cursor.getCount() == 0) {
			return null;
		}
		
		Template template = new Template();
		try { // a failing column lookup leaves the remaining fields unset

			int id_index = cursor.getColumnIndexOrThrow("_id");
			if (id_index == -1)
				return null;
			template.setId(cursor.getLong(id_index));
			
			int name_index = cursor.getColumnIndexOrThrow("name");
			if (name_index != -1)
				template.setName(cursor.getString(name_index));
			
			int description_index = cursor.getColumnIndexOrThrow("description");
			if (description_index != -1)
				template.setDescription(cursor.getString(description_index));
			
			int color_index = cursor.getColumnIndexOrThrow("color");
			if (color_index != -1)
				template.setColor(cursor.getString(color_index));
			
			int text_index = cursor.getColumnIndexOrThrow("text");
			if (text_index != -1)
				template.setText(cursor.getString(text_index));
			
			int email_index = cursor.getColumnIndexOrThrow("email");
			if (email_index != -1)
				template.setEmail(cursor.getString(email_index));
			
			int cc_index = cursor.getColumnIndexOrThrow("cc");
			if (cc_index != -1)
				template.setCc(cursor.getString(cc_index));
			
			int bcc_index = cursor.getColumnIndexOrThrow("bcc");
			if (bcc_index != -1)
				template.setBcc(cursor.getString(bcc_index));
			
			int subject_index = cursor.getColumnIndexOrThrow("subject");
			if (subject_index != -1)
				template.setSubject(cursor.getString(subject_index));
			
			int attachmentPath_index = cursor.getColumnIndexOrThrow("attachment_path");
			if (attachmentPath_index != -1)
				template.setAttachmentPath(cursor.getString(attachmentPath_index));
			
			int emailRecipientType_index = cursor.getColumnIndexOrThrow("email_recipient_type");
			if (emailRecipientType_index != -1)
				template.setEmailRecipientType(cursor.getString(emailRecipientType_index));
			
			int ccRecipientType_index = cursor.getColumnIndexOrThrow("cc_recipient_type");
			if (ccRecipientType_index != -1)
				template.setCcRecipientType(cursor.getString(ccRecipientType_index));
			
			int bccRecipientType_index = cursor.getColumnIndexOrThrow("bcc_recipient_type");
			if (bccRecipientType_index != -1)
				template.setBccRecipientType(cursor.getString(bccRecipientType_index));
			
			int favorite_index = cursor.getColumnIndexOrThrow("favorite");
			if (favorite_index != -1)
				template.setFavorite(cursor.getInt(favorite_index));
			
			int position_index = cursor.getColumnIndexOrThrow("position");
			if (position_index != -1)
				template.setIndex(cursor.getLong(position_index));
			
			int icon_index = cursor.getColumnIndexOrThrow("icon");
			if (icon_index != -1)
				template.setIcon(cursor.getString(icon_index));		

			int familyType_index = cursor.getColumnIndexOrThrow("family_type");
			if (familyType_index != -1)
				template.setFamilyType(cursor.getString(familyType_index));

			// Related objects: three families and a group
			if(null == familyDAO)
				familyDAO = new FamilyDAO(mContext);
			
			int emailFamilyId_index = cursor.getColumnIndexOrThrow("email_family_id");
			if (emailFamilyId_index == -1)
				return null;	
			long emailFamilyId = cursor.getLong(emailFamilyId_index);
			// If getFamilyById returns null for the stored id, the email family is left unset
			// rather than failing; the cc and bcc lookups below follow the same rule.
			Family emailFamily = familyDAO.getFamilyById(emailFamilyId);
			if(null != emailFamily)
				template.setEmailFamily(emailFamily);
			
			int ccFamilyId_index = cursor.getColumnIndexOrThrow("cc_family_id");
			if (ccFamilyId_index == -1)
				return null;	
			long ccFamilyId = cursor.getLong(ccFamilyId_index);
			Family ccFamily = familyDAO.getFamilyById(ccFamilyId);
			if(null != ccFamily)
				template.setCcFamily(ccFamily);
			
			int bccFamilyId_index = cursor.getColumnIndexOrThrow("bcc_family_id");
			if (bccFamilyId_index == -1)
				return null;	
			long bccFamilyId = cursor.getLong(bccFamilyId_index);
			Family bccFamily = familyDAO.getFamilyById(bccFamilyId);
			if(null != bccFamily)
				template.setBccFamily(bccFamily);
			
			int groupId_index = cursor.getColumnIndexOrThrow("group_id");
			if (groupId_index == -1)
				return null;
			long templateGroupId = cursor.getLong(groupId_index);
			if(null == groupDAO)
				groupDAO = new GroupDAO(mContext);
			// When getGroupById finds no groups row for this id it returns null, and the template
			// then keeps no group.
			Group templateGroup = groupDAO.getGroupById(templateGroupId);
			if(null != templateGroup)
				template.setGroup(templateGroup);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return template;
	}
}
