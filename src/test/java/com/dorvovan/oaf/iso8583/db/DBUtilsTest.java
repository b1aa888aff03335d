/*
 * Tests DBUtils on a database initialised with one channel record whose voucher number is 41.
 * Reading a channel's public data is expected to advance its voucher number on each call. A TC row
 * is added, found again by its tcid, updated and re-read to show the amount changes while the TC
 * data stays.
 */
package com.dorvovan.oaf.iso8583.db;

import static org.junit.Assert.assertEquals;

import com.dorvovan.oaf.iso8583.db.bean.DBBean;
import com.dorvovan.oaf.iso8583.db.bean.PublicBean;
import com.dorvovan.oaf.iso8583.db.bean.TcBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trade DB: voucher numbers per channel and TC rows read back whole. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilsTest {
    private DBBean channel1;

    @Before
    public void setUp() {
        channel1 = new DBBean();
        channel1.setChannelNo(1);
        channel1.setVoucherNo(41);
        channel1.setBatchNo(7);
        channel1.setMerchantNo("898100012340003");
        channel1.setTerminalNo("10700028");
        channel1.setOperatorNo("01");
        PublicBean bean = new PublicBean();
        bean.setDbBean(channel1);
        DBUtils.dbUtilsInit(RuntimeEnvironment.getApplication(), bean);
    }

    @Test
    public void eachReadOfAChannelTakesTheNextVoucherNumber() {
        // The stored 41 comes back as 42, and the next read as 43, so every read advances the
        // counter.
        assertEquals(42, DBUtils.getPublicDataByChannelNo(1).getDbBean().getVoucherNo());
        assertEquals(43, DBUtils.getPublicDataByChannelNo(1).getDbBean().getVoucherNo());
    }

    @Test
    public void tcRowIsReadBackWithItsDataAndCanBeUpdated() {
        TcBean tc = new TcBean();
        tc.setDbBean(channel1);
        tc.setTradeDate("20240102");
        tc.setTradeTime("030405");
        tc.setTradeAmount(1.5);
        tc.setTcData("9F2608A1B2C3D4E5F60708");
        DBUtils.addTcData(tc);
        // Takes the id from the first row, which is the row just added to the fresh database.
        int tcid = DBUtils.getTcDataAll().get(0).getTcid();

        TcBean read = DBUtils.getTcBeanByTcid(tcid);
        assertEquals("9F2608A1B2C3D4E5F60708", read.getTcData());
        read.setTradeAmount(2.5);
        DBUtils.updateTcDataByTid(read);
        // Delta 0 demands an exact match, which holds because 2.5 is exact in binary.
        assertEquals(2.5, DBUtils.getTcBeanByTcid(tcid).getTradeAmount(), 0);
        // The update changed the amount but must keep the TC data.
        assertEquals("9F2608A1B2C3D4E5F60708", DBUtils.getTcBeanByTcid(tcid).getTcData());
    }
}
