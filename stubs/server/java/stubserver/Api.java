// Stand-in for the app's server: the actions of appUser.do, managerUser.do, upload.do and help.jsp,
// done on data kept in memory and seeded from seed.json (accounts, the six reference ranges, the help
// text). Replies are JSON {status (0 = success), msg, obj | pageInfo + list | object} as the app reads them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Api {

	private static final int PAGE_SIZE = 10;
	/** the measurements; index + 1 is the standardCode of their reference range */
	private static final String[] FIELDS = { "systolic", "disastolic", "pulse", "oxygen", "temperature", "bloodSugar" };
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final ZoneId ZONE = ZoneId.systemDefault();

	private final JsonArray mAccounts;
	private final JsonArray mStandards;
	private final String mHelp;
	private final List<JsonObject> mCustomers = new ArrayList<>();
	private final List<JsonObject> mChecks = new ArrayList<>();
	private final Set<String> mLoggedOut = new HashSet<>();
	private final Map<String, byte[]> mUploads = new LinkedHashMap<>();
	private long mNextUserId = 1;
	private long mNextCheckId = 1;

	Api() {
		try (Reader in = new InputStreamReader(Api.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)) {
			JsonObject seed = JsonParser.parseReader(in).getAsJsonObject();
			mAccounts = seed.getAsJsonArray("accounts");
			mStandards = seed.getAsJsonArray("standards");
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>帮助</title></head><body>");
			for (JsonElement p : seed.getAsJsonArray("help"))
				html.append("<p>").append(p.getAsString()).append("</p>");
			mHelp = html.append("</body></html>").toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static JsonObject reply(int status, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		o.addProperty("msg", msg);
		return o;
	}

	/** The answer to one request (JSON, or HTML for help.jsp); null for an unknown path */
	synchronized String handle(String name, ApiServer.Request r) {
		Map<String, String> p = r.params;
		String action = p.getOrDefault("action", "");
		if (name.equals("help.jsp"))
			return mHelp;
		if (!Arrays.asList("appUser.do", "managerUser.do", "upload.do").contains(name))
			return null;
		if (name.equals("appUser.do") && action.equals("login"))
			return login(p).toString();
		JsonObject a = account(r);
		if (a == null && (r.headers.containsKey("openid") || !name.equals("upload.do")))
			return reply(901, "登录超时，请重新登录").toString();
		switch (name + "?" + action) {
		case "appUser.do?logout":
			mLoggedOut.add(str(a, "openId"));
			return reply(0, "退出成功").toString();
		case "appUser.do?changePassword":
			return changePassword(a, p).toString();
		case "managerUser.do?queryUserByPage":
			return queryUserByPage(a, p).toString();
		case "managerUser.do?addUser":
		case "managerUser.do?updateUser":
			return saveUser(a, p, action.equals("addUser")).toString();
		case "managerUser.do?deleteUser":
			return deleteUser(a, p).toString();
		case "managerUser.do?queryHealthCheckByPageInfo":
			return queryChecks(a, p).toString();
		case "managerUser.do?queryCheckReportDetail":
			return checkDetail(a, p).toString();
		case "managerUser.do?addHealthCHeck":
			return addCheck(a, p).toString();
		case "managerUser.do?queryUserChartData":
			return chartData(a, p).toString();
		case "upload.do?uploadFile":
			return upload(a, r).toString();
		default:
			return reply(1, "未知的操作: " + action).toString();
		}
	}

	// ---- appUser.do

	private JsonObject login(Map<String, String> p) {
		JsonObject a = find(mAccounts, "userName", p.get("userName"));
		if (a == null || !str(a, "password").equalsIgnoreCase(p.getOrDefault("password", "")))
			return reply(100, "用户名或密码错误");
		if (a.has("disabled") && a.get("disabled").getAsBoolean())
			return reply(101, "账号已被禁用");
		mLoggedOut.remove(str(a, "openId"));
		JsonObject user = a.deepCopy();
		user.remove("password");
		user.remove("disabled");
		JsonObject res = reply(0, "登录成功");
		res.add("obj", user);
		return res;
	}

	/**
	 * The calling account: by the openId header, checked against the signature the app makes (MD5 of the
	 * sorted "nonceStr=..&openId=..&timestamp=.." followed by the userSecret), or else by the openId
	 * parameter. Null when unknown, badly signed or logged out.
	 */
	private JsonObject account(ApiServer.Request r) {
		String openId = r.headers.containsKey("openid") ? r.headers.get("openid") : r.params.get("openId");
		JsonObject a = find(mAccounts, "openId", openId);
		if (a == null || mLoggedOut.contains(openId))
			return null;
		if (r.headers.containsKey("openid")) {
			String[] sorted = { "openId=" + openId, "timestamp=" + r.headers.get("timestamp"), "nonceStr=" + r.headers.get("noncestr") };
			Arrays.sort(sorted);
			if (!md5(String.join("&", sorted) + str(a, "userSecret")).equalsIgnoreCase(r.headers.getOrDefault("signature", "")))
				return null;
		}
		return a;
	}

	private JsonObject changePassword(JsonObject a, Map<String, String> p) {
		if (!str(a, "password").equalsIgnoreCase(p.getOrDefault("oldPassword", "")))
			return reply(1, "原密码错误");
		a.addProperty("password", p.get("newPassword"));
		return reply(0, "修改成功");
	}

	// ---- managerUser.do: customers

	private JsonObject queryUserByPage(JsonObject a, Map<String, String> p) {
		String q = ApiServer.decode(p.getOrDefault("queryParam", "")); // the app encodes it twice
		List<JsonObject> found = new ArrayList<>();
		for (int i = mCustomers.size() - 1; i >= 0; i--) {
			JsonObject c = mCustomers.get(i);
			if (str(c, "groupId").equals(str(a, "groupId"))
					&& (q.isEmpty() || str(c, "nickName").contains(q) || str(c, "msisdn").contains(q)))
				found.add(customerOut(c, false));
		}
		return page(found, p);
	}

	/** addUser (GET) and updateUser (form POST): nickName and address come URL-encoded once more */
	private JsonObject saveUser(JsonObject a, Map<String, String> p, boolean add) {
		JsonObject c = add ? new JsonObject() : customer(a, p);
		if (c == null)
			return reply(1, "客户不存在");
		JsonObject same = find(mCustomers, "msisdn", p.get("msisdn"));
		if (same != null && same != c) {
			JsonObject res = reply(102, "该手机号已存在");
			res.add("object", customerOut(same, true));
			return res;
		}
		if (add) {
			c.addProperty("userId", mNextUserId++);
			c.add("groupId", a.get("groupId"));
		}
		c.addProperty("nickName", ApiServer.decode(p.get("nickName")));
		c.addProperty("msisdn", p.get("msisdn"));
		c.addProperty("sex", (int) num(p.get("sex")));
		c.addProperty("birthday", LocalDate.parse(p.get("birthday"), DateTimeFormatter.BASIC_ISO_DATE)
				.atStartOfDay(ZONE).toInstant().toEpochMilli());
		c.addProperty("height", (int) num(p.get("height")));
		c.addProperty("weight", num(p.get("weight")));
		c.addProperty("idCard", p.get("id_card"));
		c.addProperty("address", ApiServer.decode(p.get("address")));
		if (add)
			mCustomers.add(c);
		JsonObject res = reply(0, add ? "添加成功" : "修改成功");
		res.add("object", customerOut(c, true));
		return res;
	}

	private JsonObject deleteUser(JsonObject a, Map<String, String> p) {
		JsonObject c = customer(a, p);
		if (c == null)
			return reply(1, "客户不存在");
		mCustomers.remove(c);
		mChecks.removeIf(h -> h.get("userId").getAsLong() == c.get("userId").getAsLong());
		return reply(0, "删除成功");
	}

	// ---- managerUser.do: health checks

	private JsonObject queryChecks(JsonObject a, Map<String, String> p) {
		JsonObject c = customer(a, p);
		if (c == null)
			return reply(1, "客户不存在");
		List<JsonObject> found = new ArrayList<>();
		for (int i = mChecks.size() - 1; i >= 0; i--)
			if (mChecks.get(i).get("userId").equals(c.get("userId")))
				found.add(checkOut(mChecks.get(i)));
		return page(found, p);
	}

	private JsonObject checkDetail(JsonObject a, Map<String, String> p) {
		JsonObject h = find(mChecks, "checkId", String.valueOf((long) num(p.get("checkId"))));
		if (h == null || !h.get("groupId").equals(a.get("groupId")))
			return reply(1, "体检记录不存在");
		JsonObject group = new JsonObject();
		group.add("groupId", h.get("groupId"));
		group.add("groupName", h.get("groupName"));
		JsonObject obj = new JsonObject();
		obj.add("checkInfo", checkOut(h));
		obj.add("group", group);
		obj.add("standardList", mStandards.deepCopy());
		if (h.has("eckTrackStr")) // a check sent without an ECG track has none
			obj.add("ecgTrackZip", h.get("eckTrackStr"));
		JsonObject res = reply(0, "查询成功");
		res.add("obj", obj);
		return res;
	}

	/** Stores a check of a customer; each ...Flag is 1 below its reference range, 2 above it */
	private JsonObject addCheck(JsonObject a, Map<String, String> p) {
		JsonObject c = customer(a, p);
		if (c == null)
			return reply(1, "客户不存在");
		long id = mNextCheckId++;
		LocalDateTime now = LocalDateTime.now();
		JsonObject h = new JsonObject();
		h.addProperty("checkId", id);
		h.add("userId", c.get("userId"));
		h.addProperty("reportNo", now.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%06d", id));
		h.addProperty("createDate", now.format(DATE_TIME));
		h.add("nickName", c.get("nickName"));
		h.add("sex", c.get("sex"));
		h.addProperty("age", Period.between(date(c.get("birthday").getAsLong()).toLocalDate(), now.toLocalDate()).getYears());
		int[] flags = new int[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			double v = num(p.get(FIELDS[i]));
			if (i < 3)
				h.addProperty(FIELDS[i], (int) Math.round(v));
			else
				h.addProperty(FIELDS[i], v);
			JsonObject s = find(mStandards, "standardCode", String.valueOf(i + 1));
			flags[i] = v == 0 || s == null ? 0 : v < s.get("minValue").getAsDouble() ? 1 : v > s.get("maxValue").getAsDouble() ? 2 : 0;
			h.addProperty(FIELDS[i] + "Flag", flags[i]);
		}
		h.addProperty("bloodSugarSuggest", num(p.get("bloodSugar")) == 0 ? ""
				: flags[5] == 1 ? "血糖偏低，建议及时补充糖分，如有心慌、出汗等不适请尽快就医。"
				: flags[5] == 2 ? "血糖偏高，建议控制饮食、适量运动，并定期复查血糖。"
				: "血糖正常，请继续保持良好的饮食和运动习惯。");
		h.addProperty("ecgResult", ApiServer.decode(p.get("ecgResult"))); // the app encodes it once more
		h.addProperty("bloodResult", ApiServer.decode(p.get("bloodResult")));
		if (p.containsKey("eckTrackStr"))
			h.addProperty("eckTrackStr", p.get("eckTrackStr"));
		h.add("groupId", a.get("groupId"));
		h.add("groupName", a.get("groupName"));
		mChecks.add(h);
		JsonObject res = reply(0, "提交成功");
		res.addProperty("obj", id);
		return res;
	}

	/** Each measurement's series over the customer's checks, oldest first, and the ranges as strings */
	private JsonObject chartData(JsonObject a, Map<String, String> p) {
		JsonObject c = customer(a, p);
		if (c == null)
			return reply(1, "客户不存在");
		JsonObject obj = new JsonObject();
		for (String f : FIELDS) {
			JsonArray list = new JsonArray();
			for (JsonObject h : mChecks) {
				if (h.get("userId").equals(c.get("userId")) && h.get(f).getAsDouble() != 0) {
					JsonObject point = new JsonObject();
					point.add(f, h.get(f));
					point.add("createDate", h.get("createDate"));
					list.add(point);
				}
			}
			obj.add(f + "List", list);
		}
		JsonArray standards = new JsonArray();
		for (JsonElement e : mStandards) {
			JsonObject s = new JsonObject();
			for (String k : new String[] { "standardCode", "minValue", "maxValue" })
				s.addProperty(k, e.getAsJsonObject().get(k).getAsString());
			standards.add(s);
		}
		obj.add("standardList", standards);
		JsonObject res = reply(0, "查询成功");
		res.add("obj", obj);
		return res;
	}

	// ---- upload.do

	private JsonObject upload(JsonObject a, ApiServer.Request r) {
		if (r.files.isEmpty())
			return reply(1, "未收到文件");
		JsonObject obj = new JsonObject();
		for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
			mUploads.put((a == null ? "" : str(a, "openId") + "/") + f.getKey(), f.getValue());
			obj.addProperty("fileName", f.getKey());
			obj.addProperty("size", f.getValue().length);
		}
		JsonObject res = reply(0, "上传成功");
		res.add("obj", obj);
		return res;
	}

	// ---- helpers

	private JsonObject customer(JsonObject a, Map<String, String> p) {
		JsonObject c = find(mCustomers, "userId", String.valueOf((long) num(p.get("userId"))));
		return c != null && c.get("groupId").equals(a.get("groupId")) ? c : null;
	}

	/** A customer as the app reads it: birthday as epoch millis, or as "yyyy-MM-dd HH:mm:ss" */
	private static JsonObject customerOut(JsonObject c, boolean formatted) {
		JsonObject o = c.deepCopy();
		o.remove("groupId");
		long birthday = c.get("birthday").getAsLong();
		o.addProperty("birthday", formatted ? date(birthday).format(DATE_TIME) : String.valueOf(birthday));
		return o;
	}

	private static JsonObject checkOut(JsonObject h) {
		JsonObject o = h.deepCopy();
		for (String k : new String[] { "eckTrackStr", "groupId", "groupName" })
			o.remove(k);
		return o;
	}

	private static JsonObject page(List<JsonObject> all, Map<String, String> p) {
		int cur = Math.max(1, (int) num(p.get("curPageNum")));
		JsonArray list = new JsonArray();
		for (int i = (cur - 1) * PAGE_SIZE; i < Math.min(all.size(), cur * PAGE_SIZE); i++)
			list.add(all.get(i));
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("allPageNum", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE));
		JsonObject res = reply(0, "查询成功");
		res.add("pageInfo", pageInfo);
		res.add("list", list);
		return res;
	}

	private static <T extends JsonElement> JsonObject find(Iterable<T> items, String key, String value) {
		for (T e : items)
			if (value != null && value.equals(str(e.getAsJsonObject(), key)))
				return e.getAsJsonObject();
		return null;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** A number parameter; 0 when absent, empty or "null" */
	private static double num(String s) {
		return s == null || s.isEmpty() || s.equals("null") ? 0 : Double.parseDouble(s);
	}

	private static LocalDateTime date(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE);
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
