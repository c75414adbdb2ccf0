/*
 * Holds the fixed values the app shares: storage folders built under external storage, two helpers
 * that derive per-user, per-book folders from them, the text keys that name request and data
 * fields, relative "Controller/Action" style addresses, and a few integer codes. Every member is
 * static and final, so each value is fixed when the class first loads and nothing here keeps state
 * between calls. The helpers only join strings and create no folders.
 */
package com.hk515.common;

import android.os.Environment;

/**
 * 常量设置类
 *
 */
public class HKAppConstant {
	
	
	/**
	 * 文件路径配置
	 */
	public static class FilePathConstant{
		
		/**
		 * getExternalStorageDirectory returns a File whose path text is joined here once, at class
		 * load; every other path in this class starts from this value and ends with "/".
		 */
		public final static String downPath =  Environment.getExternalStorageDirectory()+"/hk515qk/";
		
		/**
		 * Each folder below is downPath plus its own subfolder name with a trailing slash, so a
		 * file name can be appended directly.
		 */
		public final static String dSavePath = downPath+".downloadMagazine_2/";
		
		public final static String monthImg = downPath+"monthImg/";
		
		public final static String ZZIMG = downPath+"zzImg/";
		
		public static final String UsavePath = downPath+"hk515Update"+"_v6/";
		
	}
	
	
	/**
	 * 生成期刊文件地址
	 * @param userID
	 * @param bookID
	 */
	public static String getBooksPath(String userID,int bookID){
		
		// Example: userID "u1" and bookID 7 give downPath + ".downloadMagazine_2/u1books/7books/";
		// the IDs are joined straight to the suffixes, and a null userID becomes the text "null".
		return FilePathConstant.dSavePath+userID+"books/"+bookID+"books/"; 
	}
	
	
	/**
	 * 生成期刊zip压缩包地址
	 * @param userID
	 * @param bookID
	 */
	public static String getZipPath(String userID,int bookID){
		// Same layout as getBooksPath with "zips/" suffixes, so "u1" and 7 give
		// ".../u1zips/7zips/", a sibling of that user's book folders under dSavePath.
		return FilePathConstant.dSavePath+userID+"zips/"+bookID+"zips/"; 
	}
	
	
	
	/**
	 * Name half of a name/value pair whose value is HEADER_VALUE below.
	 */
	public static final String HEADER_KEY = "HK515-App";
	/**
	 * 服务访问key
	 */
	public static final String HEADER_VALUE = "YOUR_APP_KEY";//医生APPKey
	
	
	/**
	 * The String constants from here on are field names used exactly as written, so letter case
	 * matters: PWD ("PassWord") and PASSWORD ("Password"), and USERNAME ("UserName") and LOGINNAME
	 * ("Username"), are distinct keys.
	 */
	public static final String CID = "CID";					//渠道编号
	public static final String SID = "SID";					//科室编号
	public static final String YEAR = "Year";				//年份
	public static final String ZCID = "ZcID";				//专辑编号
	public static final String PHONE = "Phone";				//电话
	public static final String PWD = "PassWord";				//密码
	public static final String SEX = "Sex";
	
	public static final String STARTINDEX = "StartPageSize";		//开始页码
	public static final String ENDINDEX = "EndPageSize";			//结束页码
	public static final String ISBOOKALLYEAR = "IsBookAllYear";		//是否查询整年信息
	public static final String ISPAY = "IsPay";						//是否是已订阅
	public static final String USERNAME = "UserName";				//用户登陆名
	public static final String PASSWORD = "Password";				//用户密码
	public static final String INVITECODE = "InviteCode";			//用户输入的邀请码
	public static final String LOGINNAME = "Username";		//用户登陆名
	public static final String USER_REG_LOGINNAME = "LoginName";	//用户登陆名
	public static final String DEPARTMENTID = "DepartmentID";		//科室编号
	public static final String BOOK_MONTHLY_ID = "BookMonthlyID";	//杂志月刊编号
	public static final String BOOKMONTHLY_ID_LIST = "BookMonthlyIDList";	//杂志月刊编号
	public static final String BOOKSERIESID_ID = "BookSeriesidID";	//年刊编号
	public static final String HOSPITALNAME = "HospitalName";		//医院名称
	public static final String DOCTORNAME = "DoctorName";			//用户真实姓名
	public static final String HOBBY = "Hobby";						//用户爱好
	public static final int PAGE_COUNT = 6;						//每页加载期刊数目
	public static final int INIT_PAGE_COUNT = 1;					//初始加载页码
	public static final String CATEGORY_ID = "CategoryId";			//会诊分类Id
	public static final String CERTIFICATENUMBER = "CertificateNumber";	//职业资格证书编号
	public static final String ISSKIPCERTIFICATENUMBER = "IsSkipCertificateNumber";	//是否跳过证书编号

	public static final String APPVERSION = "AppVersion";

	/**
	 * Not a field name but a relative address in the same "Bookstore/Action" form as the ADDR_
	 * constants further down.
	 */
	public static final String CREATE_ORDER = "Bookstore/CreateOrder";
	public static final String ORDER_DESCRIPTION="OrderDescription";
	/**
	 * PLATFORMTYPE is the key and PLATFORMTYPE_VAULE (2) the integer paired with it;
	 * SECURITYCODETYPE and BACKPWDTYPE follow the same key/value split.
	 */
	public static final String PLATFORMTYPE = "PlatformType";//平台号
	public static final int PLATFORMTYPE_VAULE = 2;

	public static final String SECURITYCODETYPE = "SecurityCodeType";//获取验证码的类型
	public static final int SECURITYCODETYPE_VALUE = 1;//获取验证码的类型

	public static final String RETURNDATA = "ReturnData";
	public static final String ORDER_AMOUNT = "OrderAmount";
	public static final String CONFIRMPASSWORD = "ConfirmPassWord";//确认密码
	public static final String ISNEWPAGE = "IsNewPage";//是否首页进入
	public static final String EXTRA_DATA = "EXTRA_DATA";		//进入界面的字符串额外传递
	public static final String INPUTSTRING = "InputString";		//用户输入的字符串
	public static final String ADDR_BOOKCASELIST = "Bookstore/GetBookCaseList";//书架
	public static final String ADDR_SUBSCRIBE_MON_BOOK = "Bookstore/SubscribeMonthlyBook";//订阅
	public static final String SEARCHBOOK_NAME = "SearchBookName";
	public static final String ADDR_GET_TN = "Bookstore/GetUnionpayTn";//获取银联TN号
	public static final String ADDR_RECOVER_BOOK = "Bookstore/RecoverMonthlyBook";//图书恢复
	
	/**
	 * PARAHASHCBC and PARAHASHMD5 hold exactly the same strings as the _BOOKCASE pair, so either
	 * name yields the bookcase key; the bookshop and order pairs use different prefixes.
	 */
	public static final String PARAHASHCBC = "BookcaseParaHashCBC";		//摘要验证的key
	public static final String PARAHASHMD5 = "BookcaseParaHashMd5";		//摘要验证的key
	public static final String PARAHASHCBC_BOOKCASE = "BookcaseParaHashCBC";		//摘要验证的key
	public static final String PARAHASHMD5_BOOKCASE = "BookcaseParaHashMd5";		//摘要验证的key
	public static final String PARAHASHCBC_BOOKSHOP = "BookstoreParaHashCBC";		//摘要验证的key
	public static final String PARAHASHMD5_BOOKSHOP = "BookstoreParaHashMd5";		//摘要验证的key
	public static final String PARAHASHCBC_ORDER = "OrderInfoParaHashCBC";		//摘要验证的key
	public static final String PARAHASHMD5_ORDER = "OrderInfoParaHashMd5";		//摘要验证的key

	public static final String DOCTORUSER_PARAHASHCBC = "DoctorUserParaHashCBC";
	public static final String DOCTORUSER_PARAHASHMD5 = "DoctorUserParaHashMd5";

	public static final String AREAINPUT_PARAHASHCBC = "AreaInputParaHashCBC";
	public static final String AreaInput_ParaHashMd5 = "AreaInputParaHashMd5";

	public static final String BACKPWDTYPE = "BackPwdType";//0为找密码 1为找回邀请码
	public static final int BACKPWDTYPE_VALUE = 1;//0为找密码 1为找回邀请码

	/**
	 * The two picture request codes must stay different so a returned result can be matched to the
	 * request that started it.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 151;
	public static final int REQUEST_CODE_GET_LOCAL_PICTURE = 152;
	
	/**
	 * 1001 and 1002 are the only two status codes defined here.
	 */
	public static final int REQUEST_SUCCESS = 1001;     //网络请求返回的状态码 -描述成功
	public static final int REQUEST_FAILURE = 1002;     //网络请求返回的状态码 -描述失败
	
}
