/*
 * Carries a doctor user's account data as plain text fields: login name, password fields, email,
 * phone, login state, two ids, user type, trial and certificate-audit flags, doctor name,
 * certificate number and qualification picture. Every field is a String, including the flags, so
 * callers compare text rather than booleans, and an unset value is null rather than false. It
 * offers getters and setters only, with no checks, and is not Serializable.
 */
package com.hk515.entivity;

public class UserLoginInfo{
	/**
	 * 医生用户信息
	 * 
	 * 
	 */

	private String newUserID;
	private String loginName;
	private String password;
	private String email;
	private String phone;
	private String loginState;
	/**
	 * Two separate identifiers exist, id and newUserID, and nothing in this class links one to the
	 * other.
	 */
	private String id;
	private String userType;
	private String isExperienceState;//是否启用试用功能
	private String IsCertificateNumberAudited;//是否换绑成功
	public String getNewUserID() {
		return newUserID;
	}
	public void setNewUserID(String newUserID) {
		this.newUserID = newUserID;
	}

	private String doctorName;
	private String CertificateNumber; //资格证书号
	private String PasswordDecrypt;
	private String QualificationPic; //职业资格证书图片

	public String getCertificateNumber() {
		return CertificateNumber;
	}
	public void setCertificateNumber(String certificateNumber) {
		CertificateNumber = certificateNumber;
	}
	public String getPasswordDecrypt() {
		return PasswordDecrypt;
	}
	public void setPasswordDecrypt(String passwordDecrypt) {
		PasswordDecrypt = passwordDecrypt;
	}
	public String getQualificationPic() {
		return QualificationPic;
	}

	public void setQualificationPic(String qualificationPic) {
		QualificationPic = qualificationPic;
	}

	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getLoginState() {
		return loginState;
	}
	public void setLoginState(String loginState) {
		this.loginState = loginState;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getIsExperienceState() {
		return isExperienceState;
	}
	public void setIsExperienceState(String isExperienceState) {
		this.isExperienceState = isExperienceState;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getIsCertificateNumberAudited() {
		return IsCertificateNumberAudited;
	}

	public void setIsCertificateNumberAudited(String isCertificateNumberAudited) {
		IsCertificateNumberAudited = isCertificateNumberAudited;
	}

	/**
	 * Null fields print as "null"; newUserID, userType, doctorName and the certificate fields are
	 * left out.
	 */
	@Override
	public String toString() {
		return "我叫:"+loginName+" ID="+id+" 密码="+password+" 电话="+phone+" 状态="+loginState+" 是否是认证医生="+isExperienceState+" 邮箱="+email;
	}
	
	
	
	
	
}
