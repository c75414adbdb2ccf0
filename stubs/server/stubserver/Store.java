/*
 * The server stand-in's state: its settings, the users it keeps, the catalogue it sells and each user's
 * bookcase. The first users, the catalogue and the settings come from the data files beside it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Store {
	/** Version, UpdateMode (the ReturnData 0-4 of the version check), IsForce, UpdateMessage. */
	public final Properties settings = new Properties();
	public final List<JsonObject> users = new ArrayList<>();
	/** The last SMS code sent to each phone number (the stand-in also prints it on its console). */
	public final Map<String, String> captchas = new HashMap<>();
	public final JsonObject catalogue;

	public Store() {
		try (InputStream in = resource("settings.properties")) {
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		for (JsonElement user : data("users.json").getAsJsonArray()) {
			users.add(user.getAsJsonObject());
			bought(user.getAsJsonObject());
		}
		catalogue = data("catalogue.json").getAsJsonObject();
	}

	static InputStream resource(String name) {
		return Store.class.getResourceAsStream("/server/" + name);
	}

	/** A data file shipped with the stand-in. */
	public static JsonElement data(String name) {
		try (InputStream in = resource(name)) {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user whose LoginName or Phone is the given account, or null. */
	public JsonObject user(String account) {
		for (JsonObject user : users) {
			if (user.get("LoginName").getAsString().equalsIgnoreCase(account)
					|| user.get("Phone").getAsString().equals(account)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The user with this account and password, or null. The password is the one the user typed or the
	 * digest that the login reply hands out as "Password" (later requests send that one).
	 */
	public JsonObject auth(String account, String password) {
		JsonObject user = user(account);
		if (user == null) {
			return null;
		}
		String plain = user.get("Password").getAsString();
		return plain.equals(password) || ApiServer.md5(plain).equals(password) ? user : null;
	}

	/** The user a request names by its account and password (under either spelling of their keys), or null. */
	public JsonObject auth(ApiServer.Request request) {
		return auth(request.param("Username", "UserName"), request.param("Password", "PassWord"));
	}

	/** The user as the login reply gives it: secret fields encrypted, the password as its digest. */
	public JsonObject loginData(JsonObject user) {
		JsonObject o = new JsonObject();
		String plain = user.get("Password").getAsString();
		for (String key : new String[] { "LoginName", "UserType", "UserID", "NewUserID", "DoctorName",
				"IsExperienceState", "LoginState", "QualificationPic", "IsCertificateNumberAudited" }) {
			o.add(key, user.get(key));
		}
		o.addProperty("Password", ApiServer.md5(plain));
		o.addProperty("PasswordDecrypt", ApiServer.encrypt(plain));
		o.addProperty("Phone", ApiServer.encrypt(user.get("Phone").getAsString()));
		o.addProperty("CertificateNumber", ApiServer.encrypt(user.get("CertificateNumber").getAsString()));
		return o;
	}

	/** The issue ids in a user's bookcase (bought, subscribed or recovered). */
	public Set<Integer> bookcase(JsonObject user) {
		if (!user.has("Bookcase")) {
			user.add("Bookcase", new JsonArray());
		}
		Set<Integer> ids = new LinkedHashSet<>();
		for (JsonElement id : user.getAsJsonArray("Bookcase")) {
			ids.add(id.getAsInt());
		}
		return ids;
	}

	public void addToBookcase(JsonObject user, int issueId) {
		if (!bookcase(user).contains(issueId)) {
			user.getAsJsonArray("Bookcase").add(issueId);
		}
		if (!bought(user).contains(issueId)) {
			user.getAsJsonArray("Bought").add(issueId);
		}
	}

	/** The issue ids a user has owned: those in the bookcase and those since deleted from it (recoverable). */
	public Set<Integer> bought(JsonObject user) {
		if (!user.has("Bought")) {
			user.add("Bought", user.has("Bookcase") ? user.get("Bookcase").deepCopy() : new JsonArray());
		}
		Set<Integer> ids = new LinkedHashSet<>();
		for (JsonElement id : user.getAsJsonArray("Bought")) {
			ids.add(id.getAsInt());
		}
		return ids;
	}

	/** Every year of a journal in the catalogue ("annual", by BookID), each with its "issues". */
	public List<JsonObject> annuals() {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement annual : catalogue.getAsJsonArray("annuals")) {
			list.add(annual.getAsJsonObject());
		}
		return list;
	}

	public JsonObject annual(int bookId) {
		for (JsonObject annual : annuals()) {
			if (annual.get("BookID").getAsInt() == bookId) {
				return annual;
			}
		}
		return null;
	}

	/** The annual that holds an issue, or null. */
	public JsonObject annualOfIssue(int issueId) {
		for (JsonObject annual : annuals()) {
			if (issue(annual, issueId) != null) {
				return annual;
			}
		}
		return null;
	}

	public static JsonObject issue(JsonObject annual, int issueId) {
		for (JsonElement issue : annual.getAsJsonArray("issues")) {
			if (issue.getAsJsonObject().get("BookMonthlyID").getAsInt() == issueId) {
				return issue.getAsJsonObject();
			}
		}
		return null;
	}
}
