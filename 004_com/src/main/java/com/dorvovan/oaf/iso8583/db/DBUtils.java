/*
 * Stores and reads the terminal's transaction records in a local SQLite database through one
 * shared static helper, which a constructor or dbUtilsInit must set before any data method runs.
 * Six tables are handled: publicTable, loginTable, tradeTable, reversalTable, tcTable and
 * mainTagTable. Each gets an insert, a delete by key, several reads and an update by key, mapping
 * between rows and the matching bean. The channel, voucher, batch, merchant, terminal and operator
 * fields travel in a nested DBBean. Each data method gets its own database handle from the helper,
 * runs its statement or query, copies rows into new beans and closes the handle before returning,
 * except getPublicDataByChannelNo, which also increments the stored voucher number through
 * updatePublicData.
 */
package com.dorvovan.oaf.iso8583.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvovan.oaf.iso8583.db.bean.DBBean;
import com.dorvovan.oaf.iso8583.db.bean.LoginBean;
import com.dorvovan.oaf.iso8583.db.bean.MainTagBean;
import com.dorvovan.oaf.iso8583.db.bean.PublicBean;
import com.dorvovan.oaf.iso8583.db.bean.ReversalBean;
import com.dorvovan.oaf.iso8583.db.bean.TcBean;
import com.dorvovan.oaf.iso8583.db.bean.TradeBean;

import java.util.ArrayList;

/**
 * Mixes static and instance methods, but both kinds go through the same static helper, so only one
 * helper is active at a time for the whole class.
 */
public class DBUtils {
    /**
     * Shared by every instance and every static method. Each constructor and dbUtilsInit replaces
     * it, so the most recent call decides which helper all later reads and writes use. While it is
     * still null, any data method throws a NullPointerException at its first getReadableDatabase
     * or getWritableDatabase call.
     */
    private static TradeDbHelper helper;

    /**
     * Leaves the shared helper untouched, so objects built this way only work after another
     * constructor or dbUtilsInit has already set it.
     */
    public DBUtils() {
    }

    /**
     * Assigns the static helper rather than an instance field, so creating a DBUtils this way also
     * redirects all static methods to the new helper. What the helper does with the PublicBean is
     * decided inside TradeDbHelper.
     */
    public DBUtils(Context context, PublicBean bean) {
        helper = new TradeDbHelper(context, bean);
    }

    /**
     * Same as the two-argument form but builds the helper without a PublicBean; the static helper
     * is still overwritten for every caller.
     */
    public DBUtils(Context context) {
        helper = new TradeDbHelper(context);
    }

    /**
     * Sets up the shared helper without creating a DBUtils object. Call it before any static
     * method here, since none of them checks for a missing helper.
     */
    public static void dbUtilsInit(Context context, PublicBean bean) {
        helper = new TradeDbHelper(context, bean);
    }

    /**
     * 新增公共表
     */
    public static void addPublicData(PublicBean bean) {
        // Inserts one publicTable row from the bean's nested DBBean plus its mkIndex, pkIndex and
        // keyType. pid is not in the column list, so its value comes from the table definition and
        // is not written back into the bean.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "INSERT INTO publicTable(channelNo,voucherNo,batchNo,merchantNo,terminalNo,operatorNo,mkIndex,pkIndex,keyType)values(?,?,?,?,?,?,?,?,?)";
        // The values must stay in the same order as the column list above. Numeric fields become
        // text through + "", so channel 3 and voucher 41 are bound as "3" and "41", and the column
        // types declared for the table decide how SQLite stores them. getDbBean() must return a
        // bean here, or building this array throws before anything is written.
        Object object[] = {bean.getDbBean().getChannelNo() + "", bean.getDbBean().getVoucherNo() + "", bean.getDbBean().getBatchNo() + "", bean.getDbBean().getMerchantNo(), bean.getDbBean().getTerminalNo(), bean.getDbBean().getOperatorNo(), bean.getMkIndex() + "", bean.getPkIndex() + "", bean.getKeyType() + ""};
        // execSQL binds the array to the ? placeholders, so strings containing quotes need no
        // escaping.
        db.execSQL(sql, object);
        // Every data method closes its handle before returning, so each call reopens the database
        // through the helper.
        db.close();
    }

    /**
     * 查询所有的公共表数据
     */
    public static ArrayList<PublicBean> getPublicDataAll() {
        // Returns a new list with one PublicBean per row, in whatever order SQLite yields them,
        // since there is no ORDER BY. An empty table gives an empty list, not null.
        ArrayList<PublicBean> publicData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM publicTable";
        // The statement has no placeholders, so an empty argument array is passed.
        Cursor cursor = db.rawQuery(sql, new String[]{});
        // Checking getCount() > 0 skips the loop for an empty result, so moveToFirst runs only
        // when at least one row exists.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PublicBean publicDataBean = new PublicBean();
                DBBean publicTableDataBean = new DBBean();
                // Each column is looked up by name on every row. An unknown name gives index -1,
                // and reading index -1 throws, so these strings must match the table's column
                // names exactly.
                publicDataBean.setPid(cursor.getInt(cursor.getColumnIndex("pid")));
                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                // A fresh DBBean is built for each row, so beans in the returned list never share
                // nested fields.
                publicDataBean.setDbBean(publicTableDataBean);
                publicDataBean.setMkIndex(cursor.getInt(cursor.getColumnIndex("mkIndex")));
                publicDataBean.setPkIndex(cursor.getInt(cursor.getColumnIndex("pkIndex")));
                publicDataBean.setKeyType(cursor.getInt(cursor.getColumnIndex("keyType")));
                publicData.add(publicDataBean);
                // Moving past the last row makes isAfterLast true, which ends the loop.
                cursor.moveToNext();
            }
        }
        // The cursor is closed before the database handle that produced it.
        if (cursor != null) cursor.close();
        db.close();
        return publicData;
    }

    /**
     * 根据通道号查询公共表
     */
    public static PublicBean getPublicDataByChannelNo(int channelNo) {
        // Finds the publicTable row for a channel, increments its voucher number, saves the change
        // and returns the bean carrying the new value. Each call therefore hands out the next
        // voucher number for that channel.
        PublicBean publicDataBean = new PublicBean();
        DBBean tableData = new DBBean();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM publicTable WHERE channelNo=?";
        String object[] = {channelNo + ""};
        Cursor cursor = db.rawQuery(sql, object);
        // If several rows share the channel number, each pass overwrites the same bean and the
        // last row read wins; that row's pid is the one updatePublicData later matches. If no row
        // matches, the loop never runs and setDbBean is never called, so the write-back below
        // depends on what a new PublicBean's getDbBean() returns.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                publicDataBean.setPid(cursor.getInt(cursor.getColumnIndex("pid")));
                tableData.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                tableData.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                tableData.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                tableData.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                tableData.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                tableData.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));
                publicDataBean.setDbBean(tableData);
                publicDataBean.setMkIndex(cursor.getInt(cursor.getColumnIndex("mkIndex")));
                publicDataBean.setPkIndex(cursor.getInt(cursor.getColumnIndex("pkIndex")));
                publicDataBean.setKeyType(cursor.getInt(cursor.getColumnIndex("keyType")));
                cursor.moveToNext();
            }
        }
        // The cursor is closed before the write-back, so the query is finished when
        // updatePublicData opens its writable handle.
        if (cursor != null) cursor.close();
        // 凭证号自增后写回公共表
        if (publicDataBean.getDbBean() != null) {
            // Example: a stored voucherNo of 41 becomes 42, which is saved and also returned. The
            // caller receives the value now in the table, not the one that was read.
            int voucherNo = publicDataBean.getDbBean().getVoucherNo();
            // Java int arithmetic wraps, so a stored 2147483647 would become -2147483648 here.
            int vor = ++voucherNo;
            publicDataBean.getDbBean().setVoucherNo(vor);
            // updatePublicData matches on pid and rewrites every column of the row just read, not
            // only voucherNo, using the values this method copied from that same row.
            updatePublicData(publicDataBean);
        }
        db.close();
        // Returns the bean with the incremented voucher number, or the unfilled new bean when the
        // channel has no row.
        return publicDataBean;
    }

    /**
     * 根据主键查看公共表数据
     */
    public PublicBean getPublicDataByPid(int pid) {
        // Instance method, although it still uses the static helper. When no row has this pid, the
        // returned bean has had none of the setters below called, and no DBBean is attached to it
        // by this method.
        SQLiteDatabase db = helper.getReadableDatabase();
        PublicBean publicDataBean = new PublicBean();
        DBBean tableData = new DBBean();
        String sql = "SELECT * FROM publicTable WHERE pid=?";
        String object[] = {pid + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // If the query returned several rows, later rows would overwrite earlier ones in
                // the same bean and DBBean.
                publicDataBean.setPid(cursor.getInt(cursor.getColumnIndex("pid")));
                tableData.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                tableData.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                tableData.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                tableData.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                tableData.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                tableData.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                publicDataBean.setDbBean(tableData);
                publicDataBean.setMkIndex(cursor.getInt(cursor.getColumnIndex("mkIndex")));
                publicDataBean.setPkIndex(cursor.getInt(cursor.getColumnIndex("pkIndex")));
                publicDataBean.setKeyType(cursor.getInt(cursor.getColumnIndex("keyType")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return publicDataBean;
    }

    /**
     * 根据主键删除公共表数据
     */
    public void deletePublicDataByPid(int pid) {
        // Deletes the row with this pid. An unknown pid affects zero rows and raises no error.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "DELETE FROM publicTable WHERE pid=?";
        // The key is bound as text, so pid 7 becomes "7". SQLite then compares it with the stored
        // value according to the column's declared type.
        Object object[] = {pid + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 根据pid跟更新公共表
     */
    public static void updatePublicData(PublicBean bean) {
        // Overwrites every listed column of the row whose pid equals bean.getPid(); if no row has
        // that pid, nothing changes. Fields the bean never had set still replace the stored
        // values, so callers should pass a bean read back from the table, as
        // getPublicDataByChannelNo does.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "UPDATE publicTable SET channelNo=?,voucherNo=?,terminalNo=?,batchNo=?,operatorNo=?,merchantNo=?,mkIndex=?,pkIndex=?,keyType=? WHERE pid=?";
        // This order follows the SET clause, which differs from the INSERT order: terminalNo comes
        // before batchNo and merchantNo ends the group. pid goes last for the WHERE. Moving one
        // value shifts every later placeholder.
        Object object[] = {bean.getDbBean().getChannelNo() + "",
                bean.getDbBean().getVoucherNo() + "",
                bean.getDbBean().getTerminalNo(),
                bean.getDbBean().getBatchNo() + "",
                bean.getDbBean().getOperatorNo(),
                bean.getDbBean().getMerchantNo(),
                bean.getMkIndex() + "",
                bean.getPkIndex() + "",
                bean.getKeyType() + "",
                bean.getPid() + ""};
        db.execSQL(sql, object);
        db.close();
    }


    /**
     * 新增登录表(按通道存储相关参数)
     */
    public static void addLoginData(LoginBean data) {
        // Inserts one loginTable row with the shared DBBean fields, the key fields, and the
        // message type, request packet, response packet and login date as given. lid is left to
        // the table definition.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "INSERT INTO loginTable(channelNo,voucherNo,batchNo,merchantNo,terminalNo,operatorNo,mkIndex,pkIndex,keyType,messageType,requestPacket,responsePacket,loginDate)values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Thirteen values fill thirteen placeholders in column order. The packets, message type
        // and date are passed through as strings without conversion.
        Object object[] = {data.getDbBean().getChannelNo() + "", data.getDbBean().getVoucherNo() + "", data.getDbBean().getBatchNo() + "", data.getDbBean().getMerchantNo(), data.getDbBean().getTerminalNo(), data.getDbBean().getOperatorNo(), data.getMkIndex() + "", data.getPkIndex() + "", data.getKeyType() + "", data.getMessageType(), data.getRequestPacket(), data.getResponsePacket(), data.getLoginDate()};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 根据主键删除数据
     */
    public static void deleteLoginDataByLid(int lid) {
        // Removes the loginTable row with this lid. Nothing happens when no row has it.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "DELETE FROM loginTable WHERE lid=?";
        Object object[] = {lid + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 查询所有的登录表(按通道存储相关参数)
     */
    public static ArrayList<LoginBean> getLoginBeanDataAll() {
        // Builds one LoginBean per loginTable row, each with its own DBBean, and returns an empty
        // list when the table is empty.
        ArrayList<LoginBean> loginData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM loginTable";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LoginBean loginDataBean = new LoginBean();
                DBBean publicTableDataBean = new DBBean();
                loginDataBean.setLid(cursor.getInt(cursor.getColumnIndex("lid")));
                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));
                loginDataBean.setDbBean(publicTableDataBean);
                loginDataBean.setMkIndex(cursor.getInt(cursor.getColumnIndex("mkIndex")));
                loginDataBean.setPkIndex(cursor.getInt(cursor.getColumnIndex("pkIndex")));
                loginDataBean.setKeyType(cursor.getInt(cursor.getColumnIndex("keyType")));

                // The last four fields are read as strings, so they come back as text whatever
                // form they were stored in.
                loginDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                loginDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                loginDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                loginDataBean.setLoginDate(cursor.getString(cursor.getColumnIndex("loginDate")));
                loginData.add(loginDataBean);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return loginData;
    }

    /**
     * 根据通道号查询登录表(按通道存储相关参数)
     */
    public static ArrayList<LoginBean> getLoginBeanDataByChannelNo(int channelNo) {
        // Returns every loginTable row for the channel, so unlike getPublicDataByChannelNo it
        // keeps all matches rather than only the last. An unmatched channel gives an empty list.
        ArrayList<LoginBean> loginData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM loginTable WHERE channelNo=?";
        String object[] = {channelNo + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LoginBean loginDataBean = new LoginBean();
                DBBean publicTableDataBean = new DBBean();
                loginDataBean.setLid(cursor.getInt(cursor.getColumnIndex("lid")));
                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));
                loginDataBean.setDbBean(publicTableDataBean);
                loginDataBean.setMkIndex(cursor.getInt(cursor.getColumnIndex("mkIndex")));
                loginDataBean.setPkIndex(cursor.getInt(cursor.getColumnIndex("pkIndex")));
                loginDataBean.setKeyType(cursor.getInt(cursor.getColumnIndex("keyType")));

                loginDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                loginDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                loginDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                loginDataBean.setLoginDate(cursor.getString(cursor.getColumnIndex("loginDate")));
                loginData.add(loginDataBean);
                cursor.moveToNext();
            }
        }
        db.close();
        return loginData;
    }

    /**
     * 根据主键查询登录表
     */
    public static LoginBean getLoginDataByLid(int lid) {
        // Returns a single LoginBean for the lid. The bean is created before the query, so a
        // missing lid yields that new bean with no fields copied and no DBBean attached here. If
        // several rows matched, the later row's values would overwrite the earlier ones.
        LoginBean loginDataBean = new LoginBean();
        DBBean tableData = new DBBean();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM loginTable WHERE lid=?";
        String object[] = {lid + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                loginDataBean.setLid(cursor.getInt(cursor.getColumnIndex("lid")));
                tableData.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                tableData.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                tableData.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                tableData.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                tableData.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                tableData.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));
                loginDataBean.setDbBean(tableData);
                loginDataBean.setMkIndex(cursor.getInt(cursor.getColumnIndex("mkIndex")));
                loginDataBean.setPkIndex(cursor.getInt(cursor.getColumnIndex("pkIndex")));
                loginDataBean.setKeyType(cursor.getInt(cursor.getColumnIndex("keyType")));

                loginDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                loginDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                loginDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                loginDataBean.setLoginDate(cursor.getString(cursor.getColumnIndex("loginDate")));
                cursor.moveToNext();
            }
        }
        db.close();
        return loginDataBean;
    }

    /**
     * 根据lid跟更新登录表
     */
    public static void updateLoginByLid(LoginBean bean) {
        // Rewrites all thirteen data columns of the loginTable row matching bean.getLid(), with
        // lid bound last for the WHERE. The SET order puts terminalNo before batchNo, unlike
        // addLoginData, so the two argument arrays are not interchangeable.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "UPDATE loginTable SET channelNo=?,voucherNo=?,terminalNo=?,batchNo=?,operatorNo=?,merchantNo=?,mkIndex=?,pkIndex=?,keyType=?,messageType=?,requestPacket=?,responsePacket=?,loginDate=? WHERE lid=?";
        Object object[] = {bean.getDbBean().getChannelNo() + "",
                bean.getDbBean().getVoucherNo()+ "",
                bean.getDbBean().getTerminalNo(),
                bean.getDbBean().getBatchNo()+ "",
                bean.getDbBean().getOperatorNo(),
                bean.getDbBean().getMerchantNo(),
                bean.getMkIndex() + "",
                bean.getPkIndex() + "",
                bean.getKeyType() + "",
                bean.getMessageType(),
                bean.getRequestPacket(),
                bean.getResponsePacket(),
                bean.getLoginDate(),
                bean.getLid() + ""};
        db.execSQL(sql, object);
        db.close();
    }


    /**
     * 新增交易表
     */
    public static void addTradeData(TradeBean data) {
        // Inserts a tradeTable row, leaving tid to the table definition. The four state fields are
        // bound as text from their int values, so printState 1 becomes "1".
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "INSERT INTO tradeTable(channelNo,voucherNo,batchNo,merchantNo,terminalNo,operatorNo,messageType,tradeDate,tradeTime,tradeAmount,returnCode,requestPacket,responsePacket,printState,successState,revokeState,reversalState)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // tradeAmount is a double, so + "" gives Java's decimal form: 12.5 becomes "12.5" and 100
        // becomes "100.0". The readers below turn it back into a number with getDouble.
        Object object[] = {data.getDbBean().getChannelNo() + "", data.getDbBean().getVoucherNo() + "", data.getDbBean().getBatchNo() + "", data.getDbBean().getMerchantNo(), data.getDbBean().getTerminalNo(), data.getDbBean().getOperatorNo(), data.getMessageType(), data.getTradeDate(), data.getTradeTime(), data.getTradeAmount() + "", data.getReturnCode(), data.getRequestPacket(), data.getResponsePacket(), data.getPrintState() + "", data.getSuccessState() + "", data.getRevokeState() + "", data.getReversalState() + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 根据主键删除交易表
     */
    public static void deleteTradeDataByTid(int tid) {
        // Deletes the tradeTable row with this tid. An absent tid leaves the table unchanged.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "DELETE FROM tradeTable WHERE tid=?";
        Object object[] = {tid + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 查询所有的交易表
     */
    public static ArrayList<TradeBean> getTradeDataAll() {
        // Reads every tradeTable row into a new TradeBean with its own DBBean. An empty table
        // gives an empty list, not null.
        ArrayList<TradeBean> tradeData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM tradeTable";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TradeBean tradeDataBean = new TradeBean();
                DBBean publicTableDataBean = new DBBean();
                tradeDataBean.setTid(cursor.getInt(cursor.getColumnIndex("tid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                tradeDataBean.setDbBean(publicTableDataBean);
                tradeDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                tradeDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                tradeDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                tradeDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                tradeDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                // getDouble reads the stored amount as a double, so "100.0" written by
                // addTradeData comes back as 100.0. Amounts are floating point throughout this
                // class.
                tradeDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                tradeDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                tradeDataBean.setPrintState(cursor.getInt(cursor.getColumnIndex("printState")));
                tradeDataBean.setSuccessState(cursor.getInt(cursor.getColumnIndex("successState")));
                tradeDataBean.setRevokeState(cursor.getInt(cursor.getColumnIndex("revokeState")));
                tradeDataBean.setReversalState(cursor.getInt(cursor.getColumnIndex("reversalState")));
                tradeData.add(tradeDataBean);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return tradeData;
    }

    /**
     * 根据通道号查询交易表
     */
    public static ArrayList<TradeBean> getTradeDataBychannelNo(int channelNo) {
        // Same row mapping as getTradeDataAll, filtered by the channel number bound as text. Every
        // matching row is returned, in the order SQLite yields them.
        ArrayList<TradeBean> tradeData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM tradeTable WHERE channelNo=?";
        String object[] = {channelNo + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TradeBean tradeDataBean = new TradeBean();
                DBBean publicTableDataBean = new DBBean();
                tradeDataBean.setTid(cursor.getInt(cursor.getColumnIndex("tid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                tradeDataBean.setDbBean(publicTableDataBean);
                tradeDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));

                tradeDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                tradeDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                tradeDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                tradeDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                tradeDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                tradeDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                tradeDataBean.setPrintState(cursor.getInt(cursor.getColumnIndex("printState")));
                tradeDataBean.setSuccessState(cursor.getInt(cursor.getColumnIndex("successState")));
                tradeDataBean.setRevokeState(cursor.getInt(cursor.getColumnIndex("revokeState")));
                tradeDataBean.setReversalState(cursor.getInt(cursor.getColumnIndex("reversalState")));
                tradeData.add(tradeDataBean);
                cursor.moveToNext();
            }
        }
        db.close();
        return tradeData;
    }

    /**
     * 根据主键查询交易表
     */
    public static TradeBean getTradeDataByTid(int Tid) {
        // Returns one TradeBean for the tid. The TradeBean and DBBean exist before the query, but
        // the DBBean is attached only when a row is read, so for a missing tid the caller gets a
        // bean none of whose setters ran.
        TradeBean tradeDataBean = new TradeBean();
        DBBean publicTableDataBean = new DBBean();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM tradeTable WHERE tid=?";
        String object[] = {Tid + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tradeDataBean.setTid(cursor.getInt(cursor.getColumnIndex("tid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                tradeDataBean.setDbBean(publicTableDataBean);
                tradeDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                tradeDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                tradeDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                tradeDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                tradeDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                tradeDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                tradeDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                tradeDataBean.setPrintState(cursor.getInt(cursor.getColumnIndex("printState")));
                tradeDataBean.setSuccessState(cursor.getInt(cursor.getColumnIndex("successState")));
                tradeDataBean.setRevokeState(cursor.getInt(cursor.getColumnIndex("revokeState")));
                tradeDataBean.setReversalState(cursor.getInt(cursor.getColumnIndex("reversalState")));
                cursor.moveToNext();
            }
        }
        db.close();
        return tradeDataBean;
    }

    /**
     * 根据tid跟更新交易表
     */
    public static void updateTradeDataByTid(TradeBean bean) {
        // Rewrites every column of the tradeTable row whose tid matches. All four state fields are
        // replaced together, so changing one flag means passing a bean that still carries the
        // other three.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "UPDATE tradeTable SET channelNo=?,voucherNo=?,terminalNo=?,batchNo=?,operatorNo=?,merchantNo=?,messageType=?,tradeDate=?,tradeTime=?,tradeAmount=?,returnCode=?,printState=?,successState=?,revokeState=?,reversalState=?,requestPacket=?,responsePacket=? WHERE tid=?";
        // Follows the SET clause, which puts the four state fields before requestPacket and
        // responsePacket; addTradeData has the packets first. tid is last for the WHERE.
        Object object[] = {bean.getDbBean().getChannelNo() + "",
                bean.getDbBean().getVoucherNo() + "",
                bean.getDbBean().getTerminalNo(),
                bean.getDbBean().getBatchNo() + "",
                bean.getDbBean().getOperatorNo(),
                bean.getDbBean().getMerchantNo(),
                bean.getMessageType(),
                bean.getTradeDate(),
                bean.getTradeTime(),
                bean.getTradeAmount() + "",
                bean.getReturnCode(),
                bean.getPrintState() + "",
                bean.getSuccessState() + "",
                bean.getRevokeState() + "",
                bean.getReversalState() + "",
                bean.getRequestPacket(),
                bean.getResponsePacket(),
                bean.getTid() + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 新增冲正表
     */
    public static void addReversalData(ReversalBean data) {
        // Inserts a reversalTable row with the same fields as a trade row except the four state
        // columns. rid is left to the table definition.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "INSERT INTO reversalTable(channelNo,voucherNo,batchNo,merchantNo,terminalNo,operatorNo,messageType,tradeDate,tradeTime,tradeAmount,returnCode,requestPacket,responsePacket)values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        Object object[] = {data.getDbBean().getChannelNo() + "", data.getDbBean().getVoucherNo() + "", data.getDbBean().getBatchNo() + "", data.getDbBean().getMerchantNo(), data.getDbBean().getTerminalNo(), data.getDbBean().getOperatorNo(), data.getMessageType(), data.getTradeDate(), data.getTradeTime(), data.getTradeAmount() + "", data.getReturnCode(), data.getRequestPacket(), data.getResponsePacket()};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 根据主键删除冲正表
     */
    public static void deleteReversalDataByRid(int rid) {
        // Removes the reversalTable row with this rid. A missing rid changes nothing.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "DELETE FROM reversalTable WHERE rid=?";
        Object object[] = {rid + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 查询所有的冲正表
     */
    public static ArrayList<ReversalBean> getReversalDataAll() {
        // Maps every reversalTable row to a new ReversalBean with its own DBBean. No state fields
        // are read here, matching the columns addReversalData writes.
        ArrayList<ReversalBean> reversalData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM reversalTable";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ReversalBean reversalDataBean = new ReversalBean();
                DBBean publicTableDataBean = new DBBean();
                reversalDataBean.setRid(cursor.getInt(cursor.getColumnIndex("rid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                reversalDataBean.setDbBean(publicTableDataBean);
                reversalDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                reversalDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                reversalDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                reversalDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                reversalDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                reversalDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                reversalDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                reversalData.add(reversalDataBean);
                cursor.moveToNext();
            }
        }
        db.close();
        return reversalData;
    }

    /**
     * 根据通道号查询冲正表
     */
    public static ArrayList<ReversalBean> getReversalDataByChannelNo(int channelNo) {
        // Returns every reversal row for the channel, each in its own bean. An unmatched channel
        // gives an empty list.
        ArrayList<ReversalBean> reversalData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM reversalTable WHERE channelNo=?";
        String object[] = {channelNo + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ReversalBean reversalDataBean = new ReversalBean();
                DBBean reversalTableDataBean = new DBBean();
                reversalDataBean.setRid(cursor.getInt(cursor.getColumnIndex("rid")));

                reversalTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                reversalTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                reversalTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                reversalTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                reversalTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                reversalTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                reversalDataBean.setDbBean(reversalTableDataBean);
                reversalDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));

                reversalDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                reversalDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                reversalDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                reversalDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                reversalDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                reversalDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                reversalData.add(reversalDataBean);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return reversalData;
    }

    /**
     * 根据主键查询冲正表
     */
    public static ReversalBean getReversalBeanByRid(int rid) {
        // Single-bean lookup by rid. A missing rid returns the new bean with no DBBean attached
        // here, and several matching rows would leave the last row's values.
        ReversalBean reversalDataBean = new ReversalBean();
        DBBean reversalTableDataBean = new DBBean();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM reversalTable WHERE rid=?";
        String object[] = {rid + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                reversalDataBean.setRid(cursor.getInt(cursor.getColumnIndex("rid")));

                reversalTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                reversalTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                reversalTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                reversalTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                reversalTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                reversalTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                reversalDataBean.setDbBean(reversalTableDataBean);
                reversalDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                reversalDataBean.setRequestPacket(cursor.getString(cursor.getColumnIndex("requestPacket")));
                reversalDataBean.setResponsePacket(cursor.getString(cursor.getColumnIndex("responsePacket")));
                reversalDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                reversalDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                reversalDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                reversalDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return reversalDataBean;
    }

    /**
     * 根据rid跟更新冲正表
     */
    public static void updateReversalDataByTid(ReversalBean bean) {
        // The row is chosen by rid, bound last from bean.getRid(). All thirteen data columns are
        // overwritten from the bean.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "UPDATE reversalTable SET channelNo=?,voucherNo=?,terminalNo=?,batchNo=?,operatorNo=?,merchantNo=?,messageType=?,tradeDate=?,tradeTime=?,tradeAmount=?,returnCode=?,requestPacket=?,responsePacket=? WHERE rid=?";
        // Order follows the SET clause: terminalNo before batchNo, then the trade fields, with the
        // two packets last before rid.
        Object object[] = {bean.getDbBean().getChannelNo() + "",
                bean.getDbBean().getVoucherNo() + "",
                bean.getDbBean().getTerminalNo(),
                bean.getDbBean().getBatchNo() + "",
                bean.getDbBean().getOperatorNo(),
                bean.getDbBean().getMerchantNo(),
                bean.getMessageType(),
                bean.getTradeDate(),
                bean.getTradeTime(),
                bean.getTradeAmount() + "",
                bean.getReturnCode(),
                bean.getRequestPacket(),
                bean.getResponsePacket(),
                bean.getRid() + ""};
        db.execSQL(sql, object);
        db.close();
    }


    /**
     * 新增TC表
     */
    public static void addTcData(TcBean data) {
        // Inserts a tcTable row with the shared DBBean fields, trade date and time, amount and the
        // tcData string. tcid is left to the table definition.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "INSERT INTO tcTable(channelNo,voucherNo,batchNo,merchantNo,terminalNo,operatorNo,tradeDate,tradeTime,tradeAmount,tcData)values(?,?,?,?,?,?,?,?,?,?)";
        // tradeAmount again goes through + "", so 8.0 is bound as "8.0". The ten values must keep
        // the column order above.
        Object object[] = {data.getDbBean().getChannelNo() + "", data.getDbBean().getVoucherNo() + "", data.getDbBean().getBatchNo() + "", data.getDbBean().getMerchantNo(), data.getDbBean().getTerminalNo(), data.getDbBean().getOperatorNo(), data.getTradeDate(), data.getTradeTime(), data.getTradeAmount() + "", data.getTcData()};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 根据主键删除TC表
     */
    public static void deleteTcDataByTcid(int tcid) {
        // Deletes the tcTable row with this tcid. No match means no change.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "DELETE FROM tcTable WHERE tcid=?";
        Object object[] = {tcid + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 查询所有的TC表
     */
    public static ArrayList<TcBean> getTcDataAll() {
        // Builds one TcBean per tcTable row, each with its own DBBean, and returns an empty list
        // for an empty table.
        ArrayList<TcBean> tcData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM tcTable";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TcBean tcDataBean = new TcBean();
                DBBean publicTableData = new DBBean();
                tcDataBean.setTcid(cursor.getInt(cursor.getColumnIndex("tcid")));

                publicTableData.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableData.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableData.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableData.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableData.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableData.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                tcDataBean.setDbBean(publicTableData);
                tcDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                tcDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                tcDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                tcDataBean.setTcData(cursor.getString(cursor.getColumnIndex("tcData")));
                tcData.add(tcDataBean);
                cursor.moveToNext();
            }
        }
        db.close();
        return tcData;
    }

    /**
     * 根据通道号查询TC表
     */
    public static ArrayList<TcBean> getTcDataByChannelNo(int channelNo) {
        // Returns every tcTable row for the channel, each in its own bean, or an empty list when
        // none match.
        ArrayList<TcBean> tcData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM tcTable WHERE channelNo=?";
        String object[] = {channelNo + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TcBean tcDataBean = new TcBean();
                DBBean publicTableData = new DBBean();
                tcDataBean.setTcid(cursor.getInt(cursor.getColumnIndex("tcid")));

                publicTableData.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableData.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableData.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableData.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableData.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableData.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                tcDataBean.setDbBean(publicTableData);
                tcDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                tcDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                tcDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                tcDataBean.setTcData(cursor.getString(cursor.getColumnIndex("tcData")));
                tcData.add(tcDataBean);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return tcData;
    }

    /**
     * 根据主键查询TC表
     */
    public static TcBean getTcBeanByTcid(int tcid) {
        // Returns one TcBean for the tcid. With no matching row, no setter is called on the
        // returned bean; with several, the last row read wins.
        TcBean tcDataBean = new TcBean();
        DBBean publicTableData = new DBBean();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM tcTable WHERE tcid=?";
        String object[] = {tcid + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tcDataBean.setTcid(cursor.getInt(cursor.getColumnIndex("tcid")));

                publicTableData.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableData.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableData.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableData.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableData.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableData.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                tcDataBean.setDbBean(publicTableData);
                tcDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                tcDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                tcDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                tcDataBean.setTcData(cursor.getString(cursor.getColumnIndex("tcData")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return tcDataBean;
    }

    /**
     * 根据tcid跟更新TC表
     */
    public static void updateTcDataByTid(TcBean bean) {
        // The row is selected by tcid, bound last. Every other column, tcData included, is
        // replaced from the bean, with terminalNo placed before batchNo as in the SET clause.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "UPDATE tcTable SET channelNo=?,voucherNo=?,terminalNo=?,batchNo=?,operatorNo=?,merchantNo=?,tradeDate=?,tradeTime=?,tradeAmount=?,tcData=? WHERE tcid=?";
        Object object[] = {bean.getDbBean().getChannelNo() + "",
                bean.getDbBean().getVoucherNo() + "",
                bean.getDbBean().getTerminalNo(),
                bean.getDbBean().getBatchNo() + "",
                bean.getDbBean().getOperatorNo(),
                bean.getDbBean().getMerchantNo(),
                bean.getTradeDate(),
                bean.getTradeTime(),
                bean.getTradeAmount() + "",
                bean.getTcData(),
                bean.getTcid() + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 添加总交易唯一标签
     */
    public static void addMainTagData(MainTagBean data) {
        // Inserts a mainTagTable row holding the shared fields plus message type, trade date and
        // time, amount and return code. No packets are stored in this table, and mtid is left to
        // the table definition.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "INSERT INTO mainTagTable(channelNo,voucherNo,batchNo,merchantNo,terminalNo,operatorNo,messageType,tradeDate,tradeTime,tradeAmount,returnCode)values(?,?,?,?,?,?,?,?,?,?,?)";
        Object object[] = {data.getDbBean().getChannelNo() + "", data.getDbBean().getVoucherNo() + "", data.getDbBean().getBatchNo() + "", data.getDbBean().getMerchantNo(), data.getDbBean().getTerminalNo(), data.getDbBean().getOperatorNo(), data.getMessageType(), data.getTradeDate(), data.getTradeTime(), data.getTradeAmount() + "", data.getReturnCode()};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 根据主键删除唯一标签表
     */
    public static void deleteMainTagDataByTid(int mtid) {
        // Deletes the mainTagTable row whose mtid matches the argument. An unknown mtid changes
        // nothing.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "DELETE FROM mainTagTable WHERE mtid=?";
        Object object[] = {mtid + ""};
        db.execSQL(sql, object);
        db.close();
    }

    /**
     * 查询所有唯一标签表
     */
    public static ArrayList<MainTagBean> getMainTagDataAll() {
        // Maps every mainTagTable row to a new MainTagBean with its own DBBean. An empty table
        // yields an empty list.
        ArrayList<MainTagBean> mianTagData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM mainTagTable";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MainTagBean mianTagDataBean = new MainTagBean();
                DBBean publicTableDataBean = new DBBean();
                mianTagDataBean.setMtid(cursor.getInt(cursor.getColumnIndex("mtid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                mianTagDataBean.setDbBean(publicTableDataBean);
                mianTagDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                mianTagDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                mianTagDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                mianTagDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                mianTagDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));

                mianTagData.add(mianTagDataBean);
                cursor.moveToNext();
            }
        }
        db.close();
        return mianTagData;
    }

    /**
     * 根据主键查询唯一标签表
     */
    public static MainTagBean getMainTagDataByMtid(int mtid) {
        // Single lookup by mtid. The DBBean is attached only if a row is read, and with several
        // matches the later row overwrites the earlier one in the same bean.
        MainTagBean mianTagDataBean = new MainTagBean();
        DBBean publicTableDataBean = new DBBean();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM mainTagTable WHERE mtid=?";
        String object[] = {mtid + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mianTagDataBean.setMtid(cursor.getInt(cursor.getColumnIndex("mtid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                mianTagDataBean.setDbBean(publicTableDataBean);
                mianTagDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                mianTagDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                mianTagDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                mianTagDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                mianTagDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return mianTagDataBean;
    }

    /**
     * 根据通道号查询唯一标签表
     */
    public static ArrayList<MainTagBean> getMainTagDataByChannelNo(int channelNo) {
        // Returns every mainTagTable row for the channel. The two-string overload below shares
        // this name but filters on trade date and time instead.
        ArrayList<MainTagBean> mianTagData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM mainTagTable WHERE channelNo=?";
        String object[] = {channelNo + ""};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MainTagBean mianTagDataBean = new MainTagBean();
                DBBean publicTableDataBean = new DBBean();
                mianTagDataBean.setMtid(cursor.getInt(cursor.getColumnIndex("mtid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                mianTagDataBean.setDbBean(publicTableDataBean);
                mianTagDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                mianTagDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                mianTagDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                mianTagDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                mianTagDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                mianTagData.add(mianTagDataBean);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return mianTagData;
    }

    /**
     * 根据交易日期和交易时间查询唯一标签表
     */
    public static ArrayList<MainTagBean> getMainTagDataByChannelNo(String tradeDate, String tradeTime) {
        // Matches both tradeDate and tradeTime by exact string equality, so the arguments must use
        // the same text form the rows were stored with. For example, "093015" would not find a row
        // saved as "09:30:15". Every row stored with that same date and time is returned.
        ArrayList<MainTagBean> mianTagData = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * FROM mainTagTable WHERE tradeDate=? AND tradeTime=?";
        String object[] = {tradeDate, tradeTime};
        Cursor cursor = db.rawQuery(sql, object);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MainTagBean mianTagDataBean = new MainTagBean();
                DBBean publicTableDataBean = new DBBean();
                mianTagDataBean.setMtid(cursor.getInt(cursor.getColumnIndex("mtid")));

                publicTableDataBean.setChannelNo(cursor.getInt(cursor.getColumnIndex("channelNo")));
                publicTableDataBean.setVoucherNo(cursor.getInt(cursor.getColumnIndex("voucherNo")));
                publicTableDataBean.setTerminalNo(cursor.getString(cursor.getColumnIndex("terminalNo")));
                publicTableDataBean.setBatchNo(cursor.getInt(cursor.getColumnIndex("batchNo")));
                publicTableDataBean.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
                publicTableDataBean.setMerchantNo(cursor.getString(cursor.getColumnIndex("merchantNo")));

                mianTagDataBean.setDbBean(publicTableDataBean);
                mianTagDataBean.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
                mianTagDataBean.setTradeDate(cursor.getString(cursor.getColumnIndex("tradeDate")));
                mianTagDataBean.setTradeTime(cursor.getString(cursor.getColumnIndex("tradeTime")));
                mianTagDataBean.setTradeAmount(cursor.getDouble(cursor.getColumnIndex("tradeAmount")));
                mianTagDataBean.setReturnCode(cursor.getString(cursor.getColumnIndex("returnCode")));
                mianTagData.add(mianTagDataBean);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return mianTagData;
    }

    /**
     * 根据mtid跟更新唯一标签表
     */
    public static void updateMainTagDataByMtid(MainTagBean bean) {
        // Rewrites every data column of the mainTagTable row whose mtid equals bean.getMtid(),
        // with mtid bound last. The SET order puts terminalNo before batchNo, unlike
        // addMainTagData.
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "UPDATE mainTagTable SET channelNo=?,voucherNo=?,terminalNo=?,batchNo=?,operatorNo=?,merchantNo=?,messageType=?,tradeDate=?,tradeTime=?,tradeAmount=?,returnCode=? WHERE mtid=?";
        Object object[] = {bean.getDbBean().getChannelNo() + "",
                bean.getDbBean().getVoucherNo() + "",
                bean.getDbBean().getTerminalNo(),
                bean.getDbBean().getBatchNo() + "",
                bean.getDbBean().getOperatorNo(),
                bean.getDbBean().getMerchantNo(),
                bean.getMessageType(),
                bean.getTradeDate(),
                bean.getTradeTime(),
                bean.getTradeAmount() + "",
                bean.getReturnCode(),
                bean.getMtid() + ""};
        db.execSQL(sql, object);
        db.close();
    }
}
