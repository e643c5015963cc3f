/*
 * Stores the user's contact list in one SQLite table and serves it to list and search screens,
 * where each row is keyed by a unique qid and sorted by order_char, then letters. Reads return
 * Cursors from DBHelper.getDBRead() that the caller must close. Writes build ContentValues from a
 * HashMap through createRelativeContentValues and go through DBHelper.getDBWrite(). The private
 * addRelativeAction, modifyRelativeAction and deleteRelativeAction never notify listeners, so the
 * batch methods call them inside one transaction and then call tableDataChanged(TABLE_NAME) once
 * at the end. Bit 2 of flags marks address-book contacts, and the bIncludeFriendsSelf filters test
 * that bit.
 */
package com.pelverel.nvideo.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.kit.ChineseSpelling;
import com.pelverel.nvideo.kit.FileManager;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.ToolKit;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p> Description: 联系人列表 </p>
 */
@SuppressLint("DefaultLocale")
public final class TableRelativeBook {
    /**
     * Tag used for every Log.d call in this class.
     */
    private static final String TAG = "TableRelativeBook";

    /**
     * Also passed to DBHelper.tableDataChanged after each write so that listeners on this table
     * are notified.
     */
    public static final String TABLE_NAME = "TableRelativeBook";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RELATIVE_ID = "relative_id";
    public static final String COLUMN_RELATIVE_NAME = "relative_name";
    public static final String COLUMN_RELATIVE_QID = "relative_qid";
    public static final String COLUMN_RELATIVE_TYPE = "relative_type";
    public static final String COLUMN_FIRST_LETTER = "first_letter";
    public static final String COLUMN_INITIALS = "initials";
    public static final String COLUMN_LETTERS = "letters";
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_RELATIONSHIP_NAME = "relationship_name";
    public static final String COLUMN_REMARK_NAME = "remark_name";
    public static final String COLUMN_AVATAR = "avatar";
    public static final String COLUMN_AVATAR_PATH = "avatar_path";
    public static final String COLUMN_AVATAR_MODIFIED_TIME = "avatar_modified_time";
    public static final String COLUMN_RINGTONE = "ringtone";
    public static final String COLUMN_RINGTONE_PATH = "ringtone_path";
    public static final String COLUMN_RINGTONE_MODIFIED_TIME = "ringtone_modified_time";
    public static final String COMMON_SERVICE_FLAG = "common_service_flag";

    /**
     * Holds the UTF-16 code of the first letter and is the first sort key of every list query. For
     * example "A" is stored as 65, '*' is remapped to 33, the 0x80 group gets 34, and "#" is 35,
     * so those three groups sort before A to Z.
     */
    public static final String COLUMN_ORDER_CHAR = "order_char";

    public static final String COLUMN_SERVICE_ID = "service_id";

    /**
     * Returns the table name followed by the parenthesised column list, without the CREATE TABLE
     * words. relative_qid is NOT NULL UNIQUE, so inserting a duplicate or missing qid fails.
     * relative_id is UNIQUE but may be NULL on many rows.
     */
    static String getTableString() {
        StringBuilder sb = new StringBuilder();

        // Column order here only affects the schema. Queries pass null projections or name their
        // columns, so a new column can be appended before the closing ")" without touching them.
        sb.append(TABLE_NAME + " (")
                .append(COLUMN_ID + " Integer " + "PRIMARY KEY autoincrement NOT NULL, ")
                .append(COLUMN_RELATIVE_ID + " Integer " + "     UNIQUE, ")
                .append(COLUMN_RELATIVE_NAME + " Varchar(255), ")
                .append(COLUMN_RELATIVE_QID + " Varchar(255) " + "NOT NULL UNIQUE, ")
                .append(COLUMN_RELATIVE_TYPE + " Integer DEFAULT 0, ")
                .append(COLUMN_ORDER_CHAR + " INTEGER, ") // order_char
                .append(COLUMN_FIRST_LETTER + " Varchar(10), ")
                .append(COLUMN_INITIALS + " Varchar(10), ")
                .append(COLUMN_LETTERS + " Varchar(255), ")
                .append(COLUMN_FLAGS + " Integer DEFAULT 0, ")
                .append(COLUMN_RELATIONSHIP_NAME + " Varchar(255), ")
                .append(COLUMN_REMARK_NAME + " Varchar(255), ")
                .append(COLUMN_AVATAR + " BLOB, ")
                .append(COLUMN_AVATAR_PATH + " Varchar(255), ")
                .append(COLUMN_AVATAR_MODIFIED_TIME + " Long(11) DEFAULT 0, ")
                .append(COLUMN_RINGTONE + " BLOB, ")
                .append(COLUMN_RINGTONE_PATH + " Varchar(255), ")
                .append(COLUMN_RINGTONE_MODIFIED_TIME + " Long(11) DEFAULT 0, ")
                .append(COMMON_SERVICE_FLAG + " Integer DEFAULT 0 ,")
                .append(COLUMN_SERVICE_ID + " Long(11) DEFAULT 0 )");

        return sb.toString();
    }

    /**
     * 获取联系人列表所有首字母  包含通讯录联系人
     */
    public static Cursor getRelativesFirstLetter() {
        // Passes true, so rows with flags bit 2 are included.
        return getRelativesFirstLetter(true);
    }

    /**
     * 获取联系人列表所有首字母
     *
     * @param bIncludeFriendsSelf 是否包含通讯录联系人 (flags 2)
     */
    public static Cursor getRelativesFirstLetter(boolean bIncludeFriendsSelf) {
        // GROUP BY first_letter returns one row per distinct letter. Those rows are sorted by
        // order_char, which lets an index bar list '*' first, then the 0x80 group, then "#", then
        // A to Z. "flags & 2 <> 2" is evaluated as (flags & 2) <> 2, so flags 3 or 34 is excluded
        // and flags 32 is kept.
        return DBHelper.getDBRead().query(
                TABLE_NAME,
                new String[]{COLUMN_ORDER_CHAR, COLUMN_FIRST_LETTER},
                bIncludeFriendsSelf ? null : COLUMN_FLAGS + " & 2 <> 2",
                null,
                COLUMN_FIRST_LETTER,
                null,
                COLUMN_ORDER_CHAR);
    }

    /**
     * 联系人列表根据首字母查询联系人
     * 包含通讯录联系人
     *
     * @param firstLetter
     */
    public static Cursor getRelativeQidByFirstLetter(String firstLetter) {
        return getRelativeQidByFirstLetter(firstLetter, true);
    }

    /**
     * 联系人列表根据首字母查询联系人
     *
     * @param firstLetter
     * @param bIncludeFriendsSelf 是否包含通讯录联系人 (flags 2)
     */
    public static Cursor getRelativeQidByFirstLetter(String firstLetter, boolean bIncludeFriendsSelf) {
        // Returns only the qid column for an exact, parameter-bound match on first_letter. The
        // bit-2 test is appended with AND only when address-book rows must be left out.
        return DBHelper.getDBRead().query(
                TABLE_NAME,
                new String[]{COLUMN_RELATIVE_QID},
                new StringBuilder()
                        .append("(")
                        .append(COLUMN_FIRST_LETTER).append(" = ? ")
                        .append(")")
                        .append(bIncludeFriendsSelf ? "" : (" AND (" + COLUMN_FLAGS + " & 2 <> 2)"))
                        .toString(),
                new String[]{firstLetter},
                null, null, null);
    }

    /**
     * 获取联系人列表所有好友 包含群组
     * 包含通讯录联系人
     */
    public static Cursor getRelatives() {
        // Passes true, so address-book rows are included.
        return getRelatives(true);
    }

    /**
     * 获取联系人列表所有好友 包含群组
     *
     * @param bIncludeFriendsSelf 是否包含通讯录联系人 (flags 2)
     */
    public static Cursor getRelatives(boolean bIncludeFriendsSelf) {
        // Rows whose first_letter or letters is NULL are left out. That includes rows added by
        // addContactBook, which never set those columns, so they stay hidden until an update fills
        // the columns in.
        return DBHelper.getDBRead().query(
                TABLE_NAME,
                null,
                new StringBuilder()
                        .append(COLUMN_FIRST_LETTER).append(" NOT NULL ")
                        .append(" AND ").append(COLUMN_LETTERS).append(" NOT NULL ")
                        .append(bIncludeFriendsSelf ? "" : (" AND " + COLUMN_FLAGS + " & 2 <> 2"))
                        .toString(),
                null,
                null,
                null,
                COLUMN_ORDER_CHAR + ", " + COLUMN_LETTERS);
    }

    /**
     * 获取 nvideo 好友 列表
     * <p/>
     * 排除通讯录联系人、公共服务、群组
     */
    public static Cursor getRelativesOfNVideo() {
        // NOT IN (2,32,8) compares the whole flags value, not its bits. A row with flags exactly
        // 2, 32 or 8 is dropped, while flags 3 or 34 is still returned.
        return DBHelper.getDBRead().query(
                TABLE_NAME,
                null,
                new StringBuilder()
                        .append(COLUMN_FIRST_LETTER).append(" NOT NULL ")
                        .append(" AND ").append(COLUMN_LETTERS).append(" NOT NULL")
                        // 通讯录联系人(2)、公共服务(32)、群组(8)
                        .append(" AND ").append(COLUMN_FLAGS).append(" NOT IN (2,32,8)")
                        .toString(),
                null,
                null,
                null,
                COLUMN_ORDER_CHAR + ", " + COLUMN_LETTERS);
    }


    /**
     * 获取联系人好友 列表
     * <p/>
     * 排除公共服务、群组
     */
    public static Cursor getRelativesOfContacts() {
        // Same query as getRelativesOfNVideo, except that flags 2 is kept.
        return DBHelper.getDBRead().query(
                TABLE_NAME,
                null,
                new StringBuilder()
                        .append(COLUMN_FIRST_LETTER).append(" NOT NULL ")
                        .append(" AND ").append(COLUMN_LETTERS).append(" NOT NULL")
                        // 公共服务(32)、群组(8)
                        .append(" AND ").append(COLUMN_FLAGS).append(" NOT IN (32,8)")
                        .toString(),
                null,
                null,
                null,
                COLUMN_ORDER_CHAR + ", " + COLUMN_LETTERS);
    }

    /**
     * 获取 联系人好友 列表  不包含 群组 公共服务
     * @param constraint 过滤条件
     */
    public static Cursor getRelativesOfContacts(String constraint){
        Cursor cursor;
        // A null or empty constraint falls back to the unfiltered list.
        if (constraint != null && !"".equals(constraint)) {
            // The text is uppercased and given a trailing '%'. Name and qid then get a leading '%'
            // as well and match anywhere, while initials and letters must start with the text. For
            // example "li" becomes "%LI%" for name and qid and "LI%" for initials and letters.
            constraint = constraint.toUpperCase() + '%';
            cursor = DBHelper.getDBRead().query(
                    TABLE_NAME,
                    null,
                    new StringBuilder()
                            .append("(")
                            .append(COLUMN_RELATIVE_NAME).append(" like ? ")
                            .append(" OR ")
                            .append(COLUMN_RELATIVE_QID).append(" like ? ")
                            .append(" OR ")
                            .append(COLUMN_INITIALS).append(" like ? ")
                            .append(" OR ")
                            .append(COLUMN_LETTERS).append(" like ? ")
                            .append(")")
                            .append(" AND ").append(COLUMN_FIRST_LETTER).append(" NOT NULL ")
                            .append(" AND ").append(COLUMN_LETTERS).append(" NOT NULL")
                            // 公共服务(32)、群组(8)
                            .append(" AND ").append(COLUMN_FLAGS).append(" NOT IN (32,8)")
                            .toString(),
                    new String[]{
                            '%' + constraint,
                            '%' + constraint,
                            constraint,
                            constraint
                    },
                    null,
                    null,
                    COLUMN_ORDER_CHAR + ", " + COLUMN_LETTERS);
        } else {
            // Same rows and order as the filtered branch, but with no LIKE clause.
            cursor = getRelativesOfContacts();
        }
        return cursor;
    }

    /**
     * 联系人列表根据 完整姓名/QID、姓名首字母查询联系人
     * (支持 中文和英文查询)
     * 包含通讯录联系人
     * 查询条件 见参数
     */
    public static Cursor getRelativesForFilter(String relative_name) {
        // Passes true, so address-book rows are included.
        return getRelativesForFilter(relative_name, true);
    }

    /**
     * 联系人列表根据 完整姓名/QID、姓名首字母查询联系人
     * (支持 中文和英文查询)
     *
     * @param bIncludeFriendsSelf 是否包含通讯录联系人 (flags 2)
     * @param relative_name       查询条件 见参数
     */
    public static Cursor getRelativesForFilter(String relative_name, boolean bIncludeFriendsSelf) {
        Cursor cursor;

        // Null or empty input returns getRelatives with the same bIncludeFriendsSelf value.
        if (relative_name != null && !"".equals(relative_name)) {
            relative_name = relative_name.toUpperCase() + '%';
            // Uses the same four-pattern match as getRelativesOfContacts(String). Here qid is
            // added as a third sort key, so rows with equal order_char and letters come back in a
            // stable order, and the final null means no row limit.
            cursor = DBHelper.getDBRead().query(
                    TABLE_NAME,
                    null,
                    new StringBuilder()
                            .append("(")
                            .append(COLUMN_RELATIVE_NAME).append(" like ? ")
                            .append(" OR ")
                            .append(COLUMN_RELATIVE_QID).append(" like ? ")
                            .append(" OR ")
                            .append(COLUMN_INITIALS).append(" like ? ")
                            .append(" OR ")
                            .append(COLUMN_LETTERS).append(" like ? ")
                            .append(")")
                            .append(" AND ").append(COLUMN_FIRST_LETTER).append(" NOT NULL ")
                            .append(" AND ").append(COLUMN_LETTERS).append(" NOT NULL ")
                            .append(bIncludeFriendsSelf ? "" : (" AND " + COLUMN_FLAGS + " & 2 <> 2"))
                            .toString(),
                    new String[]{
                            '%' + relative_name,
                            '%' + relative_name,
                            relative_name,
                            relative_name
                    },
                    null,
                    null,
                    COLUMN_ORDER_CHAR + ", " + COLUMN_LETTERS
                            + ", " + COLUMN_RELATIVE_QID,
                    null);
        } else {
            cursor = getRelatives(bIncludeFriendsSelf);
        }

        return cursor;
    }

    /**
     * 根据联系人hashmap 构建contentValues对象
     *
     * @param friend
     * @return
     */
    private static ContentValues createRelativeContentValues(HashMap<String, Object> friend) {

        // Copies known keys from the map into column values. Most keys are put only when present,
        // but relative_name is always put, so a map with neither relative_name nor
        // relative_nickname writes NULL into that column on insert or update.
        ContentValues contentValues = new ContentValues();

        // Uses the literal key "relative_id". The cast needs an Integer value, so any other type
        // throws ClassCastException.
        Object relative_id = friend.get("relative_id");
        if (relative_id != null) {
            contentValues.put(COLUMN_RELATIVE_ID, (Integer) relative_id);
        }

        // The server sync sends the name as relative_nickname, which is used only when
        // relative_name is absent.
        Object object = friend.get(COLUMN_RELATIVE_NAME);
        if (object == null)
            object = friend.get("relative_nickname"); // 同步联系人列表
        contentValues.put(COLUMN_RELATIVE_NAME, (String) object);

        // 姓氏首字母
        object = friend.get(COLUMN_FIRST_LETTER);
        if (object != null) {
            String letter = (String) object;
            // Takes the UTF-16 code of the first character. For example "B" gives 66 and a Chinese
            // character gives its large code point. An empty string throws
            // StringIndexOutOfBoundsException.
            int order = letter.charAt(0);// 字符串转换为ASCII
            // 将 * 号排在最前
            if (42 == order) {
                order = 33;
            }
            contentValues.put(COLUMN_ORDER_CHAR, order);
            // Whenever first_letter is present, flags must also be present, because unboxing a
            // missing value throws NullPointerException. With bit 0x80 set, for example flags
            // 0x82, order_char becomes 34 and first_letter becomes the localized
            // "relative_intimacy" string, so those rows form one group right after '*'.
            int flag = (Integer) friend.get(COLUMN_FLAGS);
            if (0x80 != (flag & 0x80)) {
                contentValues.put(COLUMN_FIRST_LETTER, letter);
            } else {
                // Overwrites the order value put above and is stored as the integer 34.
                contentValues.put(COLUMN_ORDER_CHAR, (byte) 34);
                contentValues.put(COLUMN_FIRST_LETTER,
                        NVideoApp.getContext().getResources()
                                .getString(ResourceManager.getString("relative_intimacy")));
            }
        }

        // letters is the full spelling used as the second sort key and as a LIKE target.
        object = friend.get(COLUMN_LETTERS);
        if (object != null) {
            contentValues.put(COLUMN_LETTERS, (String) object);
        }

        object = friend.get(COLUMN_FLAGS);
        if (object != null) {
            contentValues.put(COLUMN_FLAGS, (Integer) object);
        }

        object = friend.get(COLUMN_INITIALS);
        if (object != null) {
            contentValues.put(COLUMN_INITIALS, (String) object);
        }

        object = friend.get(COLUMN_RELATIVE_TYPE);
        if (object != null) {
            contentValues.put(COLUMN_RELATIVE_TYPE, (Integer) object);
        }

        object = friend.get(COLUMN_RELATIVE_QID);
        if (object != null) {
            contentValues.put(COLUMN_RELATIVE_QID, (String) object);
        }

        object = friend.get(COLUMN_RELATIONSHIP_NAME);
        if (object != null) {
            contentValues.put(COLUMN_RELATIONSHIP_NAME, (String) object);
        }

        // The map key differs from the column name, and the value must be a Long.
        object = friend.get("avatar_last_modified_time");
        if (object != null) {
            contentValues.put(COLUMN_AVATAR_MODIFIED_TIME, (Long) object);
        }
        return contentValues;
    }

    /**
     * 增加 联系人
     *
     * @param friend
     */
    public static void addRelative(HashMap<String, Object> friend) {
        // Notifies listeners once the single insert has been attempted, even if it failed.
        addRelativeAction(friend);
        DBHelper.getInstance().tableDataChanged(TABLE_NAME);
    }

    /**
     * 增加一个联系人
     *
     * @param friend
     */
    private static void addRelativeAction(HashMap<String, Object> friend) {
        // 构建contentValues对象
        ContentValues contentValues = null;
        try {
            // ClassCastException or NullPointerException from building the values is caught here
            // and printed, so a bad map is skipped without an error reaching the caller.
            contentValues = createRelativeContentValues(friend);
            // insert returns -1 on a constraint failure, such as a duplicate qid, instead of
            // throwing, so that row is skipped as well.
            DBHelper.getDBWrite().insert(TABLE_NAME, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>通讯录联系人列表同步</p>
     * 从联系人读取 [通讯录好友列表]
     */
    public static void addContactBook(HashMap<String, String> result) {
        // Null or empty input does nothing, not even a notification.
        if (result != null && result.size() != 0) {
            Log.d(TAG, "addContactBook() " + result.size());
            SQLiteDatabase db = DBHelper.getDBWrite();
            db.beginTransaction();
            Log.d(TAG, "addContactBook() beginTransaction");
            Map.Entry<String, String> entry;
            Iterator<Map.Entry<String, String>> iterator = result.entrySet().iterator();
            // One map is reused for all entries. It is cleared and reset to flags 2 after each
            // insert, so a name or qid from one entry cannot leak into the next.
            HashMap<String, Object> friend = new HashMap<String, Object>();
            // 添加类型标识 (通讯录联系人)
            friend.put(COLUMN_FLAGS, 2);
            String qid;
            // 循环 添加数据
            // 以已有的联系人列表为准，去掉重复
            HashMap<String, String> ref = loadToHashMap(null);
            try {
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    // The address-book key is converted with getPhoneNumber(..., 2) before both
                    // the duplicate check and the insert, so stored and new values are compared in
                    // the same form.
                    qid = ToolKit.getPhoneNumber(entry.getKey(), 2);
                    if (ref.containsKey(qid)) {
                        continue;
                    }
                    friend.put(COLUMN_RELATIVE_QID, qid);
                    friend.put(COLUMN_RELATIVE_NAME, entry.getValue());
                    addRelativeAction(friend);
                    friend.clear();
                    friend.put(COLUMN_FLAGS, 2);
                }
            } catch (Exception e) {
            }
            // Reached even after an exception inside the loop ended it early, so rows inserted up
            // to that point are still committed.
            db.setTransactionSuccessful();
            Log.d(TAG, "addContactBook() endTransaction");
            db.endTransaction();
            DBHelper.getInstance().tableDataChanged(TABLE_NAME);
        }
    }

    /**
     * 从服务器 同步联系人列表
     *
     * @param result
     */
    public static void updateRelativeBook(List<HashMap<String, Object>> result,
                                          HashMap<String, String> mRelativeBookHashMap /*更新联系人数据 hashmap*/) {

        // mRelativeBookHashMap is the caller's qid-to-name map. It is read and changed here to
        // track which qids the table holds.
        if (result == null || result.size() == 0)
            return;

        Log.d(TAG, "updateRelativeBook() count=" + result.size());
        // Inserts and updates run in one transaction, with a single notification after commit.
        SQLiteDatabase db = DBHelper.getDBWrite();
        db.beginTransaction();
        Log.d(TAG, "updateRelativeBook() beginTransaction");

        //将改变的好友更新到数据库
        HashMap<String, Object> newFriend;
        String hashKey;
        for (int i = 0; i < result.size(); i++) {
            newFriend = result.get(i);
            hashKey = (String) newFriend.get(COLUMN_RELATIVE_QID);
            Object change_type = newFriend.get("change_type");
            // A missing change_type is treated as 1, meaning add or update.
            int iChangeType = change_type == null ? 1 : (Integer) change_type;
            switch (iChangeType) {
                case 2: // 好友被删除
                    // Only removes the qid from the caller's map. No table row is deleted in this
                    // branch.
                    mRelativeBookHashMap.remove(hashKey);
                    break;
                case 3: // 重新添加
                case 1:
                    // Change types 3 and 1 both land here. A qid that is absent from the map, or
                    // mapped to null, is inserted; any other qid is updated by qid.
                    String remarkName = mRelativeBookHashMap.get(hashKey);
                    if (remarkName == null) {
                        addRelativeAction(newFriend);
                        // Records the new qid with its nickname, so a later entry for the same qid
                        // in this batch takes the update path.
                        mRelativeBookHashMap.put(hashKey, (String) newFriend.get("relative_nickname"));
                    } else {
                        // 已经存在则更新好友信息
                        modifyRelativeAction(newFriend);
                    }
                    break;
            }
        }
        db.setTransactionSuccessful();
        Log.d(TAG, "updateRelativeBook() endTransaction");
        db.endTransaction();
        DBHelper.getInstance().tableDataChanged(TABLE_NAME);
    }

    /**
     * 更新通讯录好友列表
     */
    public static void updateContactBook(List<HashMap<String, Object>> result,
                                         HashMap<String, String> hashMap, /*通讯录数据 hashmap*/
                                         HashMap<String, String> mRelativeBookHashMap /*更新联系人数据 hashmap*/) {
        // hashMap maps normalized phone numbers to address-book names. mRelativeBookHashMap is the
        // caller's qid-to-name map and is updated as rows are added.
        if (result == null || result.size() == 0)
            return;
        Log.d(TAG, "updateContactBook() count=" + result.size());
        SQLiteDatabase db = DBHelper.getDBWrite();
        db.beginTransaction();
        Log.d(TAG, "updateContactBook() beginTransaction");
        HashMap<String, Object> newFriend;
        String hashKey;
        for (int i = 0; i < result.size(); i++) {
            newFriend = result.get(i);
            // Each entry must carry a qid, because it is compared with equals below.
            hashKey = (String) newFriend.get(COLUMN_RELATIVE_QID);
            // 已在联系人列表中，或是NVideo登录账号
            if (mRelativeBookHashMap.get(hashKey) != null ||
                    hashKey.equals(AppRunningInfo.ACCOUNT_RELATIVE_QID))
            {

                continue;
            }

            // flags must be present. With the CONTACT flag set, the existing row for the qid is
            // updated; otherwise a new row is built and inserted.
            int flag = (Integer) newFriend.get(COLUMN_FLAGS);
            if (RelativeInfo.hasFlag(ContactFlags.CONTACT, flag)) {
                modifyRelativeAction(newFriend);
            } else {
                // The qid is normalized with mode 2, and that form is the key for both the
                // deletion and the name lookup below.
                String qid = ToolKit.getPhoneNumber(hashKey, 2);
                if (ToolKit.isPhoneRelative(hashKey)) {
                    //如果通讯录中有同号码的联系人，将此联系人删除
                    deleteRelative(qid);
                }
                // 获取联系人备注名称
                String remarkName = hashMap.get(qid);
                // 根据QID和备注名称生成联系人名称
                remarkName = ToolKit
                        .createRelativeNameFromQid(hashKey,
                                remarkName,
                                2);
                // The generated name goes under relative_nickname. createRelativeContentValues
                // uses it only when the map has no relative_name.
                newFriend.put("relative_nickname", remarkName);
                addRelativeAction(newFriend);
                // Records the qid so that a repeat of it later in this batch is skipped by the
                // check above.
                mRelativeBookHashMap.put(hashKey, remarkName);
            }
        }
        // The Log call follows endTransaction here, unlike the other batch methods, which only
        // affects log order.
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d(TAG, "updateContactBook() endTransaction");
        DBHelper.getInstance().tableDataChanged(TABLE_NAME);
    }

    /**
     * Returns the stored qids as keys of a map whose values are all "", and callers only use
     * containsKey. A null or empty array loads every row.
     */
    private static HashMap<String, String> loadToHashMap(String[] qids) {
        SQLiteDatabase db = DBHelper.getDBRead();
        boolean bFilter = (qids != null && qids.length > 0);
        StringBuffer stringBuffer = null;
        if (bFilter) {
            stringBuffer = new StringBuffer();
            for (int i = 0; i < qids.length; i++) {
                // Builds one "?" per qid. For example three qids give "?,?,?" after the trailing
                // comma is removed below.
                stringBuffer.append('?').append(',');
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        Cursor cursor = db.query(
                TABLE_NAME, null,
                bFilter ? (COLUMN_RELATIVE_QID + " IN ( " + stringBuffer
                        + " ) ") : null,
                bFilter ? qids : null, null, null, null);
        HashMap<String, String> ref = new HashMap<String, String>();
        String QID;
        // Reads only the qid column, although every column is fetched.
        while (cursor.moveToNext()) {
            QID = cursor.getString(cursor
                    .getColumnIndex(TableRelativeBook.COLUMN_RELATIVE_QID));
            ref.put(QID, "");
        }
        cursor.close();
        return ref;
    }

    /**
     * 创建 联系人列表
     */
    public static void addRelatives(List<HashMap<String, Object>> relatives) {
        // Null or empty input does nothing, not even a notification.
        if (relatives != null && relatives.size() != 0) {
            Log.d(TAG, "addRelatives() " + relatives.size() + ", "
                    + relatives.get(0).getClass());
            int size = relatives.size();
            HashMap<String, Object> friend;
            String qid;
            // The first half holds the raw qids and the second half the phone form of each, e.g.
            // size 2 gives [q0, q1, p0, p1]. All stored qids are loaded, so either form is found.
            String[] qids = new String[size * 2];
            for (int i = 0; i < size; i++) {
                friend = relatives.get(i);
                qid = (String) friend.get(COLUMN_RELATIVE_QID);
                qids[i] = qid;
                qids[i + size] = ToolKit.getPhoneNumber(qid,
                        (Integer) friend.get(COLUMN_FLAGS));
            }
            // Loaded once, before the transaction and the loop. Two entries with the same qid in
            // the input both pass the check below, and the UNIQUE constraint then drops the second
            // insert.
            HashMap<String, String> ref = loadToHashMap(null);
            SQLiteDatabase db = DBHelper.getDBWrite();
            db.beginTransaction();
            Log.d(TAG, "addRelatives() beginTransaction");
            String phone;
            for (int i = 0; i < relatives.size(); i++) { // 通过QID来区分
                friend = relatives.get(i);
                qid = (String) friend.get(TableRelativeBook.COLUMN_RELATIVE_QID);
                // A qid already in the table is skipped and is not updated.
                if (ref.containsKey(qid)) {
                    continue;
                }
                // Computes the phone form using this entry's own flags. If a row exists under that
                // form, such as an address-book entry for the same number, it is deleted first so
                // the new entry replaces it.
                phone = ToolKit.getPhoneNumber(qid,
                        (Integer) friend.get(TableRelativeBook.COLUMN_FLAGS));
                if (ref.containsKey(phone)) {
                    // 先删掉通讯录好友
                    deleteRelative(phone);
                }
                addRelativeAction(friend);
            }
            Log.d(TAG, "addRelatives() endTransaction");
            db.setTransactionSuccessful();
            db.endTransaction();
            DBHelper.getInstance().tableDataChanged(TABLE_NAME);
        }
    }

    /**
     * 不创建 联系人列表
     * 清空联系人列表中的公共服务列表
     */
    public static void addRelativeBookOfCommunityService(List<HashMap<String, Object>> relatives) {

        // Deletes only rows whose flags value is exactly 32, so a row with flags 34 stays.
        // Listeners are notified after the commit.
        SQLiteDatabase db = DBHelper.getDBWrite();
        db.beginTransaction();
        Log.d(TAG, "addRelativeBookOfCommunityService() beginTransaction");
        db.delete(TABLE_NAME, COLUMN_FLAGS + " = ? ",
                new String[]{
                        "32"
                });
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d(TAG, "addRelativeBookOfCommunityService() endTransaction");
        DBHelper.getInstance().tableDataChanged(TABLE_NAME);
    }


    /**
     * 修改联系人
     *
     * @param relatives
     */
    public static void modifyRelatives(List<HashMap<String, Object>> relatives) {
        // Null or empty input does nothing. Otherwise every map is applied as an update by qid in
        // one transaction.
        if (relatives != null && relatives.size() != 0) {
            SQLiteDatabase db = DBHelper.getDBWrite();
            db.beginTransaction();
            Log.d(TAG, "modifyRelatives() beginTransaction");
            for (int i = 0; i < relatives.size(); i++) {
                HashMap<String, Object> friend = relatives.get(i);
                modifyRelativeAction(friend);
            }
            DBHelper.getDBWrite().setTransactionSuccessful();
            Log.d(TAG, "modifyRelatives() endTransaction");
            DBHelper.getDBWrite().endTransaction();
            DBHelper.getInstance().tableDataChanged(TABLE_NAME);
        }
    }

    //联系人改名
    public static void modifyRelativeName(String qid, String name) {
        // Recomputes the sort fields from the new name. For example a spelling of "ZHANG" gives
        // first_letter "Z", order_char 90 and letters "ZHANG", while a spelling that starts with a
        // digit gives "#" and 35. Unlike createRelativeContentValues, this neither maps '*' to 33
        // nor applies the 0x80 group, and initials is left unchanged.
        ContentValues contentValues = new ContentValues();

        String letter = ChineseSpelling.getInstance().getSpelling(name).toUpperCase();
        String fletter = "#";
        if (letter != null && letter.length() > 0 && !ToolKit.isStartWithNum(letter)) {
            fletter = letter.substring(0, 1);
        }
        contentValues.put(TableRelativeBook.COLUMN_ORDER_CHAR, Integer.valueOf(fletter.charAt(0)));
        contentValues.put(TableRelativeBook.COLUMN_RELATIVE_NAME, name);
        contentValues.put(TableRelativeBook.COLUMN_FIRST_LETTER, fletter);
        contentValues.put(TableRelativeBook.COLUMN_LETTERS, letter);
        // 更新
        DBHelper.getDBWrite().update(TABLE_NAME, contentValues, COLUMN_RELATIVE_QID + " = ? ",
                new String[]{qid});
        DBHelper.getInstance().tableDataChanged(TABLE_NAME);
    }

    /**
     * Updates the row matching the map's qid with whatever values the map holds, and relative_name
     * is always among them. If no row matches, nothing changes. A null or empty map is ignored.
     */
    private static void modifyRelativeAction(HashMap<String, Object> friend) {
        if (friend != null && friend.size() != 0) {
            String relative_qid = (String) friend
                    .get(TableRelativeBook.COLUMN_RELATIVE_QID);
            ContentValues contentValues = createRelativeContentValues(friend);
            // 更新
            DBHelper.getDBWrite().update(TABLE_NAME, contentValues,
                    TableRelativeBook.COLUMN_RELATIVE_QID + " = ? ",
                    new String[]{relative_qid});
        }

    }

    /**
     * Deletes only the qid of the first element. An empty list throws IndexOutOfBoundsException,
     * and a missing qid becomes the string "null".
     */
    public static void deleteRelative(List<HashMap<String, Object>> relatives) {
        if (relatives != null && relatives.get(0) != null) {
            HashMap<String, Object> friend = relatives.get(0);
            String relative_qid = String.valueOf(friend
                    .get(TableRelativeBook.COLUMN_RELATIVE_QID));
            deleteRelative(relative_qid);
        }

    }

    /**
     * A null qid does nothing. Otherwise the row is deleted and listeners are notified right away,
     * even when this is called inside a batch transaction.
     */
    public static void deleteRelative(String relative_qid /*QID*/) {
        if (relative_qid != null) {
            deleteRelativeAction(relative_qid);
            DBHelper.getInstance().tableDataChanged(TABLE_NAME);
        }
    }

    /**
     * Deletes the row first. The local avatar file and every ringtone file whose name starts with
     * the qid's ringtone prefix are removed only when TableCallRecord has no call record for this
     * qid, so files stay while call history refers to them.
     */
    private static void deleteRelativeAction(String relative_qid) {
        if (relative_qid != null) {
            DBHelper.getDBWrite().delete(TABLE_NAME,
                    TableRelativeBook.COLUMN_RELATIVE_QID + " = ? ",
                    new String[]{relative_qid});
            boolean isExistingCallRecord = !TableCallRecord.listCallRecord(
                    relative_qid, false).isEmpty();
            if (!isExistingCallRecord) {
                // 删除 头像本地文件
                File file = FileManager.getFileOfImage(FileManager
                        .getAvatar(relative_qid));
                if (file.exists()) {
                    file.delete();
                }
                // 删除 铃声文件
                File[] files = FileManager.getPathOfMusic().listFiles(new FileManager.PrefixFileFilter(
                        FileManager.getRingtone(relative_qid, "")));
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Returns true when at least one row has this exact qid. Because qid is UNIQUE, the count is 0
     * or 1.
     */
    public static boolean hasRelative(String qid) {
        SQLiteDatabase db = DBHelper.getDBRead();
        Cursor cursor = db.query(TABLE_NAME, null,
                TableRelativeBook.COLUMN_RELATIVE_QID + " = ? ",
                new String[]{qid}, null, null, null);
        boolean bExist = cursor.getCount() > 0;
        cursor.close();
        return bExist;
    }

    /**
     * Returns a map holding only the qid and the name. When no row matches, the map is empty
     * rather than null.
     */
    public static HashMap<String, Object> getRelativeByQid(String qid) {
        SQLiteDatabase db = DBHelper.getDBRead();
        Cursor cursor = db.query(TABLE_NAME, null,
                TableRelativeBook.COLUMN_RELATIVE_QID + " = ? ",
                new String[]{qid}, null, null, null);
        HashMap<String, Object> friend = new HashMap<String, Object>();
        while (cursor.moveToNext()) {
            friend.put(
                    COLUMN_RELATIVE_QID,
                    cursor.getString(cursor
                            .getColumnIndex(COLUMN_RELATIVE_QID)));
            friend.put(COLUMN_RELATIVE_NAME, cursor.getString(cursor
                    .getColumnIndex(COLUMN_RELATIVE_NAME)));
        }
        cursor.close();
        return friend;
    }

    /**
     * 清空好友列表
     */
    public static void clearRelatives() {

        // Deletes every row in one transaction, then releases RelativeBookManager and notifies
        // listeners. Finally it saves relativeBookVersion as 0 in ConfigOfRunning.
        SQLiteDatabase db = DBHelper.getDBWrite();
        db.beginTransaction();
        db.delete(TABLE_NAME, null, null);
        db.setTransactionSuccessful();
        db.endTransaction();

        RelativeBookManager.getInstance().release();

        DBHelper.getInstance().tableDataChanged(TABLE_NAME);

        ConfigOfRunning config = ConfigOfRunning.load();
        config.relativeBookVersion = 0;
        ConfigOfRunning.save(config);
    }
}
