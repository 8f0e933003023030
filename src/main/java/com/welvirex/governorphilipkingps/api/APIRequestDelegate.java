package com.welvirex.governorphilipkingps.api;

import org.json.JSONObject;

/*

    This is the delegate for the APIRequest, which will respond with the success/failure of their API call.

 */

public interface APIRequestDelegate {

    public void APIRequest_ReturnedSuccessfully(APIRequest sender, JSONObject resp);

    public void APIRequest_ReturnFailed(APIRequest sender, int statusCode, String errorMessage);


}
