/*
 * Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves: the result of a
 * finished download (the file written).
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	ResponseInfo(T result) {
		this.result = result;
	}
}
