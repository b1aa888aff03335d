/*
 * Singleton bridge between EventBus requests and CardAPI. After init registers it, ApduSend and
 * IcTrackRequest events become CardAPI calls. ApduResult and IcTrackInfo events are turned into
 * ApduRecv and IcTrackResponse events, and failures are posted as Status.ERROR. All four handlers
 * run on EventBus background threads.
 */
package com.dorvovan.oaf.mpos.jni;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.Status;
import com.dorvovan.libpboc.fetchdata.ApduRecv;
import com.dorvovan.libpboc.fetchdata.ApduSend;
import com.dorvovan.libpboc.fetchdata.IcTrackRequest;
import com.dorvovan.libpboc.fetchdata.IcTrackResponse;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.IcTrackInfo;
import com.dorvovan.oaf.mpos.CardAPI;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import rx.subjects.BehaviorSubject;

public class MPOSJni
{
    private static MPOSJni instance = new MPOSJni();

    private RequestCardInterface cardApi;

    /**
     * Static initializers run in textual order, so the singleton above is constructed before these
     * native libraries are loaded.
     */
    static
    {
        System.loadLibrary("emvandroid");
        System.loadLibrary("sdkmpos");
        System.loadLibrary("k100");
    }

    private MPOSJni()
    {
        cardApi = new CardAPI();
    }

    public static MPOSJni getInstance()
    {
        return instance;
    }

    public static BehaviorSubject<Object> subject;

    /**
     * Registers the shared instance rather than this, and the isRegistered check stops repeated
     * calls from registering it twice; uninit mirrors this.
     */
    public void init()
    {
        if (!EventBus.getDefault().isRegistered(instance))
        {
            EventBus.getDefault().register(instance);
        }
    }

    public void uninit()
    {
        if (EventBus.getDefault().isRegistered(instance))
        {
            EventBus.getDefault().unregister(instance);
        }
    }

    /*************************************apdu command response******************************************/
    public static String jniICApduResponseData = "";

    public void onEventBackgroundThread(final ApduSend apduSend)
    {
        LogUtils.debug("MPOSJni ApduSend");
        // The first two decoded bytes go to apduCmd and the rest to sendData, so hex AABBCC gives
        // AA BB and CC. Input shorter than two bytes makes copyOfRange throw.
        byte[] cmd = ByteUtils.hexString2ByteArray(apduSend.getApduData());
        byte[] apduCmd = Arrays.copyOf(cmd, 2);
        byte[] sendData = Arrays.copyOfRange(cmd, 2, cmd.length);
        ((CardAPI) cardApi).requestSendApduEx(0, sendData, sendData.length, apduCmd,
                apduCmd.length);
    }

    public void onEventBackgroundThread(final ApduResult apduResult)
    {
        // A reply is posted either way: on success it carries the response bytes re-encoded as
        // hex, and on failure it carries Status.ERROR.
        if(apduResult.hasSuccess()) {
            LogUtils.debug("APDU OK.");
            EventBus.getDefault().post(new ApduRecv(ByteUtils.byteArray2HexString(apduResult.getRespondData())));
        }else{
            LogUtils.debug("APDU FAIL.");
            EventBus.getDefault().post(new ApduRecv(Status.ERROR));
        }
    }

    /*************************************ic Track Req*************************************************/
    public static String jniICATRResponseData = "";

    public void onEventBackgroundThread(final IcTrackRequest icTrackRequest)
    {
        LogUtils.debug("MPOSJni IcTrackRequest");
        ((CardAPI) cardApi).requestIcTrack();
    }

    public void onEventBackgroundThread(final IcTrackInfo info)
    {
        if (info.hasSuccess())
        {
            IcTrackResponse response = new IcTrackResponse(info.getTrack());
            LogUtils.debug("IcTrackRequest sucess");
            // A track of "0000" counts as failure and is reported the same way as an unsuccessful
            // read.
            if (response.getRespondData().equals("0000"))
            {
                EventBus.getDefault().post(new IcTrackResponse(Status.ERROR));
            }
            else
            {
                EventBus.getDefault().post(response);
            }
        }
        else
        {
            LogUtils.debug("IcTrackRequest Fail");
            EventBus.getDefault().post(new IcTrackResponse(Status.ERROR));
        }

    }
}
