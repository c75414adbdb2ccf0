/*
 * Static W receives a location label and a Throwable from callers such as IsLogin.
 */
package com.hk515.common;

/**
 * 错误日志记录类
 */
public class ErrorLog {
    public static void W(String location,Throwable e){
    }
}
