/*
 * Creates and opens the local SQLite database xgdtradedb.db at schema version 1. When the database
 * is first created, it builds six tables and, if given a PublicBean, seeds publicTable with one
 * row from it. SQLiteOpenHelper invokes onCreate only when the database does not yet exist,
 * typically on the first getWritableDatabase or getReadableDatabase call, so the PublicBean passed
 * to the constructor matters only for that first opening. Every table repeats the channel,
 * voucher, batch, merchant, terminal and operator columns. publicTable and loginTable add key
 * indexes and key type, and the trade, reversal, TC and mainTag tables add trade date, time and
 * amount.
 */
package com.dorvovan.oaf.iso8583.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvovan.oaf.iso8583.db.bean.PublicBean;

public class TradeDbHelper extends SQLiteOpenHelper {

    /**
     * Null when the one-argument constructor is used; onCreate then leaves publicTable empty.
     */
    private PublicBean publicBean;

    /**
     * Use this constructor on the first opening to seed publicTable; the bean must carry a
     * non-null DBBean because onCreate calls its getters without a check.
     */
    public TradeDbHelper(Context context, PublicBean publicBean){
        super(context, "xgdtradedb.db", null, 1);
        this.publicBean = publicBean;
    }

    /**
     * Opens the same file without seed data; on an existing database this behaves like the other
     * constructor, since onCreate is not run again.
     */
    public TradeDbHelper(Context context){
        super(context, "xgdtradedb.db", null, 1);
    }

    //在onCreat方法中创建数据库，在这个方法中调用SQLiteDataBase的execSQL方法
    public void onCreate(SQLiteDatabase db) {
        //创建公共表
        String createTablePublic = "CREATE TABLE IF NOT EXISTS " +
                "publicTable" +
                "(pid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "channelNo INTEGER NOT NULL," +
                "voucherNo INTEGER NOT NULL DEFAULT 0," +
                "batchNo INTEGER NOT NULL DEFAULT 0," +
                "merchantNo TEXT(15) NOT NULL DEFAULT '123456789012345'," +
                "terminalNo TEXT(8) NOT NULL DEFAULT '12345678'," +
                "operatorNo TEXT(3) NOT NULL DEFAULT '001'," +
                "mkIndex INTEGER NOT NULL," +
                "pkIndex INTEGER NOT NULL," +
                "keyType INTEGER NOT NULL)";

        //创建签到表，记录每次签到的信息
        String createTableLogin = "CREATE TABLE IF NOT EXISTS " +
                "loginTable" +
                "(lid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "channelNo INTEGER NOT NULL," +
                "voucherNo INTEGER NOT NULL," +
                "batchNo INTEGER NOT NULL," +
                "merchantNo TEXT(15) NOT NULL DEFAULT '123456789012345'," +
                "terminalNo TEXT(8) NOT NULL DEFAULT '12345678'," +
                "operatorNo TEXT(3) NOT NULL DEFAULT '001'," +
                "mkIndex INTEGER NOT NULL," +
                "pkIndex INTEGER NOT NULL," +
                "keyType INTEGER NOT NULL," +
                "messageType TEXT(4) NOT NULL," +
                "requestPacket TEXT NOT NULL," +
                "responsePacket TEXT NOT NULL," +
                "loginDate TEXT NOT NULL)";

        //创建交易表
        String createTableTrade = "CREATE TABLE IF NOT EXISTS " +
                "tradeTable" +
                "(tid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "channelNo INTEGER NOT NULL," +
                "voucherNo INTEGER NOT NULL," +
                "batchNo INTEGER NOT NULL," +
                "merchantNo TEXT(15) NOT NULL DEFAULT '123456789012345'," +
                "terminalNo TEXT(8) NOT NULL DEFAULT '12345678'," +
                "operatorNo TEXT(3) NOT NULL DEFAULT '001'," +
                "messageType TEXT(4) NOT NULL ," +
                "tradeDate String NOT NULL ," +
                "tradeTime String NOT NULL," +
                "tradeAmount REAL NOT NULL," +
                "returnCode TEXT(2) NOT NULL," +
                "requestPacket TEXT NOT NULL," +
                "responsePacket TEXT NOT NULL," +
                "printState INTEGER NOT NULL," +
                "successState INTEGER NOT NULL," +
                "revokeState INTEGER NOT NULL," +
                "reversalState INTEGER NOT NULL)";

        //创建冲正表
        String createTableReversal = "CREATE TABLE IF NOT EXISTS " +
                "reversalTable" +
                "(rid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "channelNo INTEGER NOT NULL," +
                "voucherNo INTEGER NOT NULL," +
                "batchNo INTEGER NOT NULL," +
                "merchantNo TEXT(15) NOT NULL DEFAULT '123456789012345'," +
                "terminalNo TEXT(8) NOT NULL DEFAULT '12345678'," +
                "operatorNo TEXT(3) NOT NULL DEFAULT '001'," +
                "messageType TEXT(4) NOT NULL ," +
                "tradeDate String NOT NULL ," +
                "tradeTime String NOT NULL," +
                "tradeAmount REAL NOT NULL," +
                "returnCode TEXT(2) NOT NULL," +
                "requestPacket TEXT NOT NULL," +
                "responsePacket TEXT NOT NULL)";

        //创建TC表
        String createTableTC = "CREATE TABLE IF NOT EXISTS " +
                "tcTable" +
                "(tcid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "channelNo INTEGER NOT NULL," +
                "voucherNo INTEGER NOT NULL," +
                "batchNo INTEGER NOT NULL," +
                "merchantNo TEXT(15) NOT NULL DEFAULT '123456789012345'," +
                "terminalNo TEXT(8) NOT NULL DEFAULT '12345678'," +
                "operatorNo TEXT(3) NOT NULL DEFAULT '001'," +
                "tradeDate String NOT NULL ," +
                "tradeTime String NOT NULL," +
                "tradeAmount REAL NOT NULL," +
                "tcData TEXT NOT NULL)";

        //创建mainTag表
        String createTableMainTag = "CREATE TABLE IF NOT EXISTS " +
                "mainTagTable" +
                "(mtid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "channelNo INTEGER NOT NULL," +
                "voucherNo INTEGER NOT NULL," +
                "batchNo INTEGER NOT NULL," +
                "merchantNo TEXT(15) NOT NULL DEFAULT '123456789012345'," +
                "terminalNo TEXT(8) NOT NULL DEFAULT '12345678'," +
                "operatorNo TEXT(3) NOT NULL DEFAULT '001'," +
                "messageType TEXT(4) NOT NULL," +
                "tradeDate String NOT NULL ," +
                "tradeTime String NOT NULL," +
                "tradeAmount REAL NOT NULL," +
                "returnCode TEXT(2) NOT NULL)";

        // Each CREATE uses IF NOT EXISTS, so a table that is already present is left as it is.
        // SQLiteOpenHelper wraps onCreate in a transaction, so an exception here or from the seed
        // insert below rolls the creation back. The version then stays unset, and onCreate runs
        // again on the next opening.
        db.execSQL(createTablePublic);
        db.execSQL(createTableLogin);
        db.execSQL(createTableTrade);
        db.execSQL(createTableReversal);
        db.execSQL(createTableTC);
        db.execSQL(createTableMainTag);

        // All nine columns are named, so the DEFAULT values of publicTable do not apply to this
        // row. An explicit null bound for merchantNo, terminalNo or operatorNo is not replaced by
        // the default; it violates NOT NULL and the insert throws.
        String insertSql = "INSERT INTO publicTable(channelNo,voucherNo,batchNo,merchantNo,terminalNo,operatorNo,mkIndex,pkIndex,keyType)values(?,?,?,?,?,?,?,?,?)";

        // The int values are turned into decimal strings with +"" (a channel number 3 becomes
        // "3"); SQLite's INTEGER affinity stores such numeric text as integers again.
        if (null != publicBean)
            //初始化表
            db.execSQL(insertSql, new String[]{
                    publicBean.getDbBean().getChannelNo()+"",
                    publicBean.getDbBean().getVoucherNo()+"",
                    publicBean.getDbBean().getBatchNo()+"",
                    publicBean.getDbBean().getMerchantNo(),
                    publicBean.getDbBean().getTerminalNo(),
                    publicBean.getDbBean().getOperatorNo(),
                    publicBean.getMkIndex()+"",
                    publicBean.getPkIndex()+"",
                    publicBean.getKeyType()+""});
    }

    //更新数据库的版本
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
