/*
 * Server stand-in: the paths of the app's shelf screens (Bookcase/*, BookBasis/GetDownloadUrl) and the
 * issue zips it hands out. A bookcase holds issue ids (Store.bookcase); the shelf shows them by annual
 * (BookID). Each issue may be downloaded DOWNLOADS times; a free issue is a sponsor's gift, whose
 * download first asks whether the user's phone may be given to the sponsor.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

class ShelfApi {
	static final int DOWNLOADS = 3;

	static void register(ApiServer server) {
		Store store = server.store;
		// per user (LoginName): the issues the user has seen in a series, downloads used, answers given
		Map<String, Set<Integer>> seen = new HashMap<>();
		Map<String, Integer> downloads = new HashMap<>();
		Map<String, Boolean> givings = new HashMap<>();
		Map<Integer, byte[]> zips = new HashMap<>();

		server.on("Bookcase/GetMyBookCaseList", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			Set<Integer> userSeen = seen.computeIfAbsent(name(user), k -> new HashSet<>());
			JsonArray list = new JsonArray();
			for (JsonObject annual : annuals(store, user)) {
				List<JsonObject> issues = issues(store, user, annual);
				JsonObject last = issues.get(issues.size() - 1);
				boolean isNew = false, gift = false;
				for (JsonObject issue : issues) {
					isNew |= !userSeen.contains(issue.get("BookMonthlyID").getAsInt());
					gift |= issue.get("Free").getAsBoolean();
				}
				JsonObject o = new JsonObject();
				o.add("BookID", annual.get("BookID"));
				o.add("BookTitle", annual.get("BookTitle"));
				o.add("BookDate", last.get("CreateDate"));
				o.addProperty("BookYearsMonth", annual.get("BookYear").getAsString() + "年" + last.get("BookMonthly").getAsString());
				o.addProperty("IsNew", isNew);
				o.addProperty("PicPath", request.base() + "Bookstore/Cover?ID=" + annual.get("BookID").getAsString());
				o.addProperty("IsOpenPrompt", gift);
				o.addProperty("PromptMessage", gift ? "本系列含赞助商赠阅的期刊，下载赠阅期刊前需您确认是否将手机号码提供给赞助商。" : "");
				list.add(o);
			}
			int from = Math.max(1, Integer.parseInt(request.param("StartPageSize")));
			int to = Math.min(list.size(), Integer.parseInt(request.param("EndPageSize")));
			JsonArray page = new JsonArray();
			for (int i = from; i <= to; i++) {
				page.add(list.get(i - 1));
			}
			return ApiServer.ok("", page);
		});

		server.on("Bookcase/DeleteBookCase", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			int bookId = Integer.parseInt(request.param("CategoryId"));
			JsonArray kept = new JsonArray();
			for (int id : store.bookcase(user)) {
				JsonObject annual = store.annualOfIssue(id);
				if (annual == null || annual.get("BookID").getAsInt() != bookId) {
					kept.add(id);
				}
			}
			user.add("Bookcase", kept);
			return ApiServer.ok("删除成功", null);
		});

		server.on("Bookcase/GetBookCaseMonthlyByAnnualID", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			JsonObject annual = store.annual(Integer.parseInt(request.param("CategoryId")));
			JsonArray list = new JsonArray();
			if (annual == null) {
				return ApiServer.ok("", list);
			}
			Set<Integer> userSeen = seen.computeIfAbsent(name(user), k -> new HashSet<>());
			for (JsonObject issue : issues(store, user, annual)) {
				int id = issue.get("BookMonthlyID").getAsInt();
				int left = DOWNLOADS - downloads.getOrDefault(name(user) + "/" + id, 0);
				boolean gift = issue.get("Free").getAsBoolean();
				JsonObject o = new JsonObject();
				o.add("BookMonthlyID", issue.get("BookMonthlyID"));
				o.add("BookMonthly", issue.get("BookMonthly"));
				o.add("BookMonthlyTitle", issue.get("BookMonthlyTitle"));
				o.addProperty("BookYear", annual.get("BookYear").getAsString() + "年");
				o.addProperty("FilePath", id + "month.zip");
				o.addProperty("IsNew", userSeen.add(id));
				o.addProperty("PicPath", request.base() + "Bookstore/Cover?ID=" + id);
				o.addProperty("RemainingDownLoadCount", left);
				o.addProperty("RemainingDownLoadMessage", "剩余下载次数：" + left + "次");
				o.addProperty("IsPopupHint", gift && !givings.containsKey(name(user) + "/" + id));
				o.addProperty("PopupHitMessage", gift ? "本期由赞助商赠阅，是否同意将您的手机号码提供给赞助商？" : "");
				o.addProperty("IsGiving", gift);
				o.addProperty("DownloadingPhoneAdvertPath", "");
				o.addProperty("FileSize", String.valueOf(zip(zips, annual, issue).length));
				list.add(o);
			}
			return ApiServer.ok("", list);
		});

		server.on("Bookcase/InsertGivingUserPhone", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			boolean agree = Boolean.parseBoolean(request.param("IsAgree"));
			givings.put(name(user) + "/" + request.param("BookMonthlyID"), agree);
			return ApiServer.ok(agree ? "感谢您的支持！" : "", null);
		});

		server.on("BookBasis/GetDownloadUrl", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			int id = Integer.parseInt(request.param("BookMonthlyID"));
			if (!store.bookcase(user).contains(id)) {
				return ApiServer.fail("您尚未购买本期杂志！");
			}
			String key = name(user) + "/" + id;
			if (downloads.getOrDefault(key, 0) >= DOWNLOADS) {
				return ApiServer.fail("本期刊下载次数已用完！");
			}
			downloads.merge(key, 1, Integer::sum);
			JsonObject o = new JsonObject();
			o.addProperty("DownLoadUrl", ApiServer.encrypt(request.base() + "Bookcase/IssueZip?BookMonthlyID=" + id));
			return ApiServer.ok("", o);
		});

		server.on("Bookcase/IssueZip", request -> {
			int id = Integer.parseInt(request.param("BookMonthlyID"));
			JsonObject annual = store.annualOfIssue(id);
			if (annual == null) {
				return ApiServer.fail("没有该期杂志！");
			}
			return zip(zips, annual, Store.issue(annual, id));
		});
	}


	static String name(JsonObject user) {
		return user.get("LoginName").getAsString();
	}

	/** The annuals that hold issues of the user's bookcase, in catalogue order. */
	static List<JsonObject> annuals(Store store, JsonObject user) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject annual : store.annuals()) {
			if (!issues(store, user, annual).isEmpty()) {
				list.add(annual);
			}
		}
		return list;
	}

	static List<JsonObject> issues(Store store, JsonObject user, JsonObject annual) {
		Set<Integer> bookcase = store.bookcase(user);
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement issue : annual.getAsJsonArray("issues")) {
			if (bookcase.contains(issue.getAsJsonObject().get("BookMonthlyID").getAsInt())) {
				list.add(issue.getAsJsonObject());
			}
		}
		return list;
	}

	/** An issue's zip: <id>.pdf, a one-page PDF, and <id>.txt, its title and contents; made once per server. */
	static byte[] zip(Map<Integer, byte[]> zips, JsonObject annual, JsonObject issue) throws java.io.IOException {
		int id = issue.get("BookMonthlyID").getAsInt();
		if (zips.containsKey(id)) {
			return zips.get(id);
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream text = new PDPageContentStream(document, page)) {
				text.beginText();
				text.setFont(PDType1Font.HELVETICA_BOLD, 24);
				text.newLineAtOffset(72, 700);
				text.showText("Issue " + id + " (" + annual.get("BookYear").getAsString() + ")");
				text.endText();
			}
			document.save(pdf);
		}
		StringBuilder txt = new StringBuilder(issue.get("BookMonthlyTitle").getAsString()).append('\n');
		for (JsonElement line : issue.getAsJsonArray("Catalog")) {
			txt.append(line.getAsString()).append('\n');
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(id + ".pdf"));
			zip.write(pdf.toByteArray());
			zip.putNextEntry(new ZipEntry(id + ".txt"));
			zip.write(txt.toString().getBytes(StandardCharsets.UTF_8));
		}
		zips.put(id, bytes.toByteArray());
		return zips.get(id);
	}
}
