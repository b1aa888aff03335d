/*
 * Receives int results from model set-up and from detection, with details.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import com.dorvovan.face.entity.ResultInfo;

public interface OnFaceDetectListener {
    void onInitResult(int result);

    void onDetectResult(int result, ResultInfo info);
}
