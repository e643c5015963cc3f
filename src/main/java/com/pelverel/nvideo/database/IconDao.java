package com.pelverel.nvideo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 头像图标信息操作
 *
 */
public final class IconDao {
		
	/**
	 * 创建YtongIcon表SQL
	 */
	static String getCreateTableSql() {
		
		StringBuffer buffer = new StringBuffer();
		// The returned text starts at the table name and holds no statement keyword.
		buffer.append("YtongIcon (");
		buffer.append("image_id Integer primary key autoincrement,");         // 头像id
		// product_id is UNIQUE, so a second insert for the same product fails and insert returns
		// -1; saveOrUpdate checks for an existing row first.
		buffer.append(" product_id Integer  UNIQUE,");    // 产品id
		buffer.append(" avatar_url Varchar(255),");    // 头像URL地址
		buffer.append(" local_urL_address Varchar(255),");    //本地头像地址
		buffer.append(" last_modified_time Long(11) DEFAULT 0 ");     //头像更新时间
		buffer.append(")");
		
		return buffer.toString();
	}
	
	/**
	 * 插入一条纪录到数据库
	 */
	public static long insert(ContactEntry user){
		SQLiteDatabase dbinstance = DBHelper.getInstance().openDatabase();
		
		ContentValues cv =new ContentValues();
		// The entry carries icon data in borrowed fields: getFlags is the product id, getPhone the
		// avatar URL, getEmail the local path. query fills the same fields back.
		cv.put("product_id",user.getFlags());
		cv.put("avatar_url",user.getPhone());
		cv.put("local_urL_address",user.getEmail());
		cv.put("last_modified_time",user.getUpdatedAt());
		long  idx = dbinstance.insert("YtongIcon", null, cv);
		
		DBHelper.getInstance().closeDatabase();
		return idx;
	}
	
	/**
	 * 得到通过产品Id查询得到本地头像地址
	 * 
	 * @param productId 产品ID
	 */
	public static ContactEntry query(int  productId) {
		SQLiteDatabase dbinstance = DBHelper.getInstance().openDatabase();
		// 通过产品ID获取记录
		String selection = "product_id =?";
		String[] selectionArgs = {productId+""};
		Cursor cursor = dbinstance.query("YtongIcon", null, selection, selectionArgs, null, null, null,null);
		ContactEntry user = null;
		// Returns null when no row matches. The UNIQUE product_id allows at most one row.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			user = new ContactEntry();
			// The product id comes back as text in the name field, which is the field update()
			// matches on.
			user.setName(cursor.getString(cursor.getColumnIndex("product_id")));//产品ID
			user.setContactId(cursor.getInt(cursor.getColumnIndex("image_id")));//头像Id
			user.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("last_modified_time")));// 头像时间戳
			user.setPhone(cursor.getString(cursor.getColumnIndex("avatar_url")));  //头像地址
			user.setEmail(cursor.getString(cursor.getColumnIndex("local_urL_address")));  //本地头像地址
					    
		}
		cursor.close();
		DBHelper.getInstance().closeDatabase();
		return user;
	}

	
	public static long saveOrUpdate(ContactEntry user) {
		// Existence is looked up with getFlags() as the product id. A match is updated and
		// anything else is inserted.
		if (user != null && query(user.getFlags()) != null) {
			return update(user, user.getFlags() + "");
		} else {
			return insert(user);
		}
	}
	
	public static long update(ContactEntry user) {
		return update(user, user.getName());
	}
	
	private static long update(ContactEntry user, String productId) {
		SQLiteDatabase dbinstance = DBHelper.getInstance().openDatabase();
		ContentValues cv =new ContentValues();
		cv.put("avatar_url",user.getPhone());  //头像地址
		cv.put("local_urL_address",user.getEmail());  //本地头像地址
		cv.put("last_modified_time", user.getUpdatedAt());
		// Matches by productId, the product id as text. Returns the
		// number of rows changed, 0 or 1.
		long idx = dbinstance.update("YtongIcon", cv, "product_id = ?", new String[]{ productId});
		DBHelper.getInstance().closeDatabase();
		return idx;
	}
}
