package com.hk515.entity;

import com.hk515.entivity.UserLoginInfo;

/**
 * 旧版界面的登录用户，与 UserLoginInfo 相同
 */
public class UserLogin extends UserLoginInfo {
}
