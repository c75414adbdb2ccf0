/*
 * Server stand-in: the paths of the app's shop screens (Bookstore/*, Home/GetPreviewBook), the cover pictures
 * and the pay page it hands out. Free subscriptions and recoveries go into the user's bookcase (Store); an
 * order is kept here and its pay page (the WapPayUrl) always answers unpaid, so an order buys nothing.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

class ShopApi {

	static void register(ApiServer server) {
		Store store = server.store;
		List<JsonObject> orders = new ArrayList<>();

		server.on("Bookstore/GetBookCaseList", request -> {
			JsonObject user = store.auth(request);
			String series = request.param("BookSeriesidID"), name = request.param("SearchBookName").trim();
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject annual : store.annuals()) {
				if (annual.get("BookSeriesidID").getAsString().equals(series)
						&& annual.get("BookTitle").getAsString().contains(name)) {
					found.add(annual);
				}
			}
			int from = Math.max(1, Integer.parseInt(request.param("StartPageSize")));
			int to = Math.min(found.size(), Integer.parseInt(request.param("EndPageSize")));
			JsonArray page = new JsonArray();
			for (int i = from; i <= to; i++) {
				page.add(annual(store, user, found.get(i - 1), request.base()));
			}
			JsonObject data = new JsonObject();
			data.add("bookCaseAnnualEntityList", page);
			data.add("bookSeriesEntityList", store.catalogue.get("series"));
			return ApiServer.ok("", data);
		});

		server.on("Bookstore/Cover", request -> cover(Integer.parseInt(request.param("ID"))));

		server.on("Home/GetPreviewBook", request -> {
			String id = request.param("BookMonthlyID");
			JsonObject annual = store.annualOfIssue(Integer.parseInt(id));
			if (annual == null || !ApiServer.decrypt(request.param("CBCString")).equals(id + "|" + request.param("PlatformType"))) {
				return ApiServer.fail("参数错误");
			}
			JsonArray catalog = new JsonArray();
			for (JsonElement title : Store.issue(annual, Integer.parseInt(id)).getAsJsonArray("Catalog")) {
				JsonObject o = new JsonObject();
				o.addProperty("pageIndex", catalog.size() + 1);
				o.add("title", title);
				catalog.add(o);
			}
			JsonObject o = new JsonObject();
			o.add("catalog", catalog);
			return o;
		});

		server.on("Bookstore/SubscribeMonthlyBook", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			List<Integer> ids = ids(request);
			for (int id : ids) {
				JsonObject annual = store.annualOfIssue(id);
				if (annual == null || !Store.issue(annual, id).get("Free").getAsBoolean()) {
					return ApiServer.fail("该期杂志不是免费期刊！");
				}
			}
			if (ids.isEmpty() || store.bookcase(user).containsAll(ids)) {
				return ApiServer.fail("您已经订阅");
			}
			for (int id : ids) {
				store.addToBookcase(user, id);
			}
			return ApiServer.ok("订阅书刊成功!", null);
		});

		server.on("Bookstore/RecoverMonthlyBook", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			int id = Integer.parseInt(request.param("BookMonthlyID"));
			if (!store.bought(user).contains(id)) {
				return ApiServer.fail("您尚未订阅该期杂志！");
			}
			store.addToBookcase(user, id);
			return ApiServer.ok("已恢复到书架", null);
		});

		server.on("Bookstore/CreateOrder", request -> {
			JsonObject user = store.auth(request);
			if (user == null) {
				return ApiServer.fail("用户名或密码错误！");
			}
			JsonObject annual = store.annual(Integer.parseInt(request.param("CategoryId")));
			if (annual == null) {
				return ApiServer.fail("没有该杂志！");
			}
			boolean year = Boolean.parseBoolean(request.param("IsBookAllYear"));
			List<Integer> ids = new ArrayList<>();
			BigDecimal amount = BigDecimal.ZERO;
			if (year) {
				for (JsonElement issue : annual.getAsJsonArray("issues")) {
					ids.add(issue.getAsJsonObject().get("BookMonthlyID").getAsInt());
				}
				amount = new BigDecimal(annual.get("AndroidYearPrice").getAsString());
			} else {
				Set<Integer> bought = store.bought(user);
				for (int id : ids(request)) {
					JsonObject issue = Store.issue(annual, id);
					if (issue == null || issue.get("Free").getAsBoolean() || bought.contains(id)) {
						return ApiServer.fail("所选期刊不能订购！");
					}
					ids.add(id);
					amount = amount.add(new BigDecimal(issue.get("AndroidBookMonthlyPrice").getAsString()));
				}
			}
			if (ids.isEmpty()) {
				return ApiServer.fail("请选择需要订阅的期刊");
			}
			JsonObject order = new JsonObject();
			order.addProperty("OrderNo", orders.size() + 1);
			order.add("LoginName", user.get("LoginName"));
			order.addProperty("Title", annual.get("BookTitle").getAsString() + " " + annual.get("BookYear").getAsString()
					+ (year ? "年全年" : "年" + ids.size() + "期"));
			order.addProperty("Amount", amount.setScale(2).toPlainString());
			order.addProperty("IsPay", request.param("IsPay"));
			order.add("BookMonthlyIDList", JsonParser.parseString(ids.toString()));
			orders.add(order);
			JsonObject data = new JsonObject();
			data.addProperty("WapPayUrl", request.base() + "Bookstore/WapPay?OrderNo=" + orders.size() + "&LoginName="
					+ user.get("LoginName").getAsString() + "&BookMonthlyIDList=" + ids.toString().replaceAll("[\\[\\] ]", ""));
			return ApiServer.ok("", data);
		});

		// the pay page (billing cannot be had): it shows the order and answers unpaid
		server.on("Bookstore/WapPay", request -> {
			int no = Integer.parseInt(request.param("OrderNo"));
			JsonObject order = no >= 1 && no <= orders.size() ? orders.get(no - 1) : null;
			return "<html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
					+ (order == null ? "<p>订单不存在</p>" : "<p>订单" + no + "：" + order.get("Title").getAsString()
							+ "</p><p>金额：￥" + order.get("Amount").getAsString() + "</p>")
					+ "<p>支付未完成</p><script>location.href='JS2OCERROR://button:back';</script></body></html>";
		});
	}

	/** BookMonthlyIDList: a JSON array of ids (the app sends them as numbers or strings). */
	static List<Integer> ids(ApiServer.Request request) {
		List<Integer> ids = new ArrayList<>();
		JsonElement list = request.params().get("BookMonthlyIDList");
		if (list != null && list.isJsonArray()) {
			for (JsonElement id : list.getAsJsonArray()) {
				ids.add(Integer.parseInt(id.getAsString().trim()));
			}
		}
		return ids;
	}

	/** An annual as the shop lists it, with its issues as the user sees them (subscribed, recoverable). */
	static JsonObject annual(Store store, JsonObject user, JsonObject annual, String base) {
		Set<Integer> bookcase = user == null ? java.util.Collections.emptySet() : store.bookcase(user);
		Set<Integer> bought = user == null ? java.util.Collections.emptySet() : store.bought(user);
		boolean newest = true;
		for (JsonObject other : store.annuals()) {
			newest &= !other.get("BookTitle").equals(annual.get("BookTitle"))
					|| other.get("BookYear").getAsInt() <= annual.get("BookYear").getAsInt();
		}
		JsonArray issues = annual.getAsJsonArray("issues");
		JsonObject last = issues.get(issues.size() - 1).getAsJsonObject();
		JsonArray months = new JsonArray();
		boolean all = true;
		for (JsonElement element : issues) {
			JsonObject issue = element.getAsJsonObject();
			int id = issue.get("BookMonthlyID").getAsInt();
			all &= bought.contains(id);
			JsonObject o = new JsonObject();
			o.add("BookMonthlyID", issue.get("BookMonthlyID"));
			o.add("BookMonthly", issue.get("BookMonthly"));
			o.add("BookMonthlyTitle", issue.get("BookMonthlyTitle"));
			o.add("BookYear", annual.get("BookYear"));
			o.addProperty("IsDownload", bookcase.contains(id));
			o.addProperty("DownloadCount", 0);
			o.addProperty("FilePath", id + "month.zip");
			o.addProperty("FileSize", "");
			o.addProperty("FileType", "zip");
			o.addProperty("IsNew", newest && issue == last);
			o.add("BookMonthlyCreateDate", issue.get("CreateDate"));
			o.add("AndroidBookMonthlyPrice", issue.get("AndroidBookMonthlyPrice"));
			o.addProperty("PicPath", base + "Bookstore/Cover?ID=" + id);
			o.addProperty("IsPreview", true);
			o.addProperty("IsSubscribe", bought.contains(id));
			o.add("NewIsFree", issue.get("Free"));
			o.addProperty("IsFree", issue.get("Free").getAsBoolean() ? 1 : 0);
			o.addProperty("IsRecover", bought.contains(id) && !bookcase.contains(id));
			months.add(o);
		}
		JsonObject o = new JsonObject();
		for (String key : new String[] { "BookID", "BookYear", "BookTitle", "BookSeriesidID", "CategoryDesc",
				"AndroidYearPrice", "IsOpenAndroidYearPrice" }) {
			o.add(key, annual.get(key));
		}
		o.add("BookDate", last.get("CreateDate"));
		o.addProperty("BookYearsMonth", annual.get("BookYear").getAsString() + "年" + last.get("BookMonthly").getAsString());
		o.addProperty("IsNew", newest);
		o.addProperty("PicPath", base + "Bookstore/Cover?ID=" + annual.get("BookID").getAsString());
		o.addProperty("IsSubscribedFullYear", all);
		o.add("BookCaseMonthlyEntity", months);
		return o;
	}

	/** A generated cover picture (PNG) for an annual or an issue: a colour of its own with a title band. */
	static byte[] cover(int id) throws java.io.IOException {
		BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.8f));
		g.fillRect(0, 0, 90, 120);
		g.setColor(Color.WHITE);
		g.fillRect(10, 20, 70, 24);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
