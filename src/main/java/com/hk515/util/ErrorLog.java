/*
 * W takes a class name and a throwable and does nothing with them.
 */
package com.hk515.util;

public class ErrorLog {

	public static void W(String mClassName, Throwable pThr) {
	}

}
