/*
 * Server stand-in: the paths of the app's set screens, newer and older (profile, photo, password, phone,
 * certificate number), the security codes they send, the pictures it keeps and the recommended-apps page.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class SetApi {

	static void register(ApiServer server) {
		Store store = server.store;
		Map<String, byte[]> pictures = new HashMap<>();
		Random random = new Random();

		server.on("BookSetup/GetDoctorUserInfoByUserID", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			JsonObject o = new JsonObject();
			o.addProperty("DoctorName", UserApi.text(user, "DoctorName"));
			o.addProperty("HospitalName", UserApi.text(user, "Hospital"));
			o.addProperty("KsName", UserApi.text(user, "Department"));
			o.addProperty("TypeName", UserApi.text(user, "Title"));
			o.addProperty("ZcID", UserApi.text(user, "ZcID"));
			o.addProperty("Hobby", UserApi.text(user, "Hobby"));
			o.addProperty("Sex", user.has("Sex") ? user.get("Sex").getAsInt() : 0);
			String face = UserApi.text(user, "Face");
			o.addProperty("Face", face.isEmpty() ? "" : request.base() + face);
			o.addProperty("MaxFace", face.isEmpty() ? "" : request.base() + face);
			o.addProperty("MobilePhone", ApiServer.encrypt(UserApi.text(user, "Phone")));
			return ApiServer.ok("", o);
		});
		// UploadType 1: the user's photo (Face); 2: the qualification certificate (QualificationPic)
		server.on("BookBasis/UploadPic", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			String type = request.param("UploadType");
			byte[] data = Base64.getMimeDecoder().decode(request.param("FileData"));
			String key = UserApi.text(user, "UserID") + "-" + type;
			pictures.put(key, data);
			String path = "Upload/Pic?id=" + key + "&v=" + Integer.toHexString(java.util.Arrays.hashCode(data));
			// the profile reply adds this server's address to the photo; the certificate screen shows its path as kept
			user.addProperty("1".equals(type) ? "Face" : "QualificationPic", "1".equals(type) ? path : request.base() + path);
			return ApiServer.ok("上传成功", null);
		});
		server.on("Upload/Pic", request -> {
			byte[] picture = pictures.get(request.query.get("id"));
			return picture != null ? picture : ApiServer.fail("没有这张图片");
		});
		server.on("BookSetup/UpdateDoctorUserInfo", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			user.addProperty("Hobby", request.param("Hobby"));
			return ApiServer.ok("修改成功", null);
		});
		ApiServer.Api password = request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("旧密码不正确");
			}
			user.addProperty("Password", request.param("NewPassWord"));
			return ApiServer.ok("密码修改成功", store.loginData(user));
		};
		server.on("BookSetup/NewUpdateDoctorUserPwd", password);
		server.on("BookSetup/UpdateDoctorUserPwd", password);
		// type 2: a code to the phone the account is bound to
		server.on("BookBasis/GetSecurityCode", request -> {
			String phone = request.param("Phone");
			if (phone.isEmpty() || store.user(phone) == null) {
				return ApiServer.fail("该手机号没有绑定帐号");
			}
			return sendCode(store, random, phone);
		});
		// type 1 (register) and 3 (bind a new phone): a code to a phone no account uses
		server.on("BookBasis/GetSecurityCodeValidationPhone", request -> {
			String phone = request.param("Phone");
			if (store.user(phone) != null) {
				return ApiServer.fail("该手机号已被使用");
			}
			return sendCode(store, random, phone);
		});
		ApiServer.Api bindPhone = request -> {
			JsonObject user = store.auth(request);
			String phone = request.param("Phone");
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			} else if (store.user(phone) != null) {
				return ApiServer.fail("该手机号已被使用");
			} else if (!request.param("SecurityCode").equals(store.captchas.get(phone))) {
				return ApiServer.fail("验证码错误");
			}
			user.addProperty("Phone", phone);
			return ApiServer.ok("绑定成功", store.loginData(user));
		};
		server.on("BookSetup/NewBindPhone", bindPhone);
		server.on("BookSetup/BindPhone", bindPhone);
		// a new number waits for the audit again; an audited one stays (the older screen sends the
		// number it had as CertificateNumber and the new one as NewCertificateNumber)
		ApiServer.Api certificate = request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			} else if ("true".equals(UserApi.text(user, "IsCertificateNumberAudited"))) {
				return ApiServer.fail("执业证书编码已审核，不能修改");
			}
			user.addProperty("CertificateNumber", request.param("NewCertificateNumber", "CertificateNumber"));
			user.addProperty("IsCertificateNumberAudited", "false");
			return ApiServer.ok("修改成功，请等待审核", store.loginData(user));
		};
		server.on("BookSetup/NewUpdateDoctorCertificateNumber", certificate);
		server.on("BookSetup/UpdateDoctorCertificateNumber", certificate);
		// the older screen asks for the page's address
		server.on("BookBasis/GetApplicationToRecommendUrl", request -> ApiServer.ok("",
				request.base() + "wap?appType=1&pt=" + request.param("PlatformType") + "&al=3"));
		server.on("wap", request -> "<html><head><meta charset=\"utf-8\"><title>应用推荐</title></head><body>"
				+ "<h3>应用推荐</h3><p><a href=\"" + request.base() + "Download/docclient.apk\">医客</a>"
				+ " 文献、指南检索应用</p></body></html>");
		server.on("Download/docclient.apk", request -> BasisApi.apk("1.0"));
	}

	/** Keeps a new code for the phone (the SMS it stands for is the console); the app reads it from ReturnData. */
	private static JsonObject sendCode(Store store, Random random, String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		store.captchas.put(phone, code);
		System.out.println("security code for " + phone + ": " + code);
		return ApiServer.ok("验证码已发送，请注意查收", code);
	}
}
