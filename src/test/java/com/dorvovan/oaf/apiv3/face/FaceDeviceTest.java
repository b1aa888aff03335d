/*
 * Checks the engine's face device against an in-process FaceDetectService, which Robolectric hands
 * out when the device binds to the service's component. The listener appends each callback to
 * results as an array holding the name, the code and, for detection, the ResultInfo; tests read
 * that list in order. Init results arrive only after the main looper is idled. A detect result
 * queued on the service comes back during startFaceDetect itself.
 */
package com.dorvovan.oaf.apiv3.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.dorvovan.face.core.service.FaceDetectService;
import com.dorvovan.face.entity.ResultInfo;
import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.OnFaceDetectListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceDeviceTest {

    private FaceDevice face;
    private FaceDetectService service;
    private final List<Object[]> results = new ArrayList<>();
    private final OnFaceDetectListener listener = new OnFaceDetectListener() {
        @Override
        public void onInitResult(int result) {
            results.add(new Object[]{"init", result});
        }

        @Override
        public void onDetectResult(int result, ResultInfo info) {
            results.add(new Object[]{"detect", result, info});
        }
    };

    @Before
    public void setUp() {
        face = SmartPos.engine().getFaceDevice();
        Application app = RuntimeEnvironment.getApplication();
        // The version string that getVersion reports after init.
        service = new FaceDetectService("face 1.0");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dorvovan.face", "com.dorvovan.face.core.service.FaceDetectService"), service);
        // Stopping first means each test starts with no model initialised.
        face.stopFaceDetect();
    }

    private static Bundle model() {
        Bundle b = new Bundle();
        b.putString("model", "m");
        return b;
    }

    @Test
    public void modelIsInitialisedThroughTheServiceAndResultsComeBack() {
        // Before initModel, detection is refused with -1.
        assertEquals(-1, face.startFaceDetect(listener));
        face.initModel(model(), listener);
        // Runs the posted bind and init work, so the init callback lands in results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("init", results.get(0)[0]);
        assertEquals(0, results.get(0)[1]);
        assertEquals("m", service.model().getString("model"));
        assertEquals("face 1.0", face.getVersion());

        ResultInfo info = new ResultInfo();
        // Queued first, so startFaceDetect delivers it synchronously as the second entry.
        service.queueResult(0, info);
        assertEquals(0, face.startFaceDetect(listener));
        assertEquals("detect", results.get(1)[0]);
        assertEquals(0, results.get(1)[1]);
        assertSame(info, results.get(1)[2]);

        face.stopFaceDetect();
        // Stopping uninitialises the service and clears the version.
        assertFalse(service.initialised());
        assertNull(face.getVersion());
    }

    @Test
    public void serviceCodesAreMapped() {
        // An empty Bundle carries no model, and init reports -2.
        face.initModel(new Bundle(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, results.get(0)[1]);
        // no model: the service refuses the listener (-4), the SDK reports -3001
        assertEquals(-3001, face.startFaceDetect(listener));
        // The refused start added no detect callback.
        assertTrue(results.size() == 1);
    }
}
