/*
 * Server stand-in: the version check, the doctor login and the new APK (BookBasis/*, Download/*).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers the version check, login and APK download from Store; the APK is a zip of version.txt
 * and a zero-filled classes.dex, without the manifest a real APK needs.
 */
class BasisApi {

	static void register(ApiServer server) {
		Store store = server.store;
		server.on("BookBasis/GetAndroidVersionCode", request -> {
			JsonObject o = ApiServer.ok(store.settings.getProperty("UpdateMessage"),
					Integer.parseInt(store.settings.getProperty("UpdateMode")));
			o.addProperty("ReturnCode", store.settings.getProperty("Version"));
			o.addProperty("IsForce", Boolean.parseBoolean(store.settings.getProperty("IsForce")));
			return o;
		});
		server.on("BookBasis/DoctorLogin", request -> {
			JsonObject user = store.auth(request.param("Username", "UserName", "LoginName"),
					request.param("Password", "PassWord"));
			if (user == null) {
				return ApiServer.fail("帐号或密码错误！");
			}
			return ApiServer.ok("登录成功", store.loginData(user));
		});
		server.on("Download/cnbook.apk", request -> apk(store.settings.getProperty("Version")));
	}

	/** An APK (a zip) of the offered version. */
	static byte[] apk(String version) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(("versionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(new byte[256 * 1024]);
		}
		return bytes.toByteArray();
	}
}
