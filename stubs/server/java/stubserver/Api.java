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
			for (JsonElement paragraph : seed.getAsJsonArray("help"))
				html.append("<p>").append(paragraph.getAsString()).append("</p>");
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
	synchronized String handle(String name, ApiServer.Request request) {
		Map<String, String> params = request.params;
		String action = params.getOrDefault("action", "");
		if (name.equals("help.jsp"))
			return mHelp;
		if (!Arrays.asList("appUser.do", "managerUser.do", "upload.do").contains(name))
			return null;
		if (name.equals("appUser.do") && action.equals("login"))
			return login(params).toString();
		JsonObject account = account(request);
		if (account == null && (request.headers.containsKey("openid") || !name.equals("upload.do")))
			return reply(901, "登录超时，请重新登录").toString();
		switch (name + "?" + action) {
		case "appUser.do?logout":
			mLoggedOut.add(str(account, "openId"));
			return reply(0, "退出成功").toString();
		case "appUser.do?changePassword":
			return changePassword(account, params).toString();
		case "managerUser.do?queryUserByPage":
			return queryUserByPage(account, params).toString();
		case "managerUser.do?addUser":
		case "managerUser.do?updateUser":
			return saveUser(account, params, action.equals("addUser")).toString();
		case "managerUser.do?deleteUser":
			return deleteUser(account, params).toString();
		case "managerUser.do?queryHealthCheckByPageInfo":
			return queryChecks(account, params).toString();
		case "managerUser.do?queryCheckReportDetail":
			return checkDetail(account, params).toString();
		case "managerUser.do?addHealthCHeck":
			return addCheck(account, params).toString();
		case "managerUser.do?queryUserChartData":
			return chartData(account, params).toString();
		case "upload.do?uploadFile":
			return upload(account, request).toString();
		default:
			return reply(1, "未知的操作: " + action).toString();
		}
	}

	// ---- appUser.do

	private JsonObject login(Map<String, String> params) {
		JsonObject account = find(mAccounts, "userName", params.get("userName"));
		if (account == null || !str(account, "password").equalsIgnoreCase(params.getOrDefault("password", "")))
			return reply(100, "用户名或密码错误");
		if (account.has("disabled") && account.get("disabled").getAsBoolean())
			return reply(101, "账号已被禁用");
		mLoggedOut.remove(str(account, "openId"));
		JsonObject user = account.deepCopy();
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
	private JsonObject account(ApiServer.Request request) {
		String openId = request.headers.containsKey("openid") ? request.headers.get("openid") : request.params.get("openId");
		JsonObject account = find(mAccounts, "openId", openId);
		if (account == null || mLoggedOut.contains(openId))
			return null;
		if (request.headers.containsKey("openid")) {
			String[] sorted = { "openId=" + openId, "timestamp=" + request.headers.get("timestamp"), "nonceStr=" + request.headers.get("noncestr") };
			Arrays.sort(sorted);
			if (!md5(String.join("&", sorted) + str(account, "userSecret")).equalsIgnoreCase(request.headers.getOrDefault("signature", "")))
				return null;
		}
		return account;
	}

	private JsonObject changePassword(JsonObject account, Map<String, String> params) {
		if (!str(account, "password").equalsIgnoreCase(params.getOrDefault("oldPassword", "")))
			return reply(1, "原密码错误");
		account.addProperty("password", params.get("newPassword"));
		return reply(0, "修改成功");
	}

	// ---- managerUser.do: customers

	private JsonObject queryUserByPage(JsonObject account, Map<String, String> params) {
		String q = ApiServer.decode(params.getOrDefault("queryParam", "")); // the app encodes it twice
		List<JsonObject> found = new ArrayList<>();
		for (int i = mCustomers.size() - 1; i >= 0; i--) {
			JsonObject customer = mCustomers.get(i);
			if (str(customer, "groupId").equals(str(account, "groupId"))
					&& (q.isEmpty() || str(customer, "nickName").contains(q) || str(customer, "msisdn").contains(q)))
				found.add(customerOut(customer, false));
		}
		return page(found, params);
	}

	/** addUser (GET) and updateUser (form POST): nickName and address come URL-encoded once more */
	private JsonObject saveUser(JsonObject account, Map<String, String> params, boolean add) {
		JsonObject customer = add ? new JsonObject() : customer(account, params);
		if (customer == null)
			return reply(1, "客户不存在");
		JsonObject same = find(mCustomers, "msisdn", params.get("msisdn"));
		if (same != null && same != customer) {
			JsonObject res = reply(102, "该手机号已存在");
			res.add("object", customerOut(same, true));
			return res;
		}
		if (add) {
			customer.addProperty("userId", mNextUserId++);
			customer.add("groupId", account.get("groupId"));
		}
		customer.addProperty("nickName", ApiServer.decode(params.get("nickName")));
		customer.addProperty("msisdn", params.get("msisdn"));
		customer.addProperty("sex", (int) num(params.get("sex")));
		customer.addProperty("birthday", LocalDate.parse(params.get("birthday"), DateTimeFormatter.BASIC_ISO_DATE)
				.atStartOfDay(ZONE).toInstant().toEpochMilli());
		customer.addProperty("height", (int) num(params.get("height")));
		customer.addProperty("weight", num(params.get("weight")));
		customer.addProperty("idCard", params.get("id_card"));
		customer.addProperty("address", ApiServer.decode(params.get("address")));
		if (add)
			mCustomers.add(customer);
		JsonObject res = reply(0, add ? "添加成功" : "修改成功");
		res.add("object", customerOut(customer, true));
		return res;
	}

	private JsonObject deleteUser(JsonObject account, Map<String, String> params) {
		JsonObject customer = customer(account, params);
		if (customer == null)
			return reply(1, "客户不存在");
		mCustomers.remove(customer);
		mChecks.removeIf(check -> check.get("userId").getAsLong() == customer.get("userId").getAsLong());
		return reply(0, "删除成功");
	}

	// ---- managerUser.do: health checks

	private JsonObject queryChecks(JsonObject account, Map<String, String> params) {
		JsonObject customer = customer(account, params);
		if (customer == null)
			return reply(1, "客户不存在");
		List<JsonObject> found = new ArrayList<>();
		for (int i = mChecks.size() - 1; i >= 0; i--)
			if (mChecks.get(i).get("userId").equals(customer.get("userId")))
				found.add(checkOut(mChecks.get(i)));
		return page(found, params);
	}

	private JsonObject checkDetail(JsonObject account, Map<String, String> params) {
		JsonObject check = find(mChecks, "checkId", String.valueOf((long) num(params.get("checkId"))));
		if (check == null || !check.get("groupId").equals(account.get("groupId")))
			return reply(1, "体检记录不存在");
		JsonObject group = new JsonObject();
		group.add("groupId", check.get("groupId"));
		group.add("groupName", check.get("groupName"));
		JsonObject obj = new JsonObject();
		obj.add("checkInfo", checkOut(check));
		obj.add("group", group);
		obj.add("standardList", mStandards.deepCopy());
		if (check.has("eckTrackStr")) // a check sent without an ECG track has none
			obj.add("ecgTrackZip", check.get("eckTrackStr"));
		JsonObject res = reply(0, "查询成功");
		res.add("obj", obj);
		return res;
	}

	/** Stores a check of a customer; each ...Flag is 1 below its reference range, 2 above it */
	private JsonObject addCheck(JsonObject account, Map<String, String> params) {
		JsonObject customer = customer(account, params);
		if (customer == null)
			return reply(1, "客户不存在");
		long id = mNextCheckId++;
		LocalDateTime now = LocalDateTime.now();
		JsonObject check = new JsonObject();
		check.addProperty("checkId", id);
		check.add("userId", customer.get("userId"));
		check.addProperty("reportNo", now.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%06d", id));
		check.addProperty("createDate", now.format(DATE_TIME));
		check.add("nickName", customer.get("nickName"));
		check.add("sex", customer.get("sex"));
		check.addProperty("age", Period.between(date(customer.get("birthday").getAsLong()).toLocalDate(), now.toLocalDate()).getYears());
		int[] flags = new int[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			double v = num(params.get(FIELDS[i]));
			if (i < 3)
				check.addProperty(FIELDS[i], (int) Math.round(v));
			else
				check.addProperty(FIELDS[i], v);
			JsonObject standard = find(mStandards, "standardCode", String.valueOf(i + 1));
			flags[i] = v == 0 || standard == null ? 0 : v < standard.get("minValue").getAsDouble() ? 1 : v > standard.get("maxValue").getAsDouble() ? 2 : 0;
			check.addProperty(FIELDS[i] + "Flag", flags[i]);
		}
		check.addProperty("bloodSugarSuggest", num(params.get("bloodSugar")) == 0 ? ""
				: flags[5] == 1 ? "血糖偏低，建议及时补充糖分，如有心慌、出汗等不适请尽快就医。"
				: flags[5] == 2 ? "血糖偏高，建议控制饮食、适量运动，并定期复查血糖。"
				: "血糖正常，请继续保持良好的饮食和运动习惯。");
		check.addProperty("ecgResult", ApiServer.decode(params.get("ecgResult"))); // the app encodes it once more
		check.addProperty("bloodResult", ApiServer.decode(params.get("bloodResult")));
		if (params.containsKey("eckTrackStr"))
			check.addProperty("eckTrackStr", params.get("eckTrackStr"));
		check.add("groupId", account.get("groupId"));
		check.add("groupName", account.get("groupName"));
		mChecks.add(check);
		JsonObject res = reply(0, "提交成功");
		res.addProperty("obj", id);
		return res;
	}

	/** Each measurement's series over the customer's checks, oldest first, and the ranges as strings */
	private JsonObject chartData(JsonObject account, Map<String, String> params) {
		JsonObject customer = customer(account, params);
		if (customer == null)
			return reply(1, "客户不存在");
		JsonObject obj = new JsonObject();
		for (String field : FIELDS) {
			JsonArray list = new JsonArray();
			for (JsonObject check : mChecks) {
				if (check.get("userId").equals(customer.get("userId")) && check.get(field).getAsDouble() != 0) {
					JsonObject point = new JsonObject();
					point.add(field, check.get(field));
					point.add("createDate", check.get("createDate"));
					list.add(point);
				}
			}
			obj.add(field + "List", list);
		}
		JsonArray standards = new JsonArray();
		for (JsonElement e : mStandards) {
			JsonObject standard = new JsonObject();
			for (String key : new String[] { "standardCode", "minValue", "maxValue" })
				standard.addProperty(key, e.getAsJsonObject().get(key).getAsString());
			standards.add(standard);
		}
		obj.add("standardList", standards);
		JsonObject res = reply(0, "查询成功");
		res.add("obj", obj);
		return res;
	}

	// ---- upload.do

	private JsonObject upload(JsonObject account, ApiServer.Request request) {
		if (request.files.isEmpty())
			return reply(1, "未收到文件");
		JsonObject obj = new JsonObject();
		for (Map.Entry<String, byte[]> file : request.files.entrySet()) {
			mUploads.put((account == null ? "" : str(account, "openId") + "/") + file.getKey(), file.getValue());
			obj.addProperty("fileName", file.getKey());
			obj.addProperty("size", file.getValue().length);
		}
		JsonObject res = reply(0, "上传成功");
		res.add("obj", obj);
		return res;
	}

	// ---- helpers

	private JsonObject customer(JsonObject account, Map<String, String> params) {
		JsonObject customer = find(mCustomers, "userId", String.valueOf((long) num(params.get("userId"))));
		return customer != null && customer.get("groupId").equals(account.get("groupId")) ? customer : null;
	}

	/** A customer as the app reads it: birthday as epoch millis, or as "yyyy-MM-dd HH:mm:ss" */
	private static JsonObject customerOut(JsonObject customer, boolean formatted) {
		JsonObject o = customer.deepCopy();
		o.remove("groupId");
		long birthday = customer.get("birthday").getAsLong();
		o.addProperty("birthday", formatted ? date(birthday).format(DATE_TIME) : String.valueOf(birthday));
		return o;
	}

	private static JsonObject checkOut(JsonObject check) {
		JsonObject o = check.deepCopy();
		for (String k : new String[] { "eckTrackStr", "groupId", "groupName" })
			o.remove(k);
		return o;
	}

	private static JsonObject page(List<JsonObject> all, Map<String, String> params) {
		int cur = Math.max(1, (int) num(params.get("curPageNum")));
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
