package com.dorvovan.oaf.datahub.io.message;

import com.google.gson.Gson;

/**
 * The class Result0 reports only whether the exchange succeeded: {"result":true} or
 * {"result":false}.
 */
public class Result0 implements JsonConvertible {
    private boolean result;

    public Result0(boolean result) {
        this.result = result;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toJson(byte[] data) {
        return toJson();
    }
}
