// Replaces the shop server for runs and tests here: the shop's data, read from shop-data.txt,
// and everything the server keeps in memory until the next ShopServer.start().
package babiserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShopData {

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static final class User {
		String id, password, name, phone, reportSale, reportFee, reportStock, roleName;
		String lastUniqueId, lastLoginTime;
		int storeId, roleId;
	}

	static final class Store {
		int id;
		String code, name, supervisor, supervisorPhone, storeType, orgPath, type;
	}

	static final class Category {
		String id, parentId, name, updateTime;
	}

	static final class Product {
		int id, countLimit, multiple;
		String categoryId, code, name, unit, active, updateTime;
		List<String> storeIds, factoryIds;
	}

	static final class Notice {
		int storeId;
		String title, url, publishTime;
		boolean handedOut;
	}

	static final class FailedReport {
		int storeId;
		String reportType;
	}

	static final class Complaint {
		int id, storeId;
		String createTime, type, productId, quantity, factory, matter, remark, status;
		String checkSuggestion, payPrice, payQuantity, payAmount, payResult;
		boolean changed;
	}

	/** One product's line of a report; date is the day it is for (an order's: the delivery day). */
	static final class Report {
		int storeId, productId;
		String kind, quantity, createTime, updateTime;
		LocalDate date;
	}

	static final class Marking {
		int storeId, score;
		String gener, createTime, remark;
	}

	final Map<String, String> params = new HashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<Integer, Store> stores = new HashMap<>();
	final List<Category> categories = new ArrayList<>();
	final Map<Integer, Product> products = new LinkedHashMap<>();
	final List<Notice> notices = new ArrayList<>();
	final List<FailedReport> failedReports = new ArrayList<>();
	final List<Complaint> complaints = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();
	final List<Marking> markings = new ArrayList<>();
	/** Session id to user id. */
	final Map<String, String> sessions = new HashMap<>();
	/** "storeId/cartName" to product id and quantity, in the order added. */
	final Map<String, Map<Integer, String>> carts = new HashMap<>();

	static ShopData load() {
		ShopData data = new ShopData();
		try (InputStream in = ShopData.class.getResourceAsStream("shop-data.txt")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.strip();
				if (!line.isEmpty() && !line.startsWith("#")) {
					data.add(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return data;
	}

	private void add(String[] f) {
		switch (f[0]) {
		case "param" -> params.put(f[1], f[2]);
		case "store" -> {
			Store s = new Store();
			s.id = Integer.parseInt(f[1]);
			s.code = f[2];
			s.name = f[3];
			s.supervisor = f[4];
			s.supervisorPhone = f[5];
			s.storeType = f[6];
			s.orgPath = f[7];
			s.type = f[8];
			stores.put(s.id, s);
		}
		case "user" -> {
			User u = new User();
			u.id = f[1];
			u.password = f[2];
			u.storeId = Integer.parseInt(f[3]);
			u.name = f[4];
			u.phone = f[5];
			u.reportSale = f[6];
			u.reportFee = f[7];
			u.reportStock = f[8];
			u.roleId = Integer.parseInt(f[9]);
			u.roleName = f[10];
			u.lastUniqueId = f[11];
			u.lastLoginTime = time(f[12]);
			users.put(u.id, u);
		}
		case "category" -> {
			Category c = new Category();
			c.id = f[1];
			c.parentId = f[2];
			c.name = f[3];
			c.updateTime = f[4];
			categories.add(c);
		}
		case "product" -> {
			Product p = new Product();
			p.id = Integer.parseInt(f[1]);
			p.categoryId = f[2];
			p.code = f[3];
			p.name = f[4];
			p.unit = f[5];
			p.countLimit = Integer.parseInt(f[6]);
			p.multiple = Integer.parseInt(f[7]);
			p.active = f[8];
			p.updateTime = f[9];
			p.storeIds = list(f[10]);
			p.factoryIds = list(f[11]);
			products.put(p.id, p);
		}
		case "notice" -> {
			Notice n = new Notice();
			n.storeId = Integer.parseInt(f[1]);
			n.title = f[2];
			n.url = f[3];
			n.publishTime = time(f[4]);
			notices.add(n);
		}
		case "failed" -> {
			FailedReport r = new FailedReport();
			r.storeId = Integer.parseInt(f[1]);
			r.reportType = f[2];
			failedReports.add(r);
		}
		case "complain" -> {
			Complaint c = new Complaint();
			c.id = Integer.parseInt(f[1]);
			c.storeId = Integer.parseInt(f[2]);
			c.createTime = time(f[3]);
			c.type = f[4];
			c.productId = f[5];
			c.quantity = f[6];
			c.factory = f[7];
			c.matter = f[8];
			c.remark = f[9];
			c.status = f[10];
			c.checkSuggestion = f[11];
			c.payPrice = f[12];
			c.payQuantity = f[13];
			c.payAmount = f[14];
			c.payResult = f[15];
			c.changed = f[16].equals("Y");
			complaints.add(c);
		}
		case "report" -> {
			Report r = new Report();
			r.storeId = Integer.parseInt(f[1]);
			r.kind = f[2];
			r.date = LocalDate.parse(time(f[3]).substring(0, 10));
			r.productId = Integer.parseInt(f[4]);
			r.quantity = f[5];
			r.createTime = time(f[6]);
			r.updateTime = time(f[7]);
			reports.add(r);
		}
		case "marking" -> {
			Marking m = new Marking();
			m.storeId = Integer.parseInt(f[1]);
			m.gener = f[2];
			m.createTime = time(f[3]);
			m.score = Integer.parseInt(f[4]);
			m.remark = f[5];
			markings.add(m);
		}
		default -> throw new IllegalArgumentException("unknown line in shop-data.txt: " + String.join("|", f));
		}
	}

	private static List<String> list(String field) {
		return field.isEmpty() ? List.of() : Arrays.asList(field.split(","));
	}

	/**
	 * Turns a date of the data file into "yyyy-MM-dd HH:mm:ss": "d-1 09:10:00" is yesterday at
	 * 09:10, "d+0" today at 00:00, "m-1/10 08:00:00" the 10th of last month; any other text is
	 * kept as it is, and an empty field stays empty.
	 */
	static String time(String field) {
		if (field.isEmpty() || !(field.startsWith("d") || field.startsWith("m"))) {
			return field;
		}
		String[] parts = field.split(" ");
		LocalDate day;
		if (parts[0].startsWith("d")) {
			day = LocalDate.now().plusDays(Integer.parseInt(parts[0].substring(1)));
		} else {
			String[] monthDay = parts[0].substring(1).split("/");
			day = LocalDate.now().withDayOfMonth(1).plusMonths(Integer.parseInt(monthDay[0]))
					.withDayOfMonth(Integer.parseInt(monthDay[1]));
		}
		LocalTime time = parts.length > 1 ? LocalTime.parse(parts[1]) : LocalTime.MIDNIGHT;
		return LocalDateTime.of(day, time).format(TIME);
	}
}
