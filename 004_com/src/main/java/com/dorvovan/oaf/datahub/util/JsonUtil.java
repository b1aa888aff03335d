package com.dorvovan.oaf.datahub.util;

import com.google.gson.Gson;

import java.util.HashMap;

public class JsonUtil {

    /** JSON object to a map; numbers come back as Double, arrays as ArrayList. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> json2HashMap(String json) {
        return new Gson().fromJson(json, HashMap.class);
    }
}
