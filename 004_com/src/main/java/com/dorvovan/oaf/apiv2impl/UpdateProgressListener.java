/*
 * Receives update progress steps; DeviceRequestImpl implements it to forward each step to its
 * callback.
 */
package com.dorvovan.oaf.apiv2impl;

import com.dorvovan.oaf.apiv2impl.entity.UpdateProgress;

public interface UpdateProgressListener {
    void onUpdateProgress(UpdateProgress updateProgress);
}
