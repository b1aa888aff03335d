/*
 * Stores and reads master key index records in the mkey table through KeyDbHelper. Each method
 * opens its own database from the helper and closes it before returning. saveKey first looks the
 * record up with findKey to choose between update and insert. Lookups return null on
 * SQLiteException, and deleteAll also empties the wkey table.
 */
package com.dorvovan.oaf.apiv3.device.keydb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;

import java.util.ArrayList;
import java.util.List;

public class MasterKeyDao {
    private KeyDbHelper helper;

    public MasterKeyDao() {
        helper = new KeyDbHelper();
    }

    /**
     * 关闭数据库helper
     */
    public void clearKeys() {
        helper.close();
    }

    /**
     * 按mkeyIndex保存主密钥，同索引已存在则更新
     */
    public void saveKey(KeyBean record) {
        boolean isUpdate = false;
        // findKey opens and closes its own database, so this check finishes before the writable
        // handle is taken.
        if (findKey(record.getmKeyIndex()) != null) isUpdate = true;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mkeyIndex", record.getmKeyIndex());
        values.put("mkeyRealIndex", record.getmKeyRealIndex());
        values.put("takRealIndex", record.getTakRealIndex());
        values.put("tpkRealIndex", record.getTpkRealIndex());
        values.put("tdkRealIndex", record.getTdkRealIndex());
        values.put("tekRealIndex", record.getTekRealIndex());
        values.put("isTmsKey", record.getIsTmsKey());
        if (isUpdate) {
            // Updates every row that has the same mkeyIndex; a record that is new is inserted
            // instead.
            db.update("mkey", values, "mkeyIndex=?", new String[]{record.getmKeyIndex() + ""});
        } else {
            db.insert("mkey", null, values);
        }
        db.close();
    }

    /**
     * 根据mkeyIndex查找mkey
     */
    public KeyBean findKey(int mkeyIndex) {
        KeyBean mkey = null;
        SQLiteDatabase db = helper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM mkey WHERE mkeyIndex=?", new String[]{mkeyIndex + ""});
            // Only the first matching row is read. The index comes from the argument, not from the
            // column.
            if (cursor.moveToFirst()) {
                mkey = new KeyBean();
                mkey.setmKeyIndex(mkeyIndex);
                mkey.setmKeyRealIndex(cursor.getInt(cursor.getColumnIndex("mkeyRealIndex")));
                mkey.setTakRealIndex(cursor.getInt(cursor.getColumnIndex("takRealIndex")));
                mkey.setTpkRealIndex(cursor.getInt(cursor.getColumnIndex("tpkRealIndex")));
                mkey.setTdkRealIndex(cursor.getInt(cursor.getColumnIndex("tdkRealIndex")));
                mkey.setTekRealIndex(cursor.getInt(cursor.getColumnIndex("tekRealIndex")));
                mkey.setIsTmsKey(cursor.getInt(cursor.getColumnIndex("isTmsKey")));
            }

            cursor.close();
            db.close();
            return mkey;

        } catch (SQLiteException e) {
            // Returns null here as it does when no row matches, so callers cannot tell an error
            // from a missing key.
            LogUtils.error("SQLiteException");
            db.close();

            return null;
        }
    }

    public List<KeyBean> listKeys() {
        List<KeyBean> mkeyList = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM mkey", null);
            // Returns an empty list when the table has no rows, but null on SQLiteException.
            while (cursor.moveToNext()) {
                KeyBean record = new KeyBean();
                record.setmKeyIndex(cursor.getInt(cursor.getColumnIndex("mkeyIndex")));
                record.setmKeyRealIndex(cursor.getInt(cursor.getColumnIndex("mkeyRealIndex")));
                record.setTakRealIndex(cursor.getInt(cursor.getColumnIndex("takRealIndex")));
                record.setTpkRealIndex(cursor.getInt(cursor.getColumnIndex("tpkRealIndex")));
                record.setTdkRealIndex(cursor.getInt(cursor.getColumnIndex("tdkRealIndex")));
                record.setTekRealIndex(cursor.getInt(cursor.getColumnIndex("tekRealIndex")));
                record.setIsTmsKey(cursor.getInt(cursor.getColumnIndex("isTmsKey")));
                mkeyList.add(record);
            }
            cursor.close();
            db.close();
            return mkeyList;

        } catch (SQLiteException e) {
            LogUtils.error("SQLiteException");
            db.close();

            return null;
        }

    }

    /**
     * 按key index删除密钥
     */
    public int deleteKey(int keyIndex) {
        int res = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        // Returns the number of rows removed, which is 0 when the index is absent.
        res = db.delete("mkey", "mkeyIndex=?", new String[]{keyIndex + ""});
        db.close();

        return res;
    }

    public void deleteAll(){
        SQLiteDatabase db = helper.getWritableDatabase();
        // Clears both the mkey and wkey tables with no condition.
        db.execSQL("DELETE FROM " + "mkey");
        db.execSQL("DELETE FROM " + "wkey");
        db.close();
    }
}
