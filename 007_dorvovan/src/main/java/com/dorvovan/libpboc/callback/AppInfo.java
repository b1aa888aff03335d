/*
 * Carries the data for an application-selection prompt: a first-selection flag, the display names
 * and the per-candidate details, each set through a plain setter.
 */
package com.dorvovan.libpboc.callback;

import java.util.List;

/**
 * The candidate applications the kernel hands to onSelApp.
 */
public class AppInfo {
    private boolean isFirstSelect;
    private List<String> appNameList;
    private List<CandidateAppInfo> appInfoList;

    public boolean isFirstSelect() {
        return isFirstSelect;
    }

    public void setIsFirstSelect(boolean isFirstSelect) {
        this.isFirstSelect = isFirstSelect;
    }

    public List<String> getAppNameList() {
        return appNameList;
    }

    public void setAppNameList(List<String> appNameList) {
        this.appNameList = appNameList;
    }

    public List<CandidateAppInfo> getAppInfoList() {
        return appInfoList;
    }

    /**
     * The name list and this list are set separately, and nothing here checks that their lengths
     * or orders match.
     */
    public void setAppInfoList(List<CandidateAppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }
}
