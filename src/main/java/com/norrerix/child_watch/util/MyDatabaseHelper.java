/*
 * Stores a watch's voice messages, alarm messages and text-message records in a local SQLite
 * database, with rows tied to a wristbandId. onCreate builds the final schema directly, while
 * onUpgrade steps older databases forward. Both paths must end with the same columns in the same
 * order, because the inserts pass positional values. Readers fetch the newest rows in descending
 * id order and walk the cursor backwards to return them oldest first. Voice readers also weave
 * rows with a negative voiceId, which the code calls send failures, in among the positive ones.
 */
package com.norrerix.child_watch.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norrerix.child_watch.bean.AlarmMessage;
import com.norrerix.child_watch.bean.PhoneChargeMessage;
import com.norrerix.child_watch.bean.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    public static final int DB_VERSION = 7;
    public static final String DB_NAME = "tbit_watch_voice.db3";
    private static final String DB_ALARM = "tbit_alarm";
    private static final String DB_VOICE = "tbit_voice";
    private static final String DB_PHONECHARGE = "tbit_phonecharge";
    /**
     * Voice rows are keyed by the voiceId the caller supplies rather than by an autoincrement id.
     * Inserting a voiceId that already exists therefore fails on the primary key.
     */
    final String CREATE_TABLE_VOICE = "create table " + DB_VOICE + "(voiceId integer primary key , guarId integer, " +
            "wristbandId integer, time, length integer)";
    /**
     * isonline defaults to 0, so alarm rows written without that value read back as offline.
     */
    final String CREATE_TABLE_ALARM = "create table " + DB_ALARM + "(id integer primary key autoincrement, wristbandId integer, " +
            "time, content, isonline integer DEFAULT 0)";
    /**
     * issend is stored inverted: 0 means sent (see insertPhoneChargeData). The default of 1
     * therefore reads back as not sent.
     */
    final String CREATE_TABLE_PHONECHARGE = "create table " + DB_PHONECHARGE + "(id integer primary key autoincrement, wristbandId integer, " +
            "time, content, issend integer DEFAULT 1)";
    final String VOICE_ADD_COLUMNS_ISREAD = "ALTER TABLE " + DB_VOICE + " ADD isRead INT default 1";
    final String VOICE_ADD_COLUMNS_STATUS = "ALTER TABLE " + DB_VOICE + " ADD status INT default 1";
    final String VOICE_ADD_COLUMNS_TYPE = "ALTER TABLE " + DB_VOICE + " ADD type INT default 1";
    final String VOICE_DROP_VOICEID_PRIMARYKEY = "ALTER TABLE " + DB_VOICE + " DROP PRIMARY KEY";
    final String VOICE_ADD_COLUMNS_ID = "ALTER TABLE " + DB_VOICE + " ADD id INT PRIMARY KEY autoincrement";

    public MyDatabaseHelper(Context context, String name, int version) {//创建MyDatabaseHelper对象
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {//创建数据库调用的方法
        System.out.println("sqlite create");
        db.execSQL(CREATE_TABLE_VOICE);
        db.execSQL(CREATE_TABLE_ALARM);
        db.execSQL(CREATE_TABLE_PHONECHARGE);
        // On a fresh install the three voice columns are added by ALTER in the same order the
        // upgrade steps add them (isRead, status, type). This gives new and upgraded databases the
        // column order that insertVoiceData's eight positional values expect.
        db.execSQL(VOICE_ADD_COLUMNS_ISREAD);
        db.execSQL(VOICE_ADD_COLUMNS_STATUS);
        db.execSQL(VOICE_ADD_COLUMNS_TYPE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {//升级数据库
        // 各版本依次向下执行,不加break
        switch (oldVersion) {
            case 1:
                db.execSQL(CREATE_TABLE_ALARM);
            case 2:
                db.execSQL(VOICE_ADD_COLUMNS_ISREAD);
            case 3:
                db.execSQL(VOICE_ADD_COLUMNS_STATUS);
            case 4:
                // The alarm table is rebuilt rather than altered so that existing databases get
                // the isonline column with its default. The copied rows take that default of 0.
                upgradeTables_v5(db, DB_ALARM, "id,wristbandId,time,content");
            case 5:
                upgradeTables_v6(db);
            case 6:
                db.execSQL(VOICE_ADD_COLUMNS_TYPE);
        }
    }

    /**
     * 升级数据库表
     */
    protected void upgradeTables_v5(SQLiteDatabase db, String tableName, String columns) {
        try {
            Log.d("asd", "upgradeTables _v4");
            // All four steps share one transaction. Any exception is only printed, and
            // endTransaction without setTransactionSuccessful rolls everything back, leaving the
            // old table under its original name. Nothing is rethrown, so onUpgrade goes on to the
            // next case.
            db.beginTransaction();
            String sql = "";
            // 更改表名
            String temp = tableName + "_temp";
            sql = "ALTER TABLE " + tableName + " RENAME TO " + temp;
            db.execSQL(sql);

            // 创建新表
            sql = CREATE_TABLE_ALARM;
            db.execSQL(sql);

            // 将temp临时表中的数据导入新表中
            sql = "INSERT INTO " + tableName + " (" + columns + ")  SELECT " + columns + " FROM " + temp;
            db.execSQL(sql);

            // 删除临时temp表
            sql = "DROP TABLE IF EXISTS " + temp;
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    //添加短信表
    protected void upgradeTables_v6(SQLiteDatabase db) {
        try {
            Log.d("asd", "upgradeTables _v5");

            // A SQLException here, for example when the table already exists, is printed and
            // otherwise ignored.
            db.execSQL(CREATE_TABLE_PHONECHARGE);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * Ordering by id desc with limit "0,sum" picks the newest sum rows, and reading them from the
     * last row backwards returns them oldest first. Example: ids 1 to 30 with sum 5 gives a cursor
     * of 30, 29, 28, 27, 26 and a returned list of 26 to 30.
     */
    public List<AlarmMessage> getAlarmMessage(int id, int sum) {//取出最新sum条数据
        Cursor cursor = getReadableDatabase().query(
                DB_ALARM, //表
                new String[]{"id", "wristbandId", " time", "content", "isonline"},//需要查询的值
                "wristbandId=?",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "id desc",
                "0," + sum);
        List<AlarmMessage> temp = new ArrayList<AlarmMessage>();
        // moveToLast reads the final row, then moveToPrevious walks back until it passes the first
        // row. An empty cursor yields an empty list.
        if (cursor.moveToLast()) {
            AlarmMessage alarmMessage = new AlarmMessage();
            alarmMessage.setWristbandId(cursor.getInt(1));
            alarmMessage.setTime(cursor.getString(2));
            alarmMessage.setContent(cursor.getString(3));
            alarmMessage.setDbId(cursor.getInt(0));
            alarmMessage.setOnline(cursor.getInt(4) == 1);
            temp.add(alarmMessage);
        }
        while (cursor.moveToPrevious()) {
            AlarmMessage alarmMessage = new AlarmMessage();
            alarmMessage.setWristbandId(cursor.getInt(1));
            alarmMessage.setTime(cursor.getString(2));
            alarmMessage.setContent(cursor.getString(3));
            alarmMessage.setDbId(cursor.getInt(0));
            alarmMessage.setOnline(cursor.getInt(4) == 1);
            temp.add(alarmMessage);
        }
        return temp;
    }

    public List<PhoneChargeMessage> getPhoneChargeMessage(int id, int sum) {//取出最新sum条数据
        Cursor cursor = getReadableDatabase().query(
                DB_PHONECHARGE, //表
                new String[]{"id", "wristbandId", " time", "content", "issend"},//需要查询的值
                "wristbandId=?",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "id desc",
                "0," + sum);
        List<PhoneChargeMessage> temp = new ArrayList<>();
        if (cursor.moveToLast()) {
            PhoneChargeMessage message = new PhoneChargeMessage();
            message.setWristbandId(cursor.getInt(1));
            message.setSmsDt(cursor.getString(2));
            message.setMsg(cursor.getString(3));
            // A stored 0 means sent, the reverse of insertPhoneChargeData's mapping. Unlike the
            // alarm reader, no database id is copied into the message.
            message.setSend(cursor.getInt(4) == 0);
            temp.add(message);
        }
        while (cursor.moveToPrevious()) {
            PhoneChargeMessage message = new PhoneChargeMessage();
            message.setWristbandId(cursor.getInt(1));
            message.setSmsDt(cursor.getString(2));
            message.setMsg(cursor.getString(3));
            message.setSend(cursor.getInt(4) == 0);
            temp.add(message);
        }
        return temp;
    }

    public void insertAlarmData(Integer wristbandId, String time, String content, boolean isOnline) {
        try {
            // Trimming runs before the insert. A wristband that already has 20 rows loses one and
            // gains one, staying at 20.
            autoDeleteAlarmMessage(wristbandId);
            int i = isOnline ? 1 : 0;
            // The leading null lets the autoincrement key assign id. The remaining values follow
            // column order: wristbandId, time, content, isonline.
            getReadableDatabase().execSQL("insert into " + DB_ALARM + " values(null,? , ? , ? ,?)", new Object[]{wristbandId, time, content, i});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void insertPhoneChargeData(Integer wristbandId, String time, String content, boolean isSend) {
        try {
            autoDeletePhoneChargeMessage(wristbandId);
            // Stored inverted: a sent message is written as 0 and an unsent one as 1.
            int i = isSend ? 0 : 1;
            getReadableDatabase().execSQL("insert into " + DB_PHONECHARGE + " values(null,? , ? , ? ,?)", new Object[]{wristbandId, time, content, i});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only if the existence check finds no row and the insert runs without throwing.
     * Any exception is caught and leaves the result false.
     */
    public boolean insertAlarmData(Integer wristbandId, String time, String content, int msg_id) {
        boolean isInsert = false;
        try {
            if (!isIdExist(msg_id)) {
                autoDeleteAlarmMessage(wristbandId);
                getReadableDatabase().execSQL("insert into " + DB_ALARM + " values(null,? , ? , ? )", new Object[]{wristbandId, time, content});
                isInsert = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInsert;
    }

    public void deleteAlarmMessage(int id) {
        try {
            getReadableDatabase().execSQL("DELETE FROM " + DB_ALARM + " WHERE id = ?", new Object[]{id});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * count(*) always yields exactly one row, so the loop reads a single value. The method returns
     * 0 if no row comes back.
     */
    private int getCount(int wristbandId, String tableName) {
        Cursor cursor = getReadableDatabase().rawQuery("select count(*) from " + tableName + " where wristbandId = " + wristbandId, null);
        int count = 0;
        while (cursor.moveToNext()) {
            Log.d("asd", "count:" + cursor.getInt(0));
            count = cursor.getInt(0);
        }
        return count;
    }

    /**
     * Clears alarm rows for every wristband, not just one.
     */
    public void deleteAlarmMessage() {

        try {
            getReadableDatabase().execSQL("DELETE FROM " + DB_ALARM);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void autoDeleteAlarmMessage(int wristbandId) {
        int count = getCount(wristbandId, DB_ALARM);
        // The check fires at 20 or more rows and deletes exactly one row of that wristband, chosen
        // by a subquery with limit 1 and no ORDER BY. Because it runs before each insert, a
        // wristband's count stays near 20. If the count is already above 20, each call still
        // removes only one row.
        if (count > 19) {
            getReadableDatabase().execSQL("delete from " + DB_ALARM + " where id in (select id from " + DB_ALARM + " where wristbandid = "
                    + wristbandId + " limit 1)");
        }
    }

    public void autoDeletePhoneChargeMessage(int wristbandId) {
        int count = getCount(wristbandId, DB_PHONECHARGE);
        if (count > 19) {
            getReadableDatabase().execSQL("delete from " + DB_PHONECHARGE + " where id in (select id from " + DB_PHONECHARGE + " where wristbandid = "
                    + wristbandId + " limit 1)");
        }
    }


    /**
     * newCount is the total wanted. Every negative-id row is fetched without a limit, and the
     * positive query is capped at the remainder. Example: newCount 20 with 3 failures fetches 17
     * positive rows. If failures outnumber newCount the limit turns negative, which SQLite treats
     * as no limit.
     */
    public List<VoiceMessage> getVoiceMessage(int id, int newCount) {
        Cursor cursor_fail = getReadableDatabase().query(
                DB_VOICE, //表
                new String[]{"voiceId", "guarId", "wristbandId", " time", "length", "isRead", "status", "type"},//需要查询的值
                "wristbandId=? and voiceId <0 ",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "voiceId desc",
                null);
        System.out.println("send fail size : " + cursor_fail.getCount());
        List<VoiceMessage> sendFail = new ArrayList<VoiceMessage>();
        while (cursor_fail.moveToNext()) {
            // Passing null as the failure list makes each failure row a plain append.
            addVoiceToList(cursor_fail, sendFail, null);
        }

        Cursor cursor_query = getReadableDatabase().query(
                DB_VOICE, //表
                new String[]{"voiceId", "guarId", "wristbandId", " time", "length", "isRead", "status", "type"},//需要查询的值
                "wristbandId=? and voiceId > 0",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "voiceId desc",
                "0," + (newCount - cursor_fail.getCount()));
        List<VoiceMessage> temp = new ArrayList<VoiceMessage>();
        if (cursor_query.moveToLast()) {//游标移动到最后一条数据,再倒序读取
            // sendFail is passed in so that failure rows are woven between the positive rows.
            // Entries used there are removed from sendFail.
            addVoiceToList(cursor_query, temp, sendFail);
        }
        while (cursor_query.moveToPrevious()) {
            addVoiceToList(cursor_query, temp, sendFail);
        }
        // Whatever failures remain have magnitudes above every positive id read, so they go at the
        // end.
        if (sendFail != null && sendFail.size() > 0) {
            temp.addAll(sendFail);
        }

        return temp;
    }

    /**
     * Works like getVoiceMessage, but both queries skip types 5 and 105. getChildVoiceMessage
     * keeps only those two types, so the two methods split the same rows between them.
     */
    public List<VoiceMessage> getGroupVoiceMessage(int id, int newCount) {
        Cursor cursor_fail = getReadableDatabase().query(
                DB_VOICE, //表
                new String[]{"voiceId", "guarId", "wristbandId", " time", "length", "isRead", "status", "type"},//需要查询的值
                "wristbandId=? and voiceId <0 and type<>5 and type<>105",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "voiceId desc",
                null);
        System.out.println("send fail size : " + cursor_fail.getCount());
        List<VoiceMessage> sendFail = new ArrayList<VoiceMessage>();
        while (cursor_fail.moveToNext()) {
            addVoiceToList(cursor_fail, sendFail, null);
        }

        Cursor cursor_query = getReadableDatabase().query(
                DB_VOICE, //表
                new String[]{"voiceId", "guarId", "wristbandId", " time", "length", "isRead", "status", "type"},//需要查询的值
                "wristbandId=? and voiceId > 0 and type<>5 and type<>105",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "voiceId desc",
                "0," + (newCount - cursor_fail.getCount()));
        List<VoiceMessage> temp = new ArrayList<VoiceMessage>();
        if (cursor_query.moveToLast()) {//游标移动到最后一条数据,再倒序读取
            addVoiceToList(cursor_query, temp, sendFail);
        }
        while (cursor_query.moveToPrevious()) {
            addVoiceToList(cursor_query, temp, sendFail);
        }
        if (sendFail != null && sendFail.size() > 0) {
            temp.addAll(sendFail);
        }

        return temp;
    }

    public List<VoiceMessage> getChildVoiceMessage(int id, int newCount) {
        Cursor cursor_fail = getReadableDatabase().query(
                DB_VOICE, //表
                new String[]{"voiceId", "guarId", "wristbandId", " time", "length", "isRead", "status", "type"},//需要查询的值
                "wristbandId=? and voiceId <0 and (type=5 or type=105)",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "voiceId desc",
                null);
        System.out.println("send fail size : " + cursor_fail.getCount());
        List<VoiceMessage> sendFail = new ArrayList<VoiceMessage>();
        while (cursor_fail.moveToNext()) {
            addVoiceToList(cursor_fail, sendFail, null);
        }

        // The limit subtracts only the failures of these types, so the total again aims at
        // newCount.
        Cursor cursor_query = getReadableDatabase().query(
                DB_VOICE, //表
                new String[]{"voiceId", "guarId", "wristbandId", " time", "length", "isRead", "status", "type"},//需要查询的值
                "wristbandId=? and voiceId > 0 and (type=5 or type=105)",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "voiceId desc",
                "0," + (newCount - cursor_fail.getCount()));
        List<VoiceMessage> temp = new ArrayList<VoiceMessage>();
        if (cursor_query.moveToLast()) {//游标移动到最后一条数据,再倒序读取
            addVoiceToList(cursor_query, temp, sendFail);
        }
        while (cursor_query.moveToPrevious()) {
            addVoiceToList(cursor_query, temp, sendFail);
        }
        if (sendFail != null && sendFail.size() > 0) {
            temp.addAll(sendFail);
        }

        return temp;
    }


    /**
     * Returns true when at least one row matches msg_id. Limit "0,10" caps how many rows the query
     * returns.
     */
    private boolean isIdExist(int msg_id) {
        Cursor cursor = getReadableDatabase().query(
                DB_ALARM, //表
                new String[]{"id", "wristbandId", " time", "content", "msg_id"},//需要查询的值
                "msg_id=?",//条件
                new String[]{msg_id + ""},//条件的值
                null,
                null,
                "id desc",
                "0,10");
        return cursor.moveToNext();
    }

    /**
     * Column indexes follow the queries' column order: voiceId 0, guarId 1, wristbandId 2, time 3,
     * length 4, isRead 5, status 6, type 7.
     */
    private void addVoiceToList(Cursor cursor, List<VoiceMessage> toAdd, List<VoiceMessage> fail) {
        VoiceMessage voiceMessage = new VoiceMessage();
        voiceMessage.setGuardId(cursor.getInt(1));
        voiceMessage.setLength(cursor.getInt(4));
        voiceMessage.setRead(StringUtils.parseBoolean(cursor.getInt(5)));
        voiceMessage.setStatus(cursor.getInt(6));
        voiceMessage.setTime(cursor.getString(3));
        voiceMessage.setVoiceId(cursor.getInt(0));
        voiceMessage.setWristbandId(cursor.getInt(2));
        voiceMessage.setType(cursor.getInt(7));
        // A failure with id -k sorts as if its id were k and is placed just before the positive
        // voice it reaches. Example: failures [-4, -7] and positives 3, 5, 9 give [3, -4, 5, -7,
        // 9].
        if (fail != null && fail.size() > 0) {
            boolean isAdd = false;
            for (int i = 0; i < fail.size(); ++i) {
                // On an equal magnitude the failure goes directly before its positive counterpart.
                // The loop breaks there, so at most one such match is made per voice.
                if (-fail.get(i).getVoiceId() == voiceMessage.getVoiceId()) {
                    toAdd.add(fail.get(i));
                    toAdd.add(voiceMessage);
                    fail.remove(i);
                    isAdd = true;
                    break;
                } else if (-fail.get(i).getVoiceId() < voiceMessage.getVoiceId()) {
                    toAdd.add(fail.get(i));
                    fail.remove(i);
                    // Decrementing i offsets the removal, which shifts the next failure down into
                    // index i.
                    --i;
                }
            }
            if (!isAdd) {
                toAdd.add(voiceMessage);
            }

        } else {
            toAdd.add(voiceMessage);
            System.out.println("voice id :" + voiceMessage.getVoiceId());
        }

    }

    /**
     * Returns up to 20 voiceIds for the wristband, highest first. Negative ids sort after all
     * positive ones, so they only appear when fewer than 20 positive rows exist.
     */
    public List<Integer> getSurplusVoiceId(int id) {
        List<Integer> idSet = new ArrayList<Integer>();
        Cursor cursor = getReadableDatabase().query(
                DB_VOICE, //表
                new String[]{"voiceId", "guarId", "wristbandId", " time", "length", "isRead", "type"},//需要查询的值
                "wristbandId=?",//条件
                new String[]{id + ""},//条件的值
                null,
                null,
                "voiceId desc",
                "0,20");
        System.out.println("cursor size : " + cursor.getCount());
        while (cursor.moveToNext()) {
            idSet.add(cursor.getInt(0));
        }
        return idSet;
    }

    /**
     * Values are positional and must match the table's column order. A duplicate voiceId throws,
     * the exception is printed, and no row is added.
     */
    public void insertVoiceData(Integer voiceId, Integer guarId, Integer wristbandId, String time, Integer length, int isRead, int status, int type) {
        try {
            Log.d("asd", "insertVoiceData: " + type);
            getReadableDatabase().execSQL("insert into " + DB_VOICE + " values(? , ? , ?, ?, ?, ?, ?, ?)",
                    new Object[]{voiceId, guarId, wristbandId, time, length, isRead, status, type});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVoiceIsread(int voiceId) {
        try {
            getReadableDatabase().execSQL("UPDATE " + DB_VOICE + " SET isRead = 1 WHERE voiceId = ?", new Object[]{voiceId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVoiceStatus(int voiceId, int status) {
        try {
            getReadableDatabase().execSQL("UPDATE " + DB_VOICE + " SET status = ? WHERE voiceId = ?", new Object[]{status, voiceId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a voice to a new voiceId by deleting the old row and inserting a fresh one. The new
     * row is always stored with isRead 1 and status 1, whatever the old values were.
     */
    public void replaceVoice(int oldId, int newId, int guardianId, int wristbandId, String time, int length, int type) {
        deleteVoice(oldId);
        insertVoiceData(newId, guardianId, wristbandId, time, length, 1, 1, type);
    }

    public void deleteVoice(int voiceId) {
        try {
            getReadableDatabase().execSQL("DELETE FROM " + DB_VOICE + " WHERE voiceId = ?", new Object[]{voiceId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes rows with status 0 or 2 for every wristband. Rows with status 1 stay.
     */
    public void deleteNotSuc() {
        try {
            getReadableDatabase().execSQL("DELETE FROM " + DB_VOICE + " WHERE status = 0 or status = 2", new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
