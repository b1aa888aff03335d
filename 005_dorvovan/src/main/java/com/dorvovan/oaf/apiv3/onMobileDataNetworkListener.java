/*
 * Receives mobile-data network status, signal strength and service-state events.
 */
package com.dorvovan.oaf.apiv3;

import java.util.Map;

public interface onMobileDataNetworkListener {
    void onStatusChanged(Map map);

    void onStrengthChanged(Map map);

    void onServiceStatusChanged(int state, String reason);
}
