/*
 * Exercises the database access classes on the test app's database: call records and their
 * details, country codes, system messages, cached images and a register table in an older layout.
 * Each test writes rows through one DAO call and reads them back through others, asserting on
 * counts, order and field values. The asserts assume the tables start empty, so setUp clears call
 * records and the other tests clear their own tables first.
 */
package com.pelverel.nvideo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.pelverel.nvideo.TestApp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() {
        TestApp.start();
        // Without this, records left by earlier tests would break the single-result counts
        // asserted below.
        CallRecordDao.clearAll();
    }

    /**
     * Builds a record for one peer with fixed flags, type and country code "86", which is why
     * every lookup in these tests passes "86".
     */
    private static CallRecordData call(String qid, String name) {
        CallRecordData data = new CallRecordData();
        data.setQid(qid);
        data.setName(name);
        data.setFlags(0);
        data.setType(1);
        data.setCountryCode("86");
        return data;
    }

    /**
     * Stores one detail linked to recordId and returns the new row's id, which deleteDetailById
     * needs later.
     */
    private static long detail(long recordId, int direction, long time) {
        CallStats stats = new CallStats();
        stats.setRecordId(recordId);
        stats.setDirection(direction);
        stats.setCallStartTime(time);
        return CallRecordDetailDao.insertDetail(stats);
    }

    /** One record for each peer; its calls are the details; the last detail takes the record. */
    @Test
    public void callRecordsAndTheirDetails() {
        long id = CallRecordDao.getOrCreateId(call("138000000001", "Anna"));
        // Saving the same qid again returns the first id and replaces the name, so a peer keeps
        // one record however often it is saved.
        assertEquals(id, CallRecordDao.save(call("138000000001", "Anna B")));
        long first = detail(id, 1, 1000);
        long second = detail(id, 0, 2000);
        assertEquals("Anna B", CallRecordDao.getById(id).getName());
        assertTrue(CallRecordDao.exists("138000000001", "86"));
        // The number one digit shorter than the qid matches the record only when the flag is true;
        // with false the same string finds nothing.
        assertEquals(1, CallRecordDao.queryRecords("13800000000", true, "86").size());
        assertTrue(CallRecordDao.queryRecords("13800000000", false, "86").isEmpty());

        List<CallStats> details = CallRecordDetailDao.listDetailsByNumber("138000000001", "86");
        assertEquals(2, details.size());
        // Details come newest first: start time 2000 is listed before 1000.
        assertEquals(2000, details.get(0).getCallStartTime());
        // Only one of the two details counts as unread.
        assertEquals(1, CallRecordDetailDao.countUnread());

        CallRecordDao.updateName("138000000001", "Anne", "86");
        assertEquals("Anne", CallRecordDao.queryAll().get(0).getName());

        // The ids are cast because deleteDetailById takes ints; removing one of two details keeps
        // the record.
        CallRecordDetailDao.deleteDetailById((int) id, (int) second, "138000000001", "86");
        assertTrue(CallRecordDao.exists("138000000001", "86"));
        CallRecordDetailDao.deleteDetailById((int) id, (int) first, "138000000001", "86");
        // Removing the last detail removes the record too.
        assertFalse(CallRecordDao.exists("138000000001", "86"));
        assertNull(CallRecordDao.getById(id));
    }

    @Test
    public void countryCodesAndSystemMessages() {
        CountryCodeDao.clearCountryCodes();
        Map<String, Object> china = new HashMap<String, Object>();
        china.put("country_code", 86);
        china.put("country_name", "China");
        china.put("short_country_name", "CN");
        CountryCodeDao.insertCountryCodes(Arrays.asList(china));
        // The code was stored from an Integer but is looked up by the string "86".
        assertEquals("China", CountryCodeDao.getCountryName("86"));
        assertEquals("CN", CountryCodeDao.listCountryCodes().get(0).get("short_country_name"));

        SystemMessageTable.clearMessages();
        // One hour ahead, so message 42 is still valid while 43, whose invalid date is 1, is not.
        long future = System.currentTimeMillis() + 3600000L;
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("system_message_id", 42);
        message.put("system_message_title", "Maintenance");
        message.put("system_message_publish_date", 1L);
        message.put("system_message_invalid_date", future);
        Map<String, Object> expired = new HashMap<String, Object>(message);
        expired.put("system_message_id", 43);
        expired.put("system_message_invalid_date", 1L);
        // Inserting 42 twice plus an expired message leaves one unread message: the duplicate adds
        // nothing and the expired one is not counted.
        SystemMessageTable.insertSystemMessages(Arrays.asList(message, message, expired));
        assertEquals(1, SystemMessageTable.countUnreadMessages());
        SystemMessageTable.markMessagesRead(SystemMessageTable.queryUndeletedMessages());
        assertEquals(0, SystemMessageTable.countUnreadMessages());
        SystemMessageTable.deleteMessages(Arrays.asList(42L));
        // Deleting 42 empties the list, so the expired message 43 is not returned there either.
        assertTrue(SystemMessageTable.queryUndeletedMessages().isEmpty());
    }

    @Test
    public void imagesAreKeptByQid() {
        ImageDao.clearImages();
        // ContactEntry fields carry the image data here: name holds the qid, phone the remote URL
        // and email the local path.
        ContactEntry avatar = new ContactEntry();
        avatar.setName("138000000001");
        avatar.setPhone("https://127.0.0.1:8443/a.jpg");
        avatar.setEmail("/data/a.jpg");
        avatar.setUpdatedAt(5L);
        ImageDao.saveImage(avatar);
        avatar.setUpdatedAt(6L);
        // A second save for the same qid replaces the first, so the lookup returns updatedAt 6.
        ImageDao.saveImage(avatar);
        assertEquals(Long.valueOf(6L), ImageDao.findByRelativeQid("138000000001").getUpdatedAt());
        assertEquals("/data/a.jpg",
                ImageDao.findByUrlAndQid("https://127.0.0.1:8443/a.jpg", "138000000001").getEmail());
    }

    /** The register info an older version left in the database is read once and dropped. */
    @Test
    public void registerInfoOfAnOlderVersion() {
        assertFalse(RegisterInfoDao.hasTable2());
        // Creates the old table directly on the shared helper's database; closeDatabase pairs with
        // this openDatabase.
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        db.execSQL("create table RegisterInfo (phone_number Varchar(32), sim_sn Varchar(64),"
                + " imsi Varchar(64), last_activited_time Varchar(32))");
        db.execSQL("insert into RegisterInfo values (?, ?, ?, ?)",
                new Object[] {"13800000000", "sn1", "imsi1", "0"});
        DBHelper.getInstance().closeDatabase();
        assertTrue(RegisterInfoDao.hasTable2());
        // The columns come back in table order, so the phone number is element 0 and the imsi
        // element 2.
        String[] info = RegisterInfoDao.getRegisterInfo2();
        assertEquals("13800000000", info[0]);
        assertEquals("imsi1", info[2]);
        RegisterInfoDao.dropTable();
        assertFalse(RegisterInfoDao.hasTable2());
    }
}
