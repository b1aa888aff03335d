package com.dorvovan.oaf.smartpos.apiv3.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvovan.oaf.apiv3.device.keydb.KeyDbHelper;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.smartpos.apiv3.db.bean.MasterKeyBean;
import com.dorvovan.oaf.smartpos.apiv3.db.bean.WorkKeyBean;

/**
 * The PIN pad's key records: master keys in table mkey (through MasterKeyDao), plain work keys in
 * table wkey.
 */
public class KeyDao extends MasterKeyDao {

    public void saveMasterKey(MasterKeyBean bean) {
        saveKey(bean);
    }

    /** The record of master key index, or null when none is stored. */
    public MasterKeyBean getMasterKey(int index) {
        KeyBean key = findKey(index);
        if (key == null) {
            return null;
        }
        MasterKeyBean bean = new MasterKeyBean(key.getmKeyIndex(), key.getmKeyRealIndex(), key.getIsTmsKey());
        bean.setTakRealIndex(key.getTakRealIndex());
        bean.setTpkRealIndex(key.getTpkRealIndex());
        bean.setTdkRealIndex(key.getTdkRealIndex());
        bean.setTekRealIndex(key.getTekRealIndex());
        return bean;
    }

    /** The number of records deleted. */
    public int deleteMasterKey(int index) {
        return deleteKey(index);
    }

    public void clearAll() {
        deleteAll();
    }

    public void close() {
        clearKeys();
    }

    public void saveWorkKey(WorkKeyBean bean) {
        KeyDbHelper helper = new KeyDbHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("wkeyIndex", bean.getIndex());
        values.put("wkeyRealIndex", bean.getRealIndex());
        db.insertWithOnConflict("wkey", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        helper.close();
    }

    /** The record of plain work key index, or null when none is stored. */
    public WorkKeyBean getWorkKey(int index) {
        KeyDbHelper helper = new KeyDbHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        WorkKeyBean bean = null;
        Cursor cursor = db.rawQuery("SELECT wkeyRealIndex FROM wkey WHERE wkeyIndex=?", new String[]{index + ""});
        if (cursor.moveToFirst()) {
            bean = new WorkKeyBean(index, cursor.getInt(0));
        }
        cursor.close();
        helper.close();
        return bean;
    }
}
