/* Stand-in for the app's gateway: the maker's backend behind /cyh/index.php and
 * /vehIllegalQuery/index.php, which can't be had here. JDK only. It speaks the app's socket
 * protocol (NetWork/SocketCon): a plain request is read until the client goes quiet, a post is
 * "UP012|<length>", an acknowledgement, then "UP004|path||params"; the answer is tag text
 * (<return>00</return>...) or raw bytes, and the socket is closed after it. State is kept in
 * memory, seeded from seed.txt beside this file; every answer is computed from the request and
 * that state.
 * Run alone: java stubs/gateway/gateway/Gateway.java [port]   (127.0.0.1, port 5678 by default) */
package gateway;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Gateway {

	public static final String SEED = "stubs/gateway/gateway/seed.txt";

	/** An account. */
	static class User {
		int id, gold, jifen;
		String phone, pwd, nickname = "", photo = "", uname = "", sex = "", province = "", city = "",
				birthday = "", cityId, token = "";
	}

	/** One request as the gateway read it: its path, its decoded parameters and its caller. */
	public static class Request {
		public final String path, key;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		String host;
		User user;

		Request(String text) {
			String query;
			if (text.startsWith("UP004|")) {
				int split = text.indexOf("||");
				path = text.substring(6, split < 0 ? text.length() : split);
				query = split < 0 ? "" : text.substring(split + 2);
			} else {
				int split = text.indexOf('?');
				path = split < 0 ? text : text.substring(0, split);
				query = split < 0 ? "" : text.substring(split + 1);
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq <= 0)
					continue;
				String value = pair.substring(eq + 1);
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					// a value that is not URL-encoded is kept as it came
				}
				// A key sent twice (Login's userId) keeps its first value.
				params.putIfAbsent(pair.substring(0, eq), value);
			}
			if (path.equalsIgnoreCase("/vehIllegalQuery/index.php"))
				key = get("mod") + "/" + get("act");
			else
				key = get("Mode") + "/" + get("Action");
		}

		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}
	}

	private final ServerSocket server;
	private final List<Request> served = new ArrayList<Request>();

	private String version = "";
	private final List<String[]> provinces = new ArrayList<String[]>();
	private final List<String[]> cities = new ArrayList<String[]>();
	private final List<String[]> weather = new ArrayList<String[]>();
	private final List<String[]> welcomes = new ArrayList<String[]>();
	private final List<String[]> homeAds = new ArrayList<String[]>();
	private final List<String[]> ranks = new ArrayList<String[]>();
	private final Map<String, User> usersByPhone = new LinkedHashMap<String, User>();
	private final Map<Integer, User> usersById = new HashMap<Integer, User>();
	private int nextUserId = 1;
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	/** Starts on 127.0.0.1 at the port (0: any free one), seeded from SEED. */
	public static Gateway start(int port) throws IOException {
		Gateway gateway = new Gateway(port);
		Thread accept = new Thread(gateway::acceptLoop, "gateway");
		accept.setDaemon(true);
		accept.start();
		return gateway;
	}

	private Gateway(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8))
			seed(line.trim());
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startSite();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		site.stop(0);
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The requests answered so far, in order. */
	public synchronized List<Request> served() {
		return new ArrayList<Request>(served);
	}

	public static void main(String[] args) throws Exception {
		Gateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 5678);
		System.out.println("gateway listening on 127.0.0.1:" + gateway.getPort());
		Thread.currentThread().join();
	}

	private void seed(String line) {
		if (line.isEmpty() || line.startsWith("#"))
			return;
		String[] f = line.split("\\|", -1);
		switch (f[0]) {
		case "version":
			version = f[1];
			break;
		case "province":
			provinces.add(f);
			break;
		case "city":
			cities.add(f);
			break;
		case "weather":
			weather.add(f);
			break;
		case "welcome":
			welcomes.add(f);
			break;
		case "homead":
			homeAds.add(f);
			break;
		case "rank":
			ranks.add(f);
			break;
		case "querymode":
		case "car":
		case "violation":
			violationSeed.add(f);
			break;
		case "servicefee":
			serviceFee = Integer.parseInt(f[1]);
			break;
		case "order":
			Order order = new Order(Integer.parseInt(f[1]), f[2], f[3], f[4], Integer.parseInt(f[5]));
			order.state = Integer.parseInt(f[6]);
			orders.add(order);
			break;
		case "user":
			nextUserId = Integer.parseInt(f[1]);
			User user = addUser(f[2], f[3]);
			user.nickname = f[4];
			user.cityId = f[5];
			user.gold = Integer.parseInt(f[6]);
			user.jifen = Integer.parseInt(f[7]);
			break;
		}
	}

	private User addUser(String phone, String pwd) {
		User user = new User();
		user.id = nextUserId++;
		user.phone = phone;
		user.pwd = pwd;
		user.cityId = cities.get(0)[1];
		usersByPhone.put(phone, user);
		usersById.put(user.id, user);
		return user;
	}

	/* ---------------- the socket protocol ---------------- */

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread worker = new Thread(() -> serve(socket), "gateway-client");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String text = new String(readUntilQuiet(s, in, -1), StandardCharsets.UTF_8);
			if (text.startsWith("UP012|")) {
				int length = Integer.parseInt(text.substring(6).trim());
				s.getOutputStream().write("OK".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().flush();
				text = new String(readUntilQuiet(s, in, length), StandardCharsets.UTF_8);
			}
			Request request = new Request(text);
			request.host = s.getLocalAddress().getHostAddress();
			s.getOutputStream().write(answer(request));
			s.getOutputStream().flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads until the client goes quiet, or at least until length bytes have come. */
	private static byte[] readUntilQuiet(Socket s, InputStream in, int length) throws IOException {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		s.setSoTimeout(30000);
		try {
			while (true) {
				int n = in.read(buffer);
				if (n < 0)
					break;
				got.write(buffer, 0, n);
				s.setSoTimeout(got.size() >= length && length >= 0 ? 15 : 40);
			}
		} catch (SocketTimeoutException quiet) {
			if (got.size() == 0)
				throw quiet;
		}
		return got.toByteArray();
	}

	/* ---------------- answers ---------------- */

	synchronized byte[] answer(Request r) {
		served.add(r);
		r.user = usersById.get(toInt(r.get("userId")));
		Object answer = dispatch(r);
		return answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private Object dispatch(Request r) {
		switch (r.key.toLowerCase()) {
		case "index5/getindex":
			return home(r);
		case "index5/getweladv":
			return welcomePicture(r);
		case "member/login":
			return login(r);
		case "member/registersave":
			return register(r);
		case "user/editpwd":
			return resetPassword(r);
		case "member/androidversion":
			return ok(tag("version", version));
		case "user/updatetokenandroid":
			return updateToken(r);
		case "member/getextrainfo":
			return extraInfo(r);
		case "user/getcarlist":
			return carList(r);
		case "car/addcarinfo":
			return addCar(r);
		case "car/delcarinfo":
			return deleteCar(r);
		case "car/updatecarinfo":
			return updateCar(r);
		case "car/getcheckcode":
			return checkCode(r);
		case "car/wflist":
			return violationList(r);
		case "mobilepostdata/datadeal":
			return sitePageRows(r);
		case "mobilepostdata/dealznj":
			return lateFeePages(r);
		case "orderpay/genorder":
			return newOrder(r);
		case "orderpay/getdriverinfo":
			return drivers(r);
		case "orderpay/adddriverinfo":
			return addDriver(r);
		case "orderpay/updateorder":
			return updateOrder(r);
		case "orderpay/orderlist":
			return orderList(r);
		default:
			return fail("99", "未知的接口：" + r.key);
		}
	}

	private String home(Request r) {
		String[] city = city(r.user == null ? cities.get(0)[1] : r.user.cityId);
		StringBuilder letters = new StringBuilder(), hints = new StringBuilder();
		String provinceId = "";
		for (String[] p : provinces) {
			letters.append(letters.length() == 0 ? "" : ",").append(p[3]);
			hints.append(hints.length() == 0 ? "" : ",").append(p[4]);
			if (p[1].equals(city[2]))
				provinceId = p[1];
		}
		StringBuilder days = new StringBuilder();
		Calendar day = Calendar.getInstance();
		for (String[] w : weather) {
			if (!w[1].equals(city[1]))
				continue;
			days.append("<row>").append(tag("date", new SimpleDateFormat("M月d日").format(day.getTime())))
					.append(tag("state", w[2])).append(tag("temperature", w[3]))
					.append(tag("newpic", base64(picture(w[4])))).append("</row>");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		StringBuilder ads = new StringBuilder();
		for (String[] ad : homeAds)
			ads.append("<row>").append(tag("first", md5(picture(ad[1])))).append(tag("second", web(r, ad[2])))
					.append("</row>");
		String[] welcome = welcomes.get(welcomes.size() - 1);
		return ok(tag("cityid", city[1]) + tag("cityname", city[3]) + tag("provinceid", provinceId)
				+ tag("fzjg", city[4]) + tag("provinces", letters.toString()) + tag("querynames", hints.toString())
				+ tag("weladv", "/cyh/index.php?Mode=Index5&amp;Action=getWelAdv&amp;id=" + welcome[1])
				+ tag("weladvmd5", md5(picture(welcome[2]))) + tag("weather", days.toString())
				+ tag("advlist", ads.toString()) + tag("advurl", web(r, "/cyh/ad/?cityId=" + city[1])));
	}

	private String welcomePicture(Request r) {
		for (String[] welcome : welcomes)
			if (welcome[1].equals(r.get("id")))
				return ok(tag("pic", base64(picture(welcome[2]))));
		return fail("01", "没有这张图片");
	}

	private String login(Request r) {
		User user = usersByPhone.get(r.get("username"));
		if (user == null)
			return fail("01", "该手机号码还没有注册！");
		if (!user.pwd.equals(r.get("pwd")))
			return fail("02", "密码错误！");
		return ok(userTags(user));
	}

	private String register(Request r) {
		String phone = r.get("PHONE");
		if (!phone.matches("1\\d{10}"))
			return fail("01", "请输入正确的手机号码！");
		if (usersByPhone.containsKey(phone))
			return fail("02", "该手机号码已经注册！");
		if (r.get("PWD").isEmpty())
			return fail("03", "请输入密码！");
		return ok(userTags(addUser(phone, r.get("PWD"))));
	}

	private String resetPassword(Request r) {
		User user = usersByPhone.get(r.get("phone"));
		if (user == null)
			return fail("01", "该手机号码还没有注册！");
		if (r.get("pwd").isEmpty())
			return fail("03", "请输入密码！");
		user.pwd = r.get("pwd");
		return ok("");
	}

	private String updateToken(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		r.user.token = r.get("token");
		return ok("");
	}

	private String extraInfo(Request r) {
		User user = usersById.get(toInt(r.get("id")));
		if (user == null)
			return fail("01", "没有这个用户");
		String rank = "";
		for (String[] level : ranks)
			if (user.jifen >= Integer.parseInt(level[1]))
				rank = level[2];
		return ok(tag("gold", "" + user.gold) + tag("talknum", "0") + tag("fnum", "0") + tag("befnum", "0")
				+ tag("jifen", "" + user.jifen) + tag("rankname", rank));
	}

	/* ---------------- violations and orders ---------------- */

	/** Port of the small HTTP site the gateway serves on loopback (getClientIP.php and the traffic-authority pages). */
	public static final int SITE_PORT = 8090;

	static class Car {
		int id;
		String hphm, hpzl, fdjh, engineNumber = "", frameNumber = "";
	}

	class Order {
		final int id, user, fee;
		final String type, hphm, name, orderNo;
		int state;
		String payType = "", infoId = "", ip = "";

		Order(int user, String type, String hphm, String name, int fee) {
			this.id = nextOrderId++;
			this.user = user;
			this.type = type;
			this.hphm = hphm;
			this.name = name;
			this.fee = fee;
			orderNo = String.format("CM%08d", id);
		}
	}

	private int nextOrderId = 1;
	private final List<String[]> violationSeed = new ArrayList<String[]>();
	private int serviceFee, nextCarId = 1, nextDriverId = 1;
	private final Map<Integer, List<Car>> cars = new HashMap<Integer, List<Car>>();
	private final Map<Integer, List<String[]>> drivers = new HashMap<Integer, List<String[]>>();
	private final List<Order> orders = new ArrayList<Order>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String[]> siteSessions = new HashMap<String, String[]>();
	private String lastCode = "";
	private HttpServer site;

	/** The last code the gateway or its site drew in a picture (a test reads it as the user would). */
	public synchronized String lastCode() {
		return lastCode;
	}

	/** The state, pay type, driver and client address of an order ("" when there is none). */
	public synchronized String order(String orderNo) {
		for (Order o : orders)
			if (o.orderNo.equals(orderNo))
				return o.state + "|" + o.payType + "|" + o.infoId + "|" + o.ip;
		return "";
	}

	private List<String[]> seeded(String kind) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] f : violationSeed)
			if (f[0].equals(kind))
				rows.add(f);
		return rows;
	}

	private String carTags(Car c) {
		return tag("id", "" + c.id) + tag("hphm", c.hphm) + tag("hpzl", c.hpzl) + tag("fdjh", c.fdjh)
				+ tag("engineNumber", c.engineNumber) + tag("frameNumber", c.frameNumber);
	}

	private List<Car> cars(Request r) {
		return cars.computeIfAbsent(r.user.id, id -> new ArrayList<Car>());
	}

	private String carList(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		StringBuilder rows = new StringBuilder();
		for (Car c : cars(r))
			rows.append("<row>").append(carTags(c)).append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String addCar(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		Car car = null;
		for (Car c : cars(r))
			if (c.hphm.equals(r.get("hphm")) && c.hpzl.equals(r.get("hpzl")))
				car = c;
		if (car == null) {
			car = new Car();
			car.id = nextCarId++;
			car.hphm = r.get("hphm");
			car.hpzl = r.get("hpzl");
			cars(r).add(car);
		}
		car.fdjh = r.get("fdjh");
		return ok(carTags(car));
	}

	private String deleteCar(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (!cars(r).removeIf(c -> c.hphm.equals(r.get("hphm")) && c.hpzl.equals(r.get("hpzl"))))
			return fail("01", "没有这辆车");
		return ok("");
	}

	private String updateCar(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		for (Car c : cars(r))
			if (("" + c.id).equals(r.get("carInfoId"))) {
				c.engineNumber = r.get("engineNumber");
				c.frameNumber = r.get("frameNumber");
				return ok(carTags(c));
			}
		return fail("01", "没有这辆车");
	}

	/** The seeded car a query names: null when the authority knows no such car; error text when the query text fits it not. */
	private Object authorityCar(String hphm, String hpzl, String text) {
		for (String[] c : seeded("car"))
			if (c[1].equals(hphm) && c[2].equals(hpzl))
				return text.length() >= 4 && (c[3].endsWith(text) || c[4].endsWith(text)) ? c : "车辆信息与查询条件不符！";
		return null;
	}

	private String queryMode(String hphm) {
		String mode = "nocode", prefix = "";
		for (String[] m : seeded("querymode"))
			if (hphm.startsWith(m[1]) && m[1].length() > prefix.length()) {
				prefix = m[1];
				mode = m[2];
			}
		return mode;
	}

	/** Four digits, kept under their key, drawn as a picture. */
	private byte[] newCode(String key) {
		lastCode = String.format("%04d", new java.util.Random().nextInt(10000));
		codes.put(key, lastCode);
		int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		int[][] boxes = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 }, { 0, 12, 2, 8 },
				{ 0, 2, 2, 8 }, { 2, 10, 8, 2 } };
		BufferedImage image = new BufferedImage(64, 26, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 26);
		g.setColor(new Color(0x1565C0));
		for (int i = 0; i < 4; i++)
			for (int s = 0; s < 7; s++)
				if ((segments[lastCode.charAt(i) - '0'] >> s & 1) == 1)
					g.fillRect(4 + i * 15 + boxes[s][0], 2 + boxes[s][1], boxes[s][2], boxes[s][3]);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
	}

	private String checkCode(Request r) {
		Object car = authorityCar(r.get("hphm"), r.get("hpzl"), r.get("fdjh"));
		if (car instanceof String)
			return fail("02", (String) car);
		String mode = queryMode(r.get("hphm"));
		if (mode.equals("nocode"))
			return ok(tag("returnflag", "nocode"));
		if (mode.equals("clientcode")) {
			String home = "http://" + r.host + ":" + site.getAddress().getPort() + "/tra/";
			return ok(tag("returnflag", "clientcode")
					+ tag("image", siteRow(home + "index", "getsession") + siteRow(home + "code", ""))
					+ tag("query", siteRow(home + "form", "saveinput") + siteRow(home + "query", "post"))
					+ tag("sf", "") + tag("hphm", "hphm") + tag("hpzl", "hpzl") + tag("elsep", "elsep")
					+ tag("code", "code"));
		}
		String client = "c" + (codes.size() + 1) + "-" + System.nanoTime();
		String picture = base64(newCode(client));
		return ok(tag("returnflag", mode) + tag("client", client) + tag("validateCode", picture)
				+ (mode.equals("bigimage") ? tag("placeholder", "请输入图中的四位数字") : ""));
	}

	/** One row of a client-side template: a session opener, a page whose inputs are kept, a form post, or a plain get. */
	private static String siteRow(String url, String kind) {
		return "<row>" + tag("url", url) + (kind.equals("getsession") ? tag("getsession", "true") : "")
				+ (kind.equals("saveinput") ? tag("saveinput", "true") : "")
				+ (kind.equals("post") ? tag("Method", "POST") + tag("sendp", "true") + tag("Referer", url) : "")
				+ "</row>";
	}

	private String violationList(Request r) {
		Object car = authorityCar(r.get("hphm"), r.get("hpzl"), r.get("fdjh"));
		if (car instanceof String)
			return fail("02", (String) car);
		if (!queryMode(r.get("hphm")).equals("nocode")) {
			String code = codes.remove(r.get("client"));
			if (code == null || !code.equals(r.get("validateCode")))
				return fail("03", "验证码错误！");
		}
		return violationRows(car == null ? "" : ((String[]) car)[1]);
	}

	private String violationRows(String hphm) {
		StringBuilder rows = new StringBuilder();
		int count = 0;
		for (String[] v : seeded("violation"))
			if (v[1].equals(hphm)) {
				count++;
				rows.append("<row>").append(tag("first", v[2] + " " + v[3] + " " + v[4])).append(tag("wfjfs", v[5]))
						.append(tag("fkje", v[6])).append("</row>");
			}
		return ok(tag("count", "" + count) + rows);
	}

	/** The result page of the traffic-authority site, posted back by the app, as violation rows. */
	private String sitePageRows(Request r) {
		String page = new String(Base64.getMimeDecoder().decode(r.get("web")), StandardCharsets.UTF_8);
		java.util.regex.Matcher error = java.util.regex.Pattern.compile("<p class=\"err\">(.*?)</p>").matcher(page);
		if (error.find())
			return fail("04", error.group(1));
		StringBuilder rows = new StringBuilder();
		int count = 0;
		java.util.regex.Matcher row = java.util.regex.Pattern
				.compile("<tr class=\"wf\"><td>(.*?)</td><td>(.*?)</td><td>(.*?)</td><td>(.*?)</td><td>(.*?)</td></tr>").matcher(page);
		for (; row.find(); count++)
			rows.append("<row>").append(tag("first", row.group(1) + " " + row.group(2) + " " + row.group(3)))
					.append(tag("wfjfs", row.group(4))).append(tag("fkje", row.group(5))).append("</row>");
		if (count == 0 && !page.contains("<table>"))
			return fail("05", "查询结果无法识别");
		return ok(tag("count", "" + count) + rows);
	}

	/** Late-fee pages fetched per decision number: Base64 of a JSON array of Base64 pages. */
	private String lateFeePages(Request r) {
		String array = new String(Base64.getMimeDecoder().decode(r.get("web")), StandardCharsets.UTF_8);
		StringBuilder rows = new StringBuilder();
		int count = 0;
		java.util.regex.Matcher item = java.util.regex.Pattern.compile("\"([^\"]*)\"").matcher(array);
		while (item.find()) {
			String page = new String(Base64.getMimeDecoder().decode(item.group(1)), StandardCharsets.UTF_8);
			java.util.regex.Matcher fee = java.util.regex.Pattern
					.compile("<td class=\"jdsbh\">(.*?)</td><td class=\"fkje\">(.*?)</td><td class=\"znj\">(.*?)</td>")
					.matcher(page);
			if (!fee.find())
				return fail("05", "滞纳金查询结果无法识别");
			if (toInt(fee.group(3)) > 0)
				count++;
			rows.append("<row>").append(tag("jdsbh", fee.group(1))).append(tag("fkje", fee.group(2)))
					.append(tag("znj", fee.group(3))).append("</row>");
		}
		return ok(tag("count", "" + count) + rows);
	}

	/** The values of one JSON field, in order (the app's JSON holds flat strings). */
	private static List<String> jsonValues(String json, String name) {
		List<String> values = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"")
				.matcher(json);
		while (m.find())
			values.add(m.group(1).replace("\\/", "/").replace("\\\"", "\""));
		return values;
	}

	private String orderTags(Order o) {
		return tag("orderId", "" + o.id) + tag("orderNo", o.orderNo) + tag("orderName", o.name)
				+ tag("hphm", o.hphm) + tag("fee", "" + o.fee) + tag("state", "" + o.state)
				+ (o.infoId.isEmpty() ? "" : tag("infoId", o.infoId));
	}

	private Order userOrder(Request r, String field, String value) {
		for (Order o : orders)
			if (o.user == r.user.id && (field.equals("id") ? "" + o.id : o.orderNo).equals(value))
				return o;
		return null;
	}

	private String newOrder(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		Car car = null;
		for (Car c : cars(r))
			if (("" + c.id).equals(r.get("carInfoId")))
				car = c;
		if (car == null)
			return fail("01", "没有这辆车");
		if (car.engineNumber.isEmpty() || car.frameNumber.isEmpty())
			return fail("02", "请先填写车架号和发动机号！");
		String json = new String(Base64.getMimeDecoder().decode(
				r.get(r.get("orderType").equals("illegalZnj") ? "znjInfo" : "illegalInfo")), StandardCharsets.UTF_8);
		if (r.get("orderType").equals("illegalZnj")) {
			Order of = userOrder(r, "id", jsonValues(json, "orderId").isEmpty() ? "" : jsonValues(json, "orderId").get(0));
			if (of == null)
				return fail("03", "没有这个订单");
			int fee = of.fee;
			for (String jdsbh : jsonValues(json, "jdsbh"))
				for (String[] v : seeded("violation"))
					if (v[7].equals(jdsbh) && !jdsbh.isEmpty())
						fee += toInt(v[8]);
			orders.remove(of);
			Order order = new Order(r.user.id, "illegalZnj", of.hphm, "违章代缴(含滞纳金)", fee);
			orders.add(order);
			return ok(orderTags(order));
		}
		List<String> firsts = jsonValues(json, "first");
		if (firsts.isEmpty())
			return fail("03", "请先勾选违法行为");
		int fee = 0;
		StringBuilder decisions = new StringBuilder();
		for (String first : firsts)
			for (String[] v : seeded("violation"))
				if (v[1].equals(car.hphm) && first.equals(v[2] + " " + v[3] + " " + v[4])) {
					fee += toInt(v[6]) + serviceFee;
					if (!v[7].isEmpty())
						decisions.append("<row>").append(tag("jdsbh", v[7])).append("</row>");
				}
		Order order = new Order(r.user.id, "illegal", car.hphm, "违章代缴(含服务费)", fee);
		orders.add(order);
		String znj = "";
		if (decisions.length() > 0) {
			String home = "http://" + r.host + ":" + site.getAddress().getPort() + "/tra/";
			znj = tag("znj", tag("query", siteRow(home + "znjform", "getsession") .replace("</row>", tag("saveinput", "true") + "</row>")
					+ siteRow(home + "znj", "post")) + tag("jdsbh", "jdsbh") + tag("jdsbhList", decisions.toString()));
		}
		return ok(orderTags(order) + znj);
	}

	private String drivers(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		StringBuilder rows = new StringBuilder();
		for (String[] d : drivers.getOrDefault(r.user.id, new ArrayList<String[]>()))
			if (d[3].equals(r.get("hphm")))
				rows.append("<row>").append(tag("id", d[0])).append(tag("licenseNo", d[1])).append(tag("archieveNo", d[2]))
						.append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String addDriver(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (r.get("licenseNo").length() != 15 && r.get("licenseNo").length() != 18)
			return fail("01", "请输入正确的驾驶证号！");
		if (r.get("archieveNo").length() != 12)
			return fail("02", "请输入正确的档案编号！");
		String[] driver = { "" + nextDriverId++, r.get("licenseNo"), r.get("archieveNo"), r.get("hphm") };
		drivers.computeIfAbsent(r.user.id, id -> new ArrayList<String[]>()).add(driver);
		return ok(tag("id", driver[0]));
	}

	/** Sets the pay type; WeChat and Alipay get what their SDKs pay with, offline marks the order for payment at the counter. */
	private String updateOrder(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		Order o = userOrder(r, "orderNo", r.get("orderNo"));
		if (o == null)
			return fail("01", "没有这个订单");
		if (o.state != 0)
			return fail("02", "该订单已支付");
		String type = r.get("payType");
		if (!type.equals("WX") && !type.equals("AliPay") && !type.equals("Offline"))
			return fail("03", "请选择支付方式");
		o.payType = type;
		o.infoId = r.get("infoId");
		o.ip = r.get("IP");
		if (type.equals("Offline")) {
			o.state = 2;
			return ok(orderTags(o));
		}
		String nonce = md5((o.orderNo + System.nanoTime()).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
		if (type.equals("WX"))
			return ok(orderTags(o) + tag("partnerid", "1000000001") + tag("prepayid", "wx" + o.orderNo)
					+ tag("noncestr", nonce) + tag("timestamp", "" + System.currentTimeMillis() / 1000)
					+ tag("package", "Sign=WXPay") + tag("sign", md5((o.orderNo + nonce).getBytes(StandardCharsets.UTF_8))));
		return ok(orderTags(o) + tag("payinfo", ("out_trade_no=" + o.orderNo + "&total_fee=" + o.fee + "&nonce=" + nonce)
				.replace("&", "&amp;")));
	}

	private String orderList(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		List<Order> mine = new ArrayList<Order>();
		for (int i = orders.size() - 1; i >= 0; i--)
			if (orders.get(i).user == r.user.id && orders.get(i).type.startsWith(r.get("orderType")))
				mine.add(orders.get(i));
		int size = Math.max(1, toInt(r.get("pageSize"))), page = Math.max(1, toInt(r.get("page")));
		StringBuilder rows = new StringBuilder();
		for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++)
			rows.append("<row>").append(orderTags(mine.get(i))).append("</row>");
		return ok(tag("pagecount", "" + Math.max(1, (mine.size() + size - 1) / size)) + rows);
	}

	/* The HTTP site on loopback: getClientIP.php answers the caller's address; /tra/ is a small
	 * traffic-authority site (session cookie, code picture, query form, result page, late fees). */

	private void startSite() throws IOException {
		try {
			site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SITE_PORT), 0);
		} catch (java.net.BindException busy) {
			site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		}
		site.createContext("/", this::siteAnswer);
		site.start();
	}

	private void siteAnswer(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes();
		Map<String, String> form = new HashMap<String, String>();
		String query = new String(body, StandardCharsets.UTF_8) + "&" + (x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery());
		for (String pair : query.split("&"))
			if (pair.indexOf('=') > 0)
				form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		String sid = cookie == null || !cookie.contains("sid=") ? "" : cookie.replaceAll(".*sid=([^;]*).*", "$1");
		Object answer;
		String type = "text/html; charset=utf-8";
		synchronized (this) {
			String[] session = siteSessions.get(sid);
			String path = x.getRequestURI().getPath();
			if (path.equals("/getClientIP.php")) {
				answer = x.getRemoteAddress().getAddress().getHostAddress();
				type = "text/plain";
			} else if (path.equals("/tra/index") || path.equals("/tra/znjform") && session == null) {
				sid = md5(("" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
				siteSessions.put(sid, session = new String[] { "", sid.substring(0, 8) });
				x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
				answer = path.equals("/tra/index") ? "<html><body>交通违法查询</body></html>" : sitePage(path, session, form);
			} else if (session == null)
				answer = "<html><body><p class=\"err\">会话已过期，请重新查询</p></body></html>";
			else if (path.equals("/tra/code")) {
				answer = newCode("site:" + sid);
				session[0] = lastCode;
				type = "image/png";
			} else
				answer = sitePage(path, session, form);
		}
		byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(200, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	private String sitePage(String path, String[] session, Map<String, String> form) {
		String token = "<input type=\"hidden\" name=\"token\" value=\"" + session[1] + "\"/>";
		if (path.equals("/tra/form"))
			return "<html><body><form method=\"post\" action=\"query\">" + token + "<input name=\"sf\" value=\"\"/>"
					+ "<input name=\"hphm\" value=\"\"/><input name=\"hpzl\" value=\"02\"/><input name=\"elsep\" value=\"\"/>"
					+ "<input name=\"code\" value=\"\"/></form></body></html>";
		if (path.equals("/tra/znjform"))
			return "<html><body><form method=\"post\" action=\"znj\">" + token + "</form></body></html>";
		if (!session[1].equals(form.get("token")))
			return "<html><body><p class=\"err\">页面已过期，请重新查询</p></body></html>";
		if (path.equals("/tra/znj")) {
			for (String[] v : seeded("violation"))
				if (!v[7].isEmpty() && v[7].equals(form.get("jdsbh")))
					return "<html><body><table><tr><td class=\"jdsbh\">" + v[7] + "</td><td class=\"fkje\">" + v[6]
							+ "</td><td class=\"znj\">" + v[8] + "</td></tr></table></body></html>";
			return "<html><body><p class=\"err\">没有这份决定书</p></body></html>";
		}
		if (!path.equals("/tra/query"))
			return "<html><body><p class=\"err\">页面不存在</p></body></html>";
		if (session[0].isEmpty() || !session[0].equals(form.get("code"))) {
			session[0] = "";
			return "<html><body><p class=\"err\">验证码错误！</p></body></html>";
		}
		session[0] = "";
		String hpzl = "";
		for (String[] c : seeded("car"))
			if (c[1].equals(form.get("hphm")))
				hpzl = c[2];
		Object car = authorityCar(form.getOrDefault("hphm", ""), hpzl, form.getOrDefault("elsep", ""));
		if (car instanceof String)
			return "<html><body><p class=\"err\">" + car + "</p></body></html>";
		StringBuilder table = new StringBuilder("<html><body><table>");
		for (String[] v : seeded("violation"))
			if (car != null && v[1].equals(((String[]) car)[1]))
				table.append("<tr class=\"wf\"><td>" + v[2] + "</td><td>" + v[3] + "</td><td>" + v[4] + "</td><td>" + v[5]
						+ "</td><td>" + v[6] + "</td></tr>");
		return table + "</table></body></html>";
	}

	/* ---------------- helpers ---------------- */

	private String userTags(User u) {
		return tag("userid", "" + u.id) + tag("username", u.phone) + tag("phone", u.phone)
				+ tag("nickname", u.nickname) + tag("photo", u.photo) + tag("uname", u.uname) + tag("sex", u.sex)
				+ tag("province", u.province) + tag("city", u.city) + tag("birthday", u.birthday);
	}

	private String[] city(String id) {
		for (String[] c : cities)
			if (c[1].equals(id))
				return c;
		return cities.get(0);
	}

	/** A page of the maker's web site, on the gateway's host. */
	private static String web(Request r, String path) {
		return "http://" + r.host + path.replace("&", "&amp;");
	}

	static String ok(String body) {
		return "<return>00</return>" + body;
	}

	static String fail(String code, String flag) {
		return "<return>" + code + "</return>" + tag("returnflag", flag);
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A small PNG of one colour ("RRGGBB"), made once per colour. */
	byte[] picture(String colour) {
		return pictures.computeIfAbsent(colour, c -> {
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			int rgb = new Color(Integer.parseInt(c, 16)).getRGB();
			for (int x = 0; x < 32; x++)
				for (int y = 0; y < 32; y++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", png);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return png.toByteArray();
		});
	}

	static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
