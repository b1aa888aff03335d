/*
 * Declares a face detection device: model set-up and detection each take a listener, plus stop and
 * version calls.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.os.Bundle;

public interface FaceDevice {
    void initModel(Bundle modelParams, OnFaceDetectListener listener);

    int startFaceDetect(OnFaceDetectListener listener);

    void stopFaceDetect();

    String getVersion();
}
