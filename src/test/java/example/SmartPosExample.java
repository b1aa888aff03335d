package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceInfo;
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.synerio.smartpos.systemservice.SystemInterfaceService;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.emv.CandidateAppInfoEntity;
import com.dorvovan.oaf.apiv3.emv.EmvDataSourceEnum;
import com.dorvovan.oaf.apiv3.emv.EmvEntryModeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.emv.EmvOnlineResultEntity;
import com.dorvovan.oaf.apiv3.emv.EmvProcessFlowEnum;
import com.dorvovan.oaf.apiv3.emv.EmvProcessResultEntity;
import com.dorvovan.oaf.apiv3.emv.EmvTransConfigurationEntity;
import com.dorvovan.oaf.apiv3.emv.OnEmvProcessListener2;
import com.dorvovan.oaf.apiv3.emv.PromptEnum;
import com.obmelio.ddiinterface.sim.Cards;
import com.obmelio.ddiinterface.sim.Terminal;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POS app on the smart POS SDK (apiv3), on the driver and system-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SmartPosExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        SystemInterfaceService systemApp = new SystemInterfaceService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT, systemApp);

        DeviceEngine engine = APIProxy.getDeviceEngine(app);
        SystemServiceBinder.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo info = engine.getDeviceInfo();
        System.out.println("device: sn=" + info.getSn() + " model=" + info.getModel() + " sdk=" + info.getSdkVer());
        engine.setSystemClock("20240102030405");
        System.out.println("system clock set to " + systemApp.systemTime);
        System.out.println("platform setSystemClock -> " + engine.getPlatform().setSystemClock("20240102030405"));
        // EMV v2: an AID, a chip card in the slot, a sale of 100.00 that goes online and is approved
        EmvHandler2 emv = engine.getEmvHandler2("pos");
        System.out.println("setAidParaList -> " + emv.setAidParaList(Collections.singletonList("9F0607A00000000310109F1B0400001388")));
        Terminal.insertCard(0, Cards.hex("3B00"), Terminal.table(
                "00A4040007A0000000031010", "6F168407A0000000031010A50B50064352454449548701019000",
                "80A8", "80061C00080101009000",
                "00B2010C", "704357134761739001010119D25122011143804400000F5A0847617390010101195F2403251231"
                        + "5F3401018C089F02069A039F37048D028A028E0A000000000000000002009000",
                "80AE80", "800B8000011122334455667788" + "9000",
                "80AE40", "800B4000021122334455667788" + "9000",
                "0082", "9000"));
        EmvTransConfigurationEntity sale = new EmvTransConfigurationEntity();
        sale.setTransAmount("10000");
        sale.setTransDate("240102");
        sale.setTransTime("030405");
        sale.setEmvEntryModeEnum(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT);
        sale.setEmvProcessFlowEnum(EmvProcessFlowEnum.EMV_PROCESS_FLOW_STANDARD);
        BlockingQueue<Integer> emvDone = new LinkedBlockingQueue<>();
        emv.emvProcess(sale, new OnEmvProcessListener2() {
            public void onSelApp(List<String> names, List<CandidateAppInfoEntity> infos, boolean first) {
                emv.onSetSelAppResponse(0);
            }

            public void onTransInitBeforeGPO() {
                emv.onSetTransInitBeforeGPOResponse(true);
            }

            public void onConfirmCardNo(CardInfoEntity cardInfo) {
                emv.onSetConfirmCardNoResponse(true);
            }

            public void onCardHolderInputPin(boolean isOnlinePin, int leftTimes) {
                System.out.println("EMV asks for " + (isOnlinePin ? "an online" : "an offline") + " PIN, tries left " + leftTimes);
                emv.onSetPinInputResponse(true, false);
            }

            public void onContactlessTapCardAgain() {
            }

            public void onOnlineProc() {
                CardInfoEntity c = emv.getEmvCardDataInfo();
                System.out.println("EMV online request: card " + c.getCardNo() + ", amount (9F02) "
                        + ByteUtils.byteArray2HexString(emv.getTlv(new byte[]{(byte) 0x9F, 0x02}, EmvDataSourceEnum.FROM_KERNEL)));
                EmvOnlineResultEntity host = new EmvOnlineResultEntity();
                host.setRejCode("00");
                host.setAuthCode("123456");
                emv.onSetOnlineProcResponse(0, host);
            }

            public void onPrompt(PromptEnum prompt) {
                emv.onSetPromptResponse(true);
            }

            public void onRemoveCard() {
                emv.onSetRemoveCardResponse();
            }

            public void onFinish(int retCode, EmvProcessResultEntity result) {
                emvDone.add(retCode);
            }
        });
        try {
            System.out.println("EMV transaction finished -> " + emvDone.poll(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
