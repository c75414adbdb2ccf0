/*
 * Contract for comparing the installed app version with the server's.
 */
package com.hk515.upgrad;

import com.hk515.http.IJsonLoading;

public interface IVersion {

	void validateUpdate(IJsonLoading json);

	//没有新版本返回信息为0
	int validateUpdate(IJsonLoading json, int num);
}
