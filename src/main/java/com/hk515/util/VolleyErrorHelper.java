/*
 * Turns a Volley error into a message string for the user. Timeouts, server replies and connection
 * failures each map to a string resource, and some server replies supply their own text.
 */
package com.hk515.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.cnbook.R;

import java.util.Map;

public class VolleyErrorHelper {

    public  static String getMessage(Object error,Context context){
        // Timeout is checked first; anything that is neither a server error nor a network error
        // also falls back to the network_error text.
        if(error instanceof TimeoutError){
            return context.getResources().getString(R.string.timeout);
        }
        else if(isServerProblem(error)){
            return handleServerError(error,context);
        }
        else if(isNetworkProblem(error)){
            return context.getResources().getString(R.string.network_error);
        }
        return context.getResources().getString(R.string.network_error);
    }

    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError || error instanceof NoConnectionError);
    }

    private static boolean isServerProblem(Object error){
        return (error instanceof ServerError || error instanceof AuthFailureError);
    }

    private static String handleServerError(Object err,Context context){
        VolleyError error = (VolleyError) err;

        NetworkResponse response = error.networkResponse;

        if(response != null){
            // For 404, 422 and 401 the body is read as a flat JSON object of strings, so a body of
            // {"error":"Invalid code"} yields Invalid code. A body without that key, or one that
            // fails to parse, falls back to error.getMessage(), and any other status code yields
            // the timeout text.
            switch (response.statusCode){
                case 404:
                case 422:
                case 401:
                    try{
                        Map<String,String> result = new Gson().fromJson(new String(response.data),
                                new TypeToken<Map<String,String>>(){}.getType());

                        if(result != null && result.containsKey("error")){
                            return  result.get("error");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return error.getMessage();

                default:
                	return context.getResources().getString(R.string.timeout);
            }
        }
        else return context.getResources().getString(R.string.network_error);
    }
}
