/*
 * Reads an Apache HTTP response body fully into a String decoded as UTF-8; both request paths in
 * RestClientBase call it to get the body.
 */
package com.hk515.common;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 客户端help类
 */
public class ClientHelper {

    public static String getResponseString(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
