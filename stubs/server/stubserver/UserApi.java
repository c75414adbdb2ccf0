/*
 * Server stand-in: the paths of the app's user screens (SMS codes, registration, password reset, and the
 * areas, hospitals, departments and titles the registration pickers list, from the data files beside it),
 * the terms page, and the older screens' paths (account checks, registration with the certificate photo it
 * then serves, a new password sent to the bound phone). An SMS code is kept in Store.captchas and printed on
 * the console, where a tester reads it instead of a phone.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class UserApi {

	static void register(ApiServer server) {
		Store store = server.store;
		JsonArray areas = Store.data("areas.json").getAsJsonArray();
		JsonArray hospitals = Store.data("hospitals.json").getAsJsonArray();
		JsonArray departments = Store.data("departments.json").getAsJsonArray();
		JsonArray titles = Store.data("titles.json").getAsJsonArray();
		Random random = new Random();
		// the captcha id a validated code hands out → its phone number
		Map<String, String> validated = new HashMap<>();

		server.on("BookBasis/GetMobilePhoneCaptcha", request -> {
			String phone = request.param("MobilePhone");
			boolean registered = store.user(phone) != null;
			if ("1".equals(request.param("OperationType")) && registered) {
				return ApiServer.fail("该手机号已注册，请直接登录！");
			}
			if ("2".equals(request.param("OperationType")) && !registered) {
				return ApiServer.fail("该手机号尚未注册！");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			store.captchas.put(phone, code);
			System.out.println("SMS to " + phone + ": 验证码 " + code);
			return ApiServer.ok("验证码已发送，请查看手机短信！", "验证码已发送到手机" + phone + "，请查收！");
		});
		server.on("BookBasis/ValidateMobilePhoneCaptcha", request -> {
			String phone = request.param("MobilePhone");
			String code = store.captchas.get(phone);
			if (code == null || !code.equals(request.param("Captcha"))) {
				return ApiServer.fail("验证码不正确！");
			}
			String id = UUID.randomUUID().toString();
			validated.put(id, phone);
			return ApiServer.ok("验证成功", id);
		});
		server.on("BookBasis/ResetUserPassword", request -> {
			String phone = validated.remove(request.param("MobilePhoneCaptchaID"));
			JsonObject user = phone == null ? null : store.user(phone);
			if (user == null) {
				return ApiServer.fail("验证码已失效，请重新获取！");
			}
			user.addProperty("Password", request.param("PassWord", "Password"));
			store.captchas.remove(phone);
			return ApiServer.ok("密码重置成功", "密码重置成功，请用新密码登录！");
		});
		server.on("BookBasis/NewAddDoctorDecode", request -> addDoctor(store, request));

		server.on("BookBasis/GetProvinceList", request -> ApiServer.ok("", rows(areas, "ParentId", "0")));
		server.on("BookBasis/GetChildAreaListByParentId",
				request -> ApiServer.ok("", rows(areas, "ParentId", request.param("parentId"))));
		server.on("BookBasis/GetProvince",
				request -> ApiServer.ok("", alias(rows(areas, "ParentId", "0"), "AreaId", "Id", "AreaName", "Name")));
		server.on("BookBasis/GetCity", request -> ApiServer.ok("",
				alias(rows(areas, "ParentId", request.param("SID")), "AreaId", "Id", "AreaName", "Name")));
		server.on("BookBasis/QueryHospitalList", request -> {
			JsonObject data = new JsonObject();
			data.add("Hospitals", rows(rows(hospitals, "CityId", request.param("CityId")), "DistrictId",
					request.param("DistrictId")));
			return ApiServer.ok("", data);
		});
		server.on("BookBasis/GetProfessionalDepartmentsList", request -> ApiServer.ok("", rows(departments, "ParentId", "0")));
		server.on("BookBasis/GetProfessionalDepartmentsItemListByParentId",
				request -> ApiServer.ok("", rows(departments, "ParentId", request.param("departmentId"))));
		server.on("BookBasis/GetHospitalDepartments", request -> ApiServer.ok("",
				alias(rows(departments, "ParentId", "0"), "DepartmentId", "ID", "DepartmentName", "DepartmentsName")));
		server.on("BookBasis/QueryProfessionalTitle", request -> ApiServer.ok("", titles));
		server.on("BookBasis/GetDoctorTitle", request -> ApiServer.ok("",
				alias(titles.deepCopy(), "ProfessionalTitleValue", "ID", "ProfessionalTitle", "ZcName")));

		// the older screens: an account by name, checked before registering or recovering a password
		// (ReturnData 100: no such account)
		server.on("BookBasis/GetCheckUserExists", request -> store.user(request.param("InputString")) == null
				? ApiServer.ok("该用户名可以注册", 100) : ApiServer.ok("该用户名已被注册！", 1));
		server.on("BookBasis/GetCheckUserExistsFindPwd", request -> store.user(request.param("InputString")) == null
				? ApiServer.ok("该用户名不存在！", 100) : ApiServer.ok("", 1));
		// a new password to the phone the account is bound to (the SMS it stands for is the console)
		server.on("BookBasis/FindPwdByPhoneOrEmailDecode", request -> {
			JsonObject user = store.user(request.param("InputString"));
			String phone = request.param("Phone");
			if (user == null || !phone.equals(user.get("Phone").getAsString())) {
				return ApiServer.fail("手机号码与该帐号绑定的手机不一致！");
			}
			String password = String.format("%06d", random.nextInt(1000000));
			user.addProperty("Password", password);
			System.out.println("SMS to " + phone + ": 新密码 " + password);
			return ApiServer.ok("新密码已发送到您的手机，请查收！", null);
		});
		// a doctor's invite code is the UserID of the doctor who invites
		server.on("BookBasis/GetCheckInviteCodeExists", request -> {
			for (JsonObject user : store.users) {
				if (user.get("UserID").getAsString().equals(request.param("InviteCode"))) {
					return ApiServer.ok("邀请码有效", null);
				}
			}
			return ApiServer.fail("邀请码不存在！");
		});
		// ReturnData: how many accounts hold the certificate number
		server.on("BookBasis/GetCheckUserExistsIdCard", request -> {
			int count = 0;
			for (JsonObject user : store.users) {
				count += user.get("CertificateNumber").getAsString().equals(request.param("InputString")) ? 1 : 0;
			}
			return ApiServer.ok(count == 0 ? "" : "该执业证书编码已被注册！", count);
		});
		// the older registration: names of the department and title by id, the certificate photo kept
		Map<String, byte[]> certificates = new HashMap<>();
		server.on("BookBasis/AddDoctorDecode", request -> {
			JsonObject params = request.params();
			params.addProperty("DepartmentName", name(departments, "DepartmentId", request.param("DepartmentID"), "DepartmentName"));
			params.addProperty("ZcName", name(titles, "ProfessionalTitleValue", request.param("ZcID"), "ProfessionalTitle"));
			JsonObject reply = addDoctor(store, request);
			String photo = params.get("uploadInfo") instanceof JsonObject
					? text(params.getAsJsonObject("uploadInfo"), "SourceStream") : "";
			if (reply.get("IsSuccess").getAsBoolean() && !photo.isEmpty()) {
				JsonObject user = store.user(request.param("LoginName"));
				certificates.put(user.get("UserID").getAsString(), Base64.getMimeDecoder().decode(photo));
				user.addProperty("QualificationPic", request.base() + "Upload/Certificate?id=" + user.get("UserID").getAsString());
			}
			return reply;
		});
		server.on("Upload/Certificate", request -> {
			byte[] picture = certificates.get(request.query.get("id"));
			return picture != null ? picture : ApiServer.fail("没有这张图片");
		});
		server.on("Home/Protocol", request -> "<html><head><meta charset=\"utf-8\"></head><body><h3>使用条款和隐私政策</h3>"
				+ "<p>注册即表示您同意本应用的使用条款，并同意我们按隐私政策保存您的注册资料。</p></body></html>");
	}

	/** A new doctor from the registration form; its account is the phone number and it logs in at once. */
	static JsonObject addDoctor(Store store, ApiServer.Request request) {
		String phone = request.param("Phone", "LoginName");
		if (store.user(phone) != null || store.user(request.param("LoginName")) != null) {
			return ApiServer.fail("该手机号已注册！");
		}
		JsonObject user = new JsonObject();
		String id = String.valueOf(1001 + store.users.size());
		user.addProperty("LoginName", request.param("LoginName"));
		user.addProperty("Password", request.param("PassWord", "Password"));
		user.addProperty("DoctorName", request.param("DoctorName"));
		user.addProperty("Phone", phone);
		user.addProperty("UserID", id);
		user.addProperty("NewUserID", "a" + id);
		user.addProperty("UserType", "1");
		user.addProperty("IsExperienceState", "1");
		user.addProperty("LoginState", "1");
		user.addProperty("CertificateNumber", request.param("CertificateNumber"));
		user.addProperty("IsCertificateNumberAudited", "false");
		user.addProperty("QualificationPic", "");
		user.addProperty("Hospital", request.param("HospitalName"));
		user.addProperty("Department", request.param("DepartmentName"));
		user.addProperty("Title", request.param("ZcName"));
		user.addProperty("ZcID", request.param("ZcID"));
		user.addProperty("Sex", request.param("Sex"));
		user.addProperty("Hobby", request.param("Hobby"));
		user.add("Bookcase", new JsonArray());
		store.users.add(user);
		return ApiServer.ok("注册成功", null);
	}

	/** The name in the row whose key has the value, or "". */
	static String name(JsonArray rows, String key, String value, String nameKey) {
		JsonArray found = rows(rows, key, value);
		return found.size() == 0 ? "" : found.get(0).getAsJsonObject().get(nameKey).getAsString();
	}

	/** A field of the object, or "". */
	static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** Copies of the rows whose key has the value (a reply never changes the data). */
	static JsonArray rows(JsonArray rows, String key, String value) {
		JsonArray list = new JsonArray();
		for (JsonElement row : rows) {
			if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
				list.add(row.deepCopy());
			}
		}
		return list;
	}

	/** The rows with their values also under other keys (pairs of key, other key) for screens that read those. */
	static JsonArray alias(JsonArray rows, String... keys) {
		for (JsonElement row : rows) {
			for (int i = 0; i < keys.length; i += 2) {
				row.getAsJsonObject().add(keys[i + 1], row.getAsJsonObject().get(keys[i]));
			}
		}
		return rows;
	}
}
