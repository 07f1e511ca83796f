// Replaces the shop server for runs and tests here: serves /babiserver-1.0/ on 127.0.0.1:8201 from
// the data in shop-data.txt, keeping sessions, carts, reports, complaints and ratings in memory.
package babiserver;

import static babiserver.Json.obj;

import babiserver.ShopData.Complaint;
import babiserver.ShopData.Marking;
import babiserver.ShopData.Notice;
import babiserver.ShopData.Product;
import babiserver.ShopData.Report;
import babiserver.ShopData.User;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public final class ShopServer {

	private static final String ROOT = "/babiserver-1.0";
	private static final String COOKIE = "JSESSIONID";

	/** Everything the server knows; replaced by reset(), read and changed only under the class lock. */
	private static ShopData data;

	private ShopServer() {
	}

	/**
	 * Starts the server if this JVM has not yet and, on every call, restores the data file's state.
	 * Robolectric loads this class once per sandbox: the first copy to start serves the port and
	 * leaves its reset in the platform MBean server, where every copy finds it.
	 */
	public static synchronized void start() {
		try {
			MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName("babiserver:type=ShopServer");
			if (!beans.isRegistered(name)) {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8201), 0);
				server.createContext(ROOT + "/", ShopServer::handle);
				server.setExecutor(Executors.newFixedThreadPool(8));
				server.start();
				Runnable reset = ShopServer::reset;
				beans.registerMBean(new StandardMBean(reset, Runnable.class), name);
			}
			beans.invoke(name, "run", null, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized void reset() {
		data = ShopData.load();
	}

	/** One call: its user (null before login), its session id and its parameters in order. */
	private static final class Request {
		User user;
		String sessionId;
		final List<String[]> params = new ArrayList<>();

		String get(String name) {
			for (String[] pair : params) {
				if (pair[0].equals(name)) {
					return pair[1];
				}
			}
			return "";
		}

		List<String> all(String name) {
			List<String> values = new ArrayList<>();
			for (String[] pair : params) {
				if (pair[0].equals(name)) {
					values.add(pair[1]);
				}
			}
			return values;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body = "";
		try {
			Request request = new Request();
			decode(exchange.getRequestURI().getRawQuery(), request.params);
			decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), request.params);
			request.sessionId = sessionId(exchange);
			String path = exchange.getRequestURI().getPath().substring(ROOT.length());
			Object answer;
			synchronized (ShopServer.class) {
				String userId = data.sessions.get(request.sessionId);
				request.user = userId == null ? null : data.users.get(userId);
				if (path.equals("/login.htm")) {
					request.user = null;
					answer = login(request);
					if (request.user != null) {
						exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + request.sessionId + "; Path=/");
					}
				} else if (request.user == null) {
					answer = null;
					status = 403;
				} else {
					answer = route(path, request);
					if (answer == null) {
						status = 404;
					}
				}
			}
			if (answer != null) {
				body = Json.write(answer);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void decode(String text, List<String[]> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String part : text.split("&")) {
			int eq = part.indexOf('=');
			String name = eq < 0 ? part : part.substring(0, eq);
			String value = eq < 0 ? "" : part.substring(eq + 1);
			params.add(new String[] { URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8) });
		}
	}

	private static String sessionId(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.strip().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE)) {
					return pair[1];
				}
			}
		}
		return null;
	}

	private static Object route(String path, Request r) {
		return switch (path) {
		case "/logout.htm" -> logout(r);
		case "/modifyPwd.htm" -> modifyPwd(r);
		case "/getUserInfo.htm" -> userInfo(r.user);
		case "/sync/syncProduct.htm" -> syncProduct(r);
		case "/sync/syncParam.htm" -> obj("orderWaiGouTime", data.params.get("orderWaiGouTime"),
				"orderFeiWaiGouTime", data.params.get("orderFeiWaiGouTime"));
		case "/cart/addCartItem.htm" -> addCartItem(r);
		case "/cart/deleteCartItem.htm" -> deleteCartItem(r);
		case "/cart/clearCart.htm" -> clearCart(r);
		case "/cart/getCartItemQuantity.htm" -> obj("result", cart(r).size());
		case "/cart/getCartItems.htm" -> getCartItems(r);
		case "/cart/getYesterdayReport.htm" -> getYesterdayReport(r);
		case "/report/reportOrder.htm" -> report(r, "order", r.all("productId"), r.all("productNum"));
		case "/report/reportSale.htm" -> report(r, "sale", r.all("productId"), r.all("productNum"));
		case "/report/reportStock.htm" -> report(r, "stock", r.all("productId"), r.all("productNum"));
		case "/report/reportFee.htm" -> report(r, "fee", r.all("feeId"), r.all("feeAmount"));
		case "/report/reportComplain.htm" -> reportComplain(r);
		case "/query/getYesterdayReportOrder.htm" -> obj("result", reportRows(r, "order", today(), today()));
		case "/query/queryOrder.htm" -> queryReports(r, "order");
		case "/query/querySale.htm" -> queryReports(r, "sale");
		case "/query/queryStock.htm" -> queryReports(r, "stock");
		case "/query/queryFee.htm" -> queryReports(r, "fee");
		case "/query/queryComplain.htm" -> queryComplain(r);
		case "/query/markingTimesInWeek.htm" -> markingTimesInWeek(r);
		case "/query/queryMarking.htm" -> queryMarking(r);
		case "/query/getOrderQuantity.htm" -> getOrderQuantity(r);
		case "/marking/markingSystem.htm" -> markingSystem(r);
		case "/notice/checkNotice.htm" -> checkNotice(r);
		case "/notice/checkReportStatus.htm" -> checkReportStatus(r);
		case "/notice/checkComplainStatus.htm" -> checkComplainStatus(r);
		default -> null;
		};
	}

	// Account

	private static Object login(Request r) {
		User user = data.users.get(r.get("userId"));
		if (user == null || !user.password.equals(r.get("password"))) {
			return obj("result", "false", "message", "用户名或密码错误");
		}
		String uniqueId = r.get("uniqueId");
		boolean otherDevice = !user.lastUniqueId.isEmpty() && !user.lastUniqueId.equals(uniqueId);
		String lastLoginTime = user.lastLoginTime;
		user.lastUniqueId = uniqueId;
		user.lastLoginTime = now();
		r.user = user;
		r.sessionId = UUID.randomUUID().toString().replace("-", "");
		data.sessions.put(r.sessionId, user.id);
		return obj("result", "true", "message", "登录成功", "type", data.stores.get(user.storeId).type,
				"deviceStatus", otherDevice ? "1" : "0", "lastLoginTime", lastLoginTime);
	}

	private static Object logout(Request r) {
		data.sessions.remove(r.sessionId);
		return obj("result", "true");
	}

	private static Object modifyPwd(Request r) {
		String password = r.get("newPwd");
		if (password.isEmpty()) {
			return obj("result", "false", "message", "新密码不能为空");
		}
		r.user.password = password;
		return obj("result", "true", "message", "密码修改成功");
	}

	private static Object userInfo(User u) {
		ShopData.Store s = data.stores.get(u.storeId);
		return obj("userInfo", obj("storeId", s.id, "storeCode", s.code, "storeName", s.name,
				"user_id", u.id, "user_name", u.name, "user_phone", u.phone,
				"supervisor", s.supervisor, "supervisor_phone", s.supervisorPhone,
				"report_sale", u.reportSale, "report_fee", u.reportFee, "report_stock", u.reportStock,
				"storeType", s.storeType, "orgPath", s.orgPath, "role_id", u.roleId, "role_name", u.roleName));
	}

	// Products and categories: only what was updated after the times given (none given: all).

	private static Object syncProduct(Request r) {
		String productTime = r.get("productUpdateTime");
		String categoryTime = r.get("categoryUpdateTime");
		List<Object> products = new ArrayList<>();
		for (Product p : data.products.values()) {
			if (p.updateTime.compareTo(productTime) > 0) {
				products.add(obj("id", p.id, "active", p.active, "code", p.code, "countLimit", p.countLimit,
						"multiple", p.multiple, "name", p.name, "unit", p.unit, "updateTime", p.updateTime,
						"category", category(p.categoryId).name, "categoryId", Integer.valueOf(p.categoryId),
						"isSelectStore", p.storeIds.isEmpty() ? "0" : "1",
						"storeIds", ints(p.storeIds), "factoryIds", ints(p.factoryIds)));
			}
		}
		List<Object> categories = new ArrayList<>();
		for (ShopData.Category c : data.categories) {
			if (c.updateTime.compareTo(categoryTime) > 0) {
				boolean leaf = data.categories.stream().noneMatch(child -> child.parentId.equals(c.id));
				categories.add(obj("id", Integer.valueOf(c.id), "isLeaf", leaf ? "Y" : "N", "name", c.name,
						"updateTime", c.updateTime, "parentId", c.parentId));
			}
		}
		return obj("product", products, "category", categories);
	}

	private static ShopData.Category category(String id) {
		return data.categories.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow();
	}

	private static List<Integer> ints(List<String> values) {
		return values.stream().map(Integer::valueOf).toList();
	}

	// Carts, one per shop and cart name; adding sets a product's quantity.

	private static Map<Integer, String> cart(Request r) {
		return data.carts.computeIfAbsent(r.user.storeId + "/" + r.get("cartName"), k -> new LinkedHashMap<>());
	}

	private static Object addCartItem(Request r) {
		List<String> ids = r.all("productId");
		List<String> quantities = r.all("quantity");
		Map<Integer, String> cart = cart(r);
		for (int i = 0; i < ids.size(); i++) {
			cart.put(Integer.valueOf(ids.get(i)), quantities.get(i));
		}
		return obj("result", "true");
	}

	private static Object deleteCartItem(Request r) {
		cart(r).remove(Integer.valueOf(r.get("productId")));
		return obj("result", "true");
	}

	private static Object clearCart(Request r) {
		cart(r).clear();
		return obj("result", "true");
	}

	private static Object getCartItems(Request r) {
		List<Object> items = new ArrayList<>();
		cart(r).forEach((id, quantity) -> items.add(obj("product_id", id, "quantity", quantity)));
		return obj("result", items);
	}

	/** The report of the cart's kind made yesterday: for the order cart, the order delivered today. */
	private static Object getYesterdayReport(Request r) {
		String kind = r.get("cartName").replace("_cart", "");
		LocalDate day = dayOf(kind, today().minusDays(1));
		List<Object> rows = new ArrayList<>();
		for (Report report : reports(r, kind, day, day)) {
			rows.add(obj("product", data.products.get(report.productId).name, "quantity", quantity(report)));
		}
		return obj("result", rows);
	}

	// Reports: an order is for the next day, the others for today. Re-submitting a product for the
	// same day changes its row and sets update_time.

	/** The day a report made on the given day is for. */
	private static LocalDate dayOf(String kind, LocalDate madeOn) {
		return kind.equals("order") ? madeOn.plusDays(1) : madeOn;
	}

	private static Object report(Request r, String kind, List<String> ids, List<String> quantities) {
		if (ids.isEmpty() || ids.size() != quantities.size()) {
			return obj("result", "false", "message", "没有上报的数据");
		}
		for (int i = 0; i < ids.size(); i++) {
			if (!data.products.containsKey(Integer.valueOf(ids.get(i)))) {
				return obj("result", "false", "message", "产品不存在:" + ids.get(i));
			}
			try {
				if (kind.equals("fee")) {
					quantities.set(i, new BigDecimal(quantities.get(i)).setScale(2, RoundingMode.HALF_UP).toPlainString());
				} else if (Integer.parseInt(quantities.get(i)) < 0) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				return obj("result", "false", "message", "数量不正确:" + quantities.get(i));
			}
		}
		LocalDate day = dayOf(kind, today());
		String now = LocalDateTime.now().withNano(0).format(ShopData.TIME);
		for (int i = 0; i < ids.size(); i++) {
			int productId = Integer.parseInt(ids.get(i));
			Report report = reports(r, kind, day, day).stream()
					.filter(x -> x.productId == productId).findFirst().orElse(null);
			if (report == null) {
				report = new Report();
				report.storeId = r.user.storeId;
				report.kind = kind;
				report.date = day;
				report.productId = productId;
				report.updateTime = "";
				report.createTime = now;
				data.reports.add(report);
			} else {
				report.updateTime = now;
			}
			report.quantity = quantities.get(i);
		}
		return obj("result", "true", "message", "上报成功");
	}

	/** The shop's reports of a kind for the days from..to, oldest first. */
	private static List<Report> reports(Request r, String kind, LocalDate from, LocalDate to) {
		return data.reports.stream()
				.filter(x -> x.storeId == r.user.storeId && x.kind.equals(kind))
				.filter(x -> !x.date.isBefore(from) && !x.date.isAfter(to))
				.sorted(Comparator.comparing((Report x) -> x.date).thenComparing(x -> x.createTime))
				.toList();
	}

	private static Object quantity(Report report) {
		return report.kind.equals("fee") ? report.quantity : Integer.valueOf(report.quantity);
	}

	private static List<Object> reportRows(Request r, String kind, LocalDate from, LocalDate to) {
		List<Object> rows = new ArrayList<>();
		for (Report report : reports(r, kind, from, to)) {
			Product p = data.products.get(report.productId);
			if (kind.equals("fee")) {
				rows.add(obj("product", p.name, "money", report.quantity));
			} else {
				rows.add(obj("product", p.name, "quantity", quantity(report), "unit", p.unit,
						"create_time", report.createTime, "update_time", emptyToNull(report.updateTime)));
			}
		}
		return rows;
	}

	private static Object queryReports(Request r, String kind) {
		return obj("result", reportRows(r, kind, date(r.get("startDate")), date(r.get("endDate"))));
	}

	/** The shop's order quantity of a product (by name) for today: what yesterday's order brings. */
	private static Object getOrderQuantity(Request r) {
		int quantity = 0;
		for (Report report : reports(r, "order", today(), today())) {
			if (data.products.get(report.productId).name.equals(r.get("product"))) {
				quantity += Integer.parseInt(report.quantity);
			}
		}
		return obj("quantity", quantity);
	}

	// Complaints: per row productId, productNum, factory, matter, remark, type, then source; a
	// complaint not about a product comes without productId. A new row starts at a name that the
	// current row already has.

	private static Object reportComplain(Request r) {
		List<Map<String, String>> rows = new ArrayList<>();
		Map<String, String> row = null;
		for (String[] pair : r.params) {
			if (pair[0].equals("source")) {
				continue;
			}
			if (row == null || row.containsKey(pair[0])) {
				row = new LinkedHashMap<>();
				rows.add(row);
			}
			row.put(pair[0], pair[1]);
		}
		if (rows.isEmpty()) {
			return obj("result", "false", "message", "没有投诉内容");
		}
		for (Map<String, String> fields : rows) {
			String productId = fields.getOrDefault("productId", "");
			if (!productId.isEmpty() && !data.products.containsKey(Integer.valueOf(productId))) {
				return obj("result", "false", "message", "产品不存在:" + productId);
			}
		}
		int id = data.complaints.stream().mapToInt(c -> c.id).max().orElse(0);
		for (Map<String, String> fields : rows) {
			Complaint c = new Complaint();
			c.id = ++id;
			c.storeId = r.user.storeId;
			c.createTime = now();
			c.productId = fields.getOrDefault("productId", "");
			c.type = fields.getOrDefault("type", c.productId.isEmpty() ? "2" : "0");
			c.quantity = fields.getOrDefault("productNum", "");
			c.factory = fields.getOrDefault("factory", "");
			c.matter = fields.getOrDefault("matter", "");
			c.remark = fields.getOrDefault("remark", "");
			c.status = "待核实";
			c.checkSuggestion = c.payPrice = c.payQuantity = c.payAmount = c.payResult = "";
			data.complaints.add(c);
		}
		return obj("result", "true", "message", "投诉提交成功");
	}

	private static Object queryComplain(Request r) {
		List<String> ids = r.all("complainId");
		String status = r.get("status");
		List<Object> rows = new ArrayList<>();
		List<Complaint> newestFirst = new ArrayList<>(data.complaints);
		newestFirst.sort(Comparator.comparing((Complaint c) -> c.createTime).reversed());
		for (Complaint c : newestFirst) {
			boolean wanted;
			if (!ids.isEmpty()) {
				wanted = ids.contains(String.valueOf(c.id));
			} else {
				LocalDate day = LocalDate.parse(c.createTime.substring(0, 10));
				wanted = !day.isBefore(date(r.get("startDate"))) && !day.isAfter(date(r.get("endDate")))
						&& (status.isEmpty() || status.equals("全部") || status.equals(c.status));
			}
			if (wanted && c.storeId == r.user.storeId) {
				Product p = c.productId.isEmpty() ? null : data.products.get(Integer.valueOf(c.productId));
				rows.add(obj("complainType", switch (c.type) {
				case "0" -> "产品投诉";
				case "1" -> "异物投诉";
				default -> "非产品投诉";
				}, "product", p == null ? null : p.name, "createTime", c.createTime,
						"quantity", c.quantity.isEmpty() ? null : Integer.valueOf(c.quantity),
						"unit", p == null ? null : p.unit, "factory", emptyToNull(c.factory),
						"matter", emptyToNull(c.matter), "remark", emptyToNull(c.remark), "status", c.status,
						"checkSuggestion", emptyToNull(c.checkSuggestion), "payPrice", emptyToNull(c.payPrice),
						"payQuantity", c.payQuantity.isEmpty() ? null : Integer.valueOf(c.payQuantity),
						"payAmount", emptyToNull(c.payAmount), "payResult", emptyToNull(c.payResult)));
			}
		}
		return obj("result", rows);
	}

	// Ratings: gener 1 is delivery, 2 supervision.

	private static Object markingSystem(Request r) {
		Marking m = new Marking();
		m.storeId = r.user.storeId;
		m.gener = r.get("gener");
		try {
			m.score = Integer.parseInt(r.get("score"));
		} catch (NumberFormatException e) {
			return obj("result", "false", "message", "评分不正确");
		}
		m.remark = r.get("remark");
		m.createTime = now();
		data.markings.add(m);
		return obj("result", "true", "message", "评分已提交");
	}

	/** This week's (Monday to Sunday) ratings of the kind. */
	private static Object markingTimesInWeek(Request r) {
		LocalDate monday = today().with(DayOfWeek.MONDAY);
		long times = markings(r).stream()
				.map(m -> LocalDate.parse(m.createTime.substring(0, 10)))
				.filter(day -> !day.isBefore(monday) && day.isBefore(monday.plusDays(7)))
				.count();
		return obj("times", times);
	}

	/** The kind's ratings in a month given as yyyy-MM; create_time ends in ".0", which the app cuts. */
	private static Object queryMarking(Request r) {
		String[] month = r.get("month").split("-");
		String prefix = String.format("%s-%02d", month[0], Integer.parseInt(month[1]));
		List<Object> rows = new ArrayList<>();
		for (Marking m : markings(r)) {
			if (m.createTime.startsWith(prefix)) {
				rows.add(obj("create_time", m.createTime + ".0", "score", m.score, "remark", m.remark));
			}
		}
		return obj("result", rows);
	}

	private static List<Marking> markings(Request r) {
		return data.markings.stream()
				.filter(m -> m.storeId == r.user.storeId && m.gener.equals(r.get("gener")))
				.sorted(Comparator.comparing(m -> m.createTime))
				.toList();
	}

	// Polling: each notice, failed report and complaint status change is handed out once per shop.

	private static Object checkNotice(Request r) {
		List<Object> rows = new ArrayList<>();
		for (Notice n : data.notices) {
			if (n.storeId == r.user.storeId && !n.handedOut) {
				n.handedOut = true;
				rows.add(obj("title", n.title, "url", n.url, "publishTime", n.publishTime));
			}
		}
		return obj("result", rows);
	}

	private static Object checkReportStatus(Request r) {
		List<Object> rows = new ArrayList<>();
		data.failedReports.removeIf(f -> {
			if (f.storeId != r.user.storeId) {
				return false;
			}
			rows.add(obj("reportType", f.reportType));
			return true;
		});
		return obj("result", rows);
	}

	private static Object checkComplainStatus(Request r) {
		List<Object> ids = new ArrayList<>();
		for (Complaint c : data.complaints) {
			if (c.storeId == r.user.storeId && c.changed) {
				c.changed = false;
				ids.add(c.id);
			}
		}
		return obj("complainIds", ids);
	}

	// Dates

	private static LocalDate today() {
		return LocalDate.now();
	}

	private static String now() {
		return LocalDateTime.now().format(ShopData.TIME);
	}

	/** A date as the app sends it, yyyy-MM-dd (single-digit month or day accepted). */
	private static LocalDate date(String text) {
		return LocalDate.parse(text, DateTimeFormatter.ofPattern("yyyy-M-d"));
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}
}
