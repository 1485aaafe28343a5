/*
 * Builds the base JSON for an API request: the API name, format version 1, the device id, and an
 * empty data object for the call's parameters.
 */
package com.zenderio.app.common;

import com.adoisstudio.helper.Json;
import com.zenderio.app.App;

import org.json.JSONObject;

public class RequestModel extends Json {

    private int version = 1;

    public RequestModel(String apiName) {
        addString(P.api, apiName);
        addInt(P.version, version);
        addString(P.device_id, App.device_id);
        addJSON(P.data, new JSONObject());
    }




    public static RequestModel newRequestModel(String api) {
        return new RequestModel(api);
    }


}
