/* Stand-in for the app's gateway: the maker's backend behind /cyh/index.php and
 * /vehIllegalQuery/index.php, which can't be had here. JDK only. It speaks the app's socket
 * protocol (NetWork/SocketCon): a plain request is read until the client goes quiet, a post is
 * "UP012|<length in bytes>", an acknowledgement, then that many bytes of "UP004|path||params"; the answer is tag text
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
		final List<String[]> noteTypes = new ArrayList<String[]>(), notes = new ArrayList<String[]>();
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
	private final List<String[]> noteTypes = new ArrayList<String[]>();
	private int nextNoteId = 1;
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

	/** How many requests with this key ("Mode/Action") were answered so far. */
	public synchronized long served(String key) {
		return served.stream().filter(r -> r.key.equals(key)).count();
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
		case "notetype":
			noteTypes.add(new String[] { f[1], f[2] });
			nextNoteId = Math.max(nextNoteId, Integer.parseInt(f[1]) + 1);
			break;
		case "note":
			usersById.get(Integer.parseInt(f[1])).notes.add(new String[] { "" + nextNoteId++, f[2], f[3], f[4], f[5], f[6] });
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
		// community
		case "topic":
			post(topics, f);
			break;
		case "reply":
			post(replies, f).topicId = topics.get(topics.size() - 1).id;
			break;
		case "pic":
			addPicture(topics.get(topics.size() - 1), picture(f[1]));
			break;
		case "road":
			post(roadPosts, f).source = f[4];
			break;
		case "comment":
			post(comments, f).topicId = roadPosts.get(roadPosts.size() - 1).id;
			break;
		case "hottype":
			hotTypes.add(f);
			break;
		case "friend":
			friendsOf(usersById.get(toInt(f[1]))).add(toInt(f[2]));
			friendsOf(usersById.get(toInt(f[2]))).add(toInt(f[1]));
			break;
		case "request":
			Post request = post(messages, toInt(f[1]), usersById.get(toInt(f[1])).nickname + "请求加你为好友");
			request.toUserId = toInt(f[2]);
			request.request = true;
			break;
		// home, local deals and Me
		case "weatherinfo":
			weatherInfos.add(f);
			break;
		case "warning":
			warnings.add(f);
			break;
		case "carservice":
			carServices.add(f);
			break;
		case "brand":
			brands.add(f);
			break;
		case "feedback":
			feedbacks(toInt(f[1])).add(new String[] { "" + nextFeedbackId++, f[2], f[3], f[4] });
			break;
		// road map and nearby points
		case "aroundtype":
			aroundTypes.add(f);
			break;
		case "point":
			Point point = new Point(toInt(f[1]), f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), f[5]);
			point.time -= Long.parseLong(f[6]) * 60000;
			break;
		case "pointcomment":
			rate(post(points.get(points.size() - 1).comments, f), toInt(f[4]));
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
				byte[] body = readUntilQuiet(s, in, length);
				text = new String(body, 0, Math.min(length, body.length), StandardCharsets.UTF_8);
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
		case "note/notelist":
			return noteList(r);
		case "note/typelist":
			return noteTypeList(r);
		case "note/addtype":
			return addNoteType(r);
		case "note/addnote":
			return addNote(r);
		// home, local deals and Me
		case "city/getprovince":
			return provinceList();
		case "city/getcity":
			return cityList(r);
		case "city/updatecity":
			return updateCity(r);
		case "member/edituserinfo":
			return editUserInfo(r);
		case "member/edituserphoto":
			return editUserPhoto(r);
		case "member/resetpwd":
			return changePassword(r);
		case "newindex/getweather":
			return weatherInfo(r);
		case "index5/gettodayweatherpic":
			return todayWeatherPicture(r);
		case "weather/weatherwarnlist":
			return weatherWarnings(r);
		case "index5/getcarservicelist":
			return carServices(r);
		case "user/collect":
			return collect(r);
		case "user/getpushswitch":
			return pushSwitch(r);
		case "user/updatepushswitch":
			return updatePushSwitch(r);
		case "user/feedbacklist":
			return feedbackList(r);
		case "member/feedback":
			return sendFeedback(r);
		case "user/feedbackreply":
			return feedbackReply(r);
		case "user/checkmemberstate":
			return memberState(r);
		case "member/getinfobyid":
			return memberInfo(r);
		case "carinfo/autobrand":
			return brands();
		case "carinfo/autonamebybrand":
			return models(r);
		case "member/updatememberinfo":
			return updateMemberInfo(r);
		// community
		case "talk/gettalk":
			return talks(r);
		case "talk/addtalk":
			return addTalk(r);
		case "talk/addpic":
			return addTalkPicture(r);
		case "talk/getpic":
			return picture(r, pictureOf(r));
		case "talk/addtalkreply":
			return addReply(r);
		case "talk/gettalkreply":
			return page(r, posts(replies, p -> p.topicId == toInt(r.get("tid"))), false);
		case "talk/addfollowtalk":
			return follow(r, topics, toInt(r.get("talkId")));
		case "interaction/getlist":
			return page(r, posts(roadPosts, p -> true), true);
		case "interaction/commentlist":
			return page(r, posts(comments, p -> p.topicId == toInt(r.get("pId"))), false);
		case "user/getphoto":
			return picture(r, face(usersById.get(toInt(r.get("id")))));
		case "member/editnickname":
			return editNickname(r);
		case "user/getuserinfo":
			return userInfo(r);
		case "user/getuserinfobyhphm":
			return findUsers(r);
		case "friend/addfriend":
			return addFriend(r);
		case "friend/addblackuser":
			return addBlack(r);
		case "friend/friendlist":
			return contacts(r, friendsOf(r.user));
		case "friend/balckuser":
			return contacts(r, blacksOf(r.user));
		case "friend/friendverify":
			return friendVerify(r);
		case "privatemessage/contactlist":
			return conversations(r);
		case "privatemessage/messagelist":
			return messageList(r);
		case "privatemessage/sendmessage":
			return sendMessage(r);
		case "privatemessage/getpic":
			return picture(r, pictureOf(r));
		case "hotlist/hottype":
			return hotTypes();
		case "hotlist/hotlist":
			return hotList(r);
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
		case "interaction/trafficlogwrite":
			return ok("");
		case "aroundsearch/getroadcondition":
			return roadConditions(r);
		case "aroundsearch/aroundtype":
			return aroundTypes();
		case "aroundsearch/typeicon":
			return typeIcon(r);
		case "aroundsearch/getaroundlist":
			return aroundList(r);
		case "aroundsearch/getcommentlist":
			return pointComments(r);
		case "aroundsearch/addcomment":
			return addPointComment(r);
		case "aroundsearch/addaroundinfo":
			return addPoint(r);
		default:
			return fail("99", "未知的接口：" + r.key);
		}
	}

	private String home(Request r) {
		String[] city = userCity(r);
		StringBuilder letters = new StringBuilder(), hints = new StringBuilder();
		String provinceId = "";
		for (String[] p : provinces) {
			letters.append(letters.length() == 0 ? "" : ",").append(p[3]);
			hints.append(hints.length() == 0 ? "" : ",").append(p[4]);
			if (p[1].equals(city[2]))
				provinceId = p[1];
		}
		StringBuilder ads = new StringBuilder();
		for (String[] ad : homeAds)
			ads.append("<row>").append(tag("first", md5(picture(ad[1])))).append(tag("second", web(r, ad[2])))
					.append("</row>");
		String[] welcome = welcomes.get(welcomes.size() - 1);
		return ok(tag("cityid", city[1]) + tag("cityname", city[3]) + tag("provinceid", provinceId)
				+ tag("fzjg", city[4]) + tag("provinces", letters.toString()) + tag("querynames", hints.toString())
				+ tag("weladv", "/cyh/index.php?Mode=Index5&amp;Action=getWelAdv&amp;id=" + welcome[1])
				+ tag("weladvmd5", md5(picture(welcome[2]))) + tag("weather", days(city[1], "newpic"))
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
		return ok(tag("gold", "" + user.gold) + tag("talknum", "" + posts(topics, talkType("p", user.id, 0)).size())
				+ tag("fnum", "" + friendsOf(user).size()) + tag("befnum", "" + posts(topics, talkType("r", user.id, 0)).size())
				+ tag("jifen", "" + user.jifen) + tag("rankname", rankName(user)));
	}

	/** The highest rank the user's experience reaches. */
	private String rankName(User user) {
		String rank = "";
		for (String[] level : ranks)
			if (user.jifen >= Integer.parseInt(level[1]))
				rank = level[2];
		return rank;
	}

	/* ---------------- notes: a user's car expenses, with the common types and the user's own ---------------- */

	private String noteList(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		StringBuilder rows = new StringBuilder();
		double total = 0;
		for (String[] note : r.user.notes) {
			if (note[5].compareTo(r.get("start")) < 0 || note[5].compareTo(r.get("end")) > 0)
				continue;
			total += Double.parseDouble(note[2]);
			rows.append("<row>").append(tag("second", note[0])).append(tag("first", noteType(r.user, note[1])[1]))
					.append(tag("money", note[2])).append(tag("company", note[3])).append(tag("remark", note[4]))
					.append(tag("time", note[5])).append("</row>");
		}
		return ok(tag("total", String.format("%.2f", total)) + rows);
	}

	private String noteTypeList(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		StringBuilder rows = new StringBuilder();
		for (String[] type : noteTypes(r.user))
			rows.append("<row>").append(tag("second", type[0])).append(tag("first", type[1])).append("</row>");
		return ok(rows.toString());
	}

	private String addNoteType(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		String name = r.get("typeName").trim();
		if (name.isEmpty())
			return fail("01", "请输入类型名称！");
		for (String[] type : noteTypes(r.user))
			if (type[1].equals(name))
				return fail("02", "该类型已经存在！");
		String[] type = { "" + nextNoteId++, name };
		r.user.noteTypes.add(type);
		return ok("<row>" + tag("second", type[0]) + tag("first", type[1]) + "</row>");
	}

	private String addNote(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (noteType(r.user, r.get("typeId")) == null)
			return fail("01", "请选择类型！");
		try {
			Double.parseDouble(r.get("money"));
		} catch (NumberFormatException e) {
			return fail("02", "请输入正确的金额！");
		}
		r.user.notes.add(new String[] { "" + nextNoteId++, r.get("typeId"), r.get("money"), r.get("company"),
				r.get("remark"), new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) });
		return ok("");
	}

	private String[] noteType(User user, String id) {
		for (String[] type : noteTypes(user))
			if (type[0].equals(id))
				return type;
		return null;
	}

	/** The common note types, then the user's own. */
	private List<String[]> noteTypes(User user) {
		List<String[]> types = new ArrayList<String[]>(noteTypes);
		types.addAll(user.noteTypes);
		return types;
	}

	/* ---------------- home, local deals and Me ---------------- */

	private final List<String[]> weatherInfos = new ArrayList<String[]>();
	private final List<String[]> warnings = new ArrayList<String[]>();
	private final List<String[]> carServices = new ArrayList<String[]>();
	private final List<String[]> brands = new ArrayList<String[]>();
	private final Map<Integer, List<String[]>> feedbacksByUser = new HashMap<Integer, List<String[]>>();
	private final Map<Integer, List<String>> collects = new HashMap<Integer, List<String>>();
	private final Map<Integer, String> pushSwitches = new HashMap<Integer, String>();
	private final Map<Integer, Map<String, String>> members = new HashMap<Integer, Map<String, String>>();
	private int nextFeedbackId = 1;

	/** A user's feedback: id, text, time, reply ("" while unreplied). */
	private List<String[]> feedbacks(int userId) {
		return feedbacksByUser.computeIfAbsent(userId, id -> new ArrayList<String[]>());
	}

	/** The pages a user stored with "收藏", in order. */
	public synchronized List<String> collected(int userId) {
		return new ArrayList<String>(collects.getOrDefault(userId, new ArrayList<String>()));
	}

	/** The newest client version the gateway announces. */
	public synchronized void setVersion(String version) {
		this.version = version;
	}

	private String provinceList() {
		StringBuilder rows = new StringBuilder();
		for (String[] p : provinces)
			rows.append("<row>").append(tag("first", p[2])).append(tag("second", p[1])).append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String cityList(Request r) {
		StringBuilder rows = new StringBuilder();
		for (String[] c : cities)
			if (c[2].equals(r.get("id")))
				rows.append("<row>").append(tag("first", c[3])).append(tag("second", c[1])).append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String updateCity(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (!city(r.get("cityId"))[1].equals(r.get("cityId")))
			return fail("01", "没有这个城市");
		r.user.cityId = r.get("cityId");
		return ok("");
	}

	private String editUserInfo(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		r.user.uname = r.get("uname");
		r.user.nickname = r.get("nickname");
		r.user.sex = r.get("sex");
		r.user.province = r.get("province");
		r.user.city = r.get("city");
		r.user.birthday = r.get("birthday");
		return ok(userTags(r.user));
	}

	private String editUserPhoto(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (r.get("photo").isEmpty())
			return fail("01", "请选择头像");
		r.user.photo = r.get("photo").replaceAll("\\s", "");
		return ok(userTags(r.user));
	}

	private String changePassword(Request r) {
		User user = usersByPhone.get(r.get("username"));
		if (user == null)
			return fail("01", "该手机号码还没有注册！");
		if (!user.pwd.equals(r.get("pwd")))
			return fail("02", "原密码错误！");
		if (r.get("newpwd").isEmpty())
			return fail("03", "请输入新密码！");
		user.pwd = r.get("newpwd");
		return ok("");
	}

	/** The caller's city. */
	private String[] userCity(Request r) {
		return city(r.user == null ? cities.get(0)[1] : r.user.cityId);
	}

	/** A row per forecast day of the city, today first, its picture under picTag. */
	private String days(String cityId, String picTag) {
		StringBuilder days = new StringBuilder();
		Calendar day = Calendar.getInstance();
		for (String[] w : weather) {
			if (!w[1].equals(cityId))
				continue;
			days.append("<row>").append(tag("date", new SimpleDateFormat("M月d日").format(day.getTime())))
					.append(tag("state", w[2])).append(tag("temperature", w[3]))
					.append(tag(picTag, base64(picture(w[4])))).append("</row>");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days.toString();
	}

	/** The weather of the caller's city: index text, current conditions and the forecast days. */
	private String weatherInfo(Request r) {
		String sk = "", zs = "", cityId = userCity(r)[1];
		for (String[] info : weatherInfos)
			if (info[1].equals(cityId)) {
				sk = info[2];
				zs = info[3];
			}
		return ok(tag("sk", sk) + tag("zs", zs) + days(cityId, "pic"));
	}

	private String todayWeatherPicture(Request r) {
		String cityId = userCity(r)[1];
		for (String[] w : weather)
			if (w[1].equals(cityId))
				return ok("<row>" + base64(picture(w[4])) + "</row>");
		return fail("01", "没有今日天气");
	}

	private String weatherWarnings(Request r) {
		String cityId = userCity(r)[1];
		StringBuilder rows = new StringBuilder();
		for (String[] w : warnings)
			if (w[2].equals(cityId))
				rows.append("<row>").append(tag("first", w[3])).append(tag("second", w[1])).append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String carServices(Request r) {
		StringBuilder rows = new StringBuilder();
		for (String[] c : carServices)
			rows.append("<row>").append(tag("title", c[1])).append(tag("icon", base64(picture(c[2]))))
					.append(tag("url", web(r, c[3]))).append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String collect(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		String url;
		try {
			url = new String(Base64.getMimeDecoder().decode(r.get("url")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return fail("01", "收藏的地址有误");
		}
		if (url.isEmpty())
			return fail("01", "收藏的地址有误");
		collects.computeIfAbsent(r.user.id, id -> new ArrayList<String>()).add(url);
		return ok("");
	}

	/** Switches are "system,talk,private,weather", each "1" or "0"; all on until changed. */
	private String pushSwitch(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		String[] on = pushSwitches.getOrDefault(r.user.id, "1,1,1,1").split(",");
		return ok(tag("systempush", on[0]) + tag("talkpush", on[1]) + tag("privatepush", on[2])
				+ tag("weatherpush", on[3]));
	}

	private String updatePushSwitch(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		String[] names = { "systempush", "talkpush", "privatepush", "weatherpush" };
		StringBuilder on = new StringBuilder();
		for (String name : names) {
			if (!r.get(name).matches("[01]"))
				return fail("01", "设置有误");
			on.append(on.length() == 0 ? "" : ",").append(r.get(name));
		}
		pushSwitches.put(r.user.id, on.toString());
		return ok("");
	}

	private String feedbackList(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		StringBuilder rows = new StringBuilder();
		List<String[]> list = feedbacks(r.user.id);
		for (int i = list.size() - 1; i >= 0; i--) {
			String[] f = list.get(i);
			rows.append("<row>").append(tag("first", f[1])).append(tag("second", f[0])).append(tag("time", f[2]))
					.append(tag("replynum", f[3].isEmpty() ? "0" : "1")).append("</row>");
		}
		return ok(tag("pagecount", "1") + rows);
	}

	private String sendFeedback(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (r.get("contents").isEmpty())
			return fail("01", "请输入您需要提交的意见！");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime());
		feedbacks(r.user.id).add(new String[] { "" + nextFeedbackId++, r.get("contents"), time, "" });
		return ok("");
	}

	private String feedbackReply(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		for (String[] f : feedbacks(r.user.id))
			if (f[0].equals(r.get("feedid")))
				return f[3].isEmpty() ? fail("02", "管理员还没有回复") : ok(tag("time", f[2]) + tag("reply", f[3]));
		return fail("01", "没有这条反馈");
	}

	/** returnflag 1: the caller is a member. */
	private String memberState(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		return ok(tag("returnflag", members.containsKey(r.user.id) ? "1" : "0"));
	}

	private String memberInfo(Request r) {
		Map<String, String> member = members.get(toInt(r.get("id")));
		if (member == null)
			return fail("01", "还不是惠员");
		StringBuilder tags = new StringBuilder();
		for (Map.Entry<String, String> e : member.entrySet())
			tags.append(tag(e.getKey(), e.getValue()));
		return ok(tags.toString());
	}

	private String brands() {
		StringBuilder rows = new StringBuilder();
		for (String[] b : brands)
			rows.append("<row>").append(tag("first", b[1])).append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String models(Request r) {
		StringBuilder rows = new StringBuilder();
		for (String[] b : brands)
			if (b[1].equals(r.get("brand")))
				for (String model : b[2].split(","))
					rows.append("<row>").append(tag("first", model)).append("</row>");
		return ok(tag("pagecount", "1") + rows);
	}

	private String updateMemberInfo(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (r.get("hphm").length() < 7)
			return fail("01", "请输入正确的号牌号码");
		if (r.get("clpp").isEmpty() || r.get("clxh").isEmpty())
			return fail("02", "请选择车辆品牌和型号");
		Map<String, String> member = new LinkedHashMap<String, String>();
		for (String name : new String[] { "hphm", "hpzl", "cjh", "fdjh", "clpp", "clxh" })
			member.put(name, r.get(name));
		members.put(r.user.id, member);
		return ok("");
	}

	/* ---------------- community ---------------- */

	/** A topic, a reply to one, a road post, a comment on one, or a private message. */
	static class Post {
		int id, userId, topicId, toUserId;
		long time;
		String text, source = "";
		/** A point comment's rating, 1 to 5 stars (0: none given). */
		int star;
		/** A friend request still waiting for its answer. */
		boolean request;
		final List<Integer> pictures = new ArrayList<Integer>();
		/** Who follows this topic or likes this road post. */
		final java.util.Set<Integer> fans = new java.util.LinkedHashSet<Integer>();
	}

	private final List<Post> topics = new ArrayList<Post>(), replies = new ArrayList<Post>(),
			roadPosts = new ArrayList<Post>(), comments = new ArrayList<Post>(), messages = new ArrayList<Post>();
	private final Map<Integer, byte[]> uploads = new HashMap<Integer, byte[]>();
	private final Map<Integer, java.util.Set<Integer>> friends = new HashMap<Integer, java.util.Set<Integer>>(),
			blacks = new HashMap<Integer, java.util.Set<Integer>>();
	private final List<String[]> hotTypes = new ArrayList<String[]>();
	private int nextPostId = 1;

	/** A seeded post: user id, minutes ago, text. */
	private Post post(List<Post> into, String[] f) {
		Post p = post(into, Integer.parseInt(f[1]), f[3]);
		p.time -= Long.parseLong(f[2]) * 60000;
		return p;
	}

	private Post post(List<Post> into, int userId, String text) {
		Post p = new Post();
		p.id = nextPostId++;
		p.userId = userId;
		p.text = text;
		p.time = System.currentTimeMillis();
		into.add(p);
		return p;
	}

	private static Post find(List<Post> in, int id) {
		for (Post p : in)
			if (p.id == id)
				return p;
		return null;
	}

	/** The posts that match, newest first. */
	private static List<Post> posts(List<Post> from, java.util.function.Predicate<Post> which) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : from)
			if (which.test(p))
				list.add(p);
		list.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
		return list;
	}

	/** One page (pagesize, page) of the list, with the page count. */
	private String page(Request r, List<Post> list, boolean road) {
		int size = Math.max(1, toInt(r.get("pagesize"))), page = Math.max(1, toInt(r.get("page")));
		StringBuilder rows = new StringBuilder();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++)
			rows.append(postRow(list.get(i), road));
		return ok(tag("pagecount", "" + Math.max(1, (list.size() + size - 1) / size)) + rows);
	}

	/** A topic or reply row, or a road post row (its text under "contents", its likes under "push"). */
	private String postRow(Post p, boolean road) {
		User u = usersById.get(p.userId);
		StringBuilder row = new StringBuilder(tag("second", "" + p.id) + tag("userid", "" + p.userId)
				+ tag("nickname", u.nickname) + tag(road ? "contents" : "content", p.text) + tag("time", time(p.time))
				+ tag("source", p.source) + tag("photourl", photoUrl(u, road)));
		if (road)
			row.append(tag("push", "" + p.fans.size()));
		else
			row.append(tag("fnum", "" + p.fans.size())).append(tag("rnum", "" + posts(replies, c -> c.topicId == p.id).size()));
		for (int pic : p.pictures)
			row.append(tag("pic", "/cyh/index.php?Mode=Talk&amp;Action=getPic&amp;id=" + pic));
		return "<row>" + row + "</row>";
	}

	private String talks(Request r) {
		return page(r, posts(topics, talkType(r.get("type"), r.user == null ? -1 : r.user.id, toInt(r.get("otherUserId")))),
				false);
	}

	/** The topics of a list type: p posted by me, r replied to by me, follow followed by me, other by other. */
	private java.util.function.Predicate<Post> talkType(String type, int me, int other) {
		return p -> type.equals("p") ? p.userId == me
				: type.equals("r") ? !posts(replies, c -> c.topicId == p.id && c.userId == me).isEmpty()
						: type.equals("follow") ? p.fans.contains(me) : type.equals("other") ? p.userId == other : true;
	}

	private String addTalk(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (r.get("contents").trim().isEmpty())
			return fail("01", "请输入内容！");
		Post p = post(topics, r.user.id, r.get("contents"));
		p.source = r.get("clientType") + "客户端";
		return ok(postRow(p, false));
	}

	/** A picture of one's own topic, sent after the topic as Base64. */
	private String addTalkPicture(Request r) {
		Post topic = find(topics, toInt(r.get("talkId")));
		if (topic == null)
			return fail("01", "没有这个话题");
		if (r.user == null || topic.userId != r.user.id)
			return fail("02", "只能给自己的话题添加图片");
		addPicture(topic, Base64.getMimeDecoder().decode(r.get("pic")));
		return ok("");
	}

	/** Stores a picture under the next post id and lists it on its topic. */
	private void addPicture(Post topic, byte[] picture) {
		uploads.put(nextPostId, picture);
		topic.pictures.add(nextPostId++);
	}

	private byte[] pictureOf(Request r) {
		return uploads.get(toInt(r.get("id")));
	}

	/** Raw bytes when the caller asks with byte=1, else Base64 in row ("" when there is none). */
	private Object picture(Request r, byte[] bytes) {
		if (r.get("byte").equals("1"))
			return bytes == null ? new byte[0] : bytes;
		return ok(tag("row", bytes == null ? "" : base64(bytes)));
	}

	private static byte[] face(User u) {
		return u == null || u.photo.isEmpty() ? null : Base64.getMimeDecoder().decode(u.photo);
	}

	private static String photoUrl(User u, boolean raw) {
		return "/cyh/index.php?Mode=User&amp;Action=getPhoto&amp;id=" + u.id + (raw ? "&amp;byte=1" : "");
	}

	private String addReply(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		Post topic = find(topics, toInt(r.get("tid")));
		if (topic == null)
			return fail("01", "没有这个话题");
		if (r.get("contents").trim().isEmpty())
			return fail("02", "请输入内容！");
		Post p = post(replies, r.user.id, r.get("contents"));
		p.topicId = topic.id;
		p.toUserId = toInt(r.get("reuserId"));
		p.source = r.get("clientType") + "客户端";
		return ok(postRow(p, false));
	}

	/** Follows a topic; the same call on a road post's id likes it (ids are shared). */
	private String follow(Request r, List<Post> in, int id) {
		if (r.user == null)
			return fail("10", "请先登录！");
		Post p = find(in, id) != null ? find(in, id) : find(roadPosts, id);
		if (p == null)
			return fail("01", "没有这个话题");
		p.fans.add(r.user.id);
		return ok("");
	}

	private String editNickname(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (r.get("nickname").trim().isEmpty())
			return fail("01", "请输入正确的昵称！");
		r.user.nickname = r.get("nickname").trim();
		return ok(userTags(r.user));
	}

	private java.util.Set<Integer> friendsOf(User u) {
		return friends.computeIfAbsent(u == null ? -1 : u.id, k -> new java.util.LinkedHashSet<Integer>());
	}

	private java.util.Set<Integer> blacksOf(User u) {
		return blacks.computeIfAbsent(u == null ? -1 : u.id, k -> new java.util.LinkedHashSet<Integer>());
	}

	private String userInfo(Request r) {
		User u = usersById.get(toInt(r.get("id")));
		if (u == null)
			return fail("01", "没有这个用户");
		return ok(tag("userid", "" + u.id) + tag("nickname", u.nickname) + tag("city", city(u.cityId)[3])
				+ tag("jifen", "" + u.jifen) + tag("rank", rankName(u)) + tag("friend", friendsOf(r.user).contains(u.id) ? "1" : "0")
				+ tag("black", blacksOf(r.user).contains(u.id) ? "1" : "0"));
	}

	/** Users whose phone is the key or whose nickname holds it; "first" is the user id. */
	private String findUsers(Request r) {
		String key = r.get("hphm").trim();
		StringBuilder rows = new StringBuilder();
		for (User u : usersByPhone.values())
			if (!key.isEmpty() && (u.phone.equals(key) || u.nickname.contains(key)))
				rows.append("<row>").append(tag("first", "" + u.id) + tag("nickname", u.nickname) + tag("photourl", photoUrl(u, false))).append("</row>");
		return ok(rows.toString());
	}

	/** A friend request: it waits in the other user's system messages. */
	private String addFriend(Request r) {
		User other = usersById.get(toInt(r.get("otherUser")));
		if (r.user == null || other == null)
			return fail("01", "没有这个用户");
		if (friendsOf(r.user).contains(other.id))
			return fail("02", "你们已经是好友了");
		Post p = post(messages, r.user.id, r.user.nickname + "请求加你为好友");
		p.toUserId = other.id;
		p.request = true;
		return ok("");
	}

	private String addBlack(Request r) {
		User other = usersById.get(toInt(r.get("otherUser")));
		if (r.user == null || other == null)
			return fail("01", "没有这个用户");
		blacksOf(r.user).add(other.id);
		return ok("");
	}

	/** agree 1 makes both friends, 2 refuses; either way the request is answered. */
	private String friendVerify(Request r) {
		Post p = find(messages, toInt(r.get("id")));
		if (r.user == null || p == null || !p.request || p.toUserId != r.user.id)
			return fail("01", "没有这个好友请求");
		p.request = false;
		if (r.get("agree").equals("1")) {
			friendsOf(r.user).add(p.userId);
			friendsOf(usersById.get(p.userId)).add(r.user.id);
		}
		return ok("");
	}

	private String contacts(Request r, java.util.Set<Integer> ids) {
		if (r.user == null)
			return fail("10", "请先登录！");
		StringBuilder rows = new StringBuilder();
		for (int id : ids) {
			User u = usersById.get(id);
			rows.append("<row>").append(tag("user", "" + u.id) + tag("nickname", u.nickname) + tag("first", city(u.cityId)[3])
					+ tag("photourl", photoUrl(u, false))).append("</row>");
		}
		return ok(rows.toString());
	}

	/** Whether the message belongs to the conversation of me with other ("cheyouhui": my friend requests). */
	private static boolean between(Post p, int me, String other) {
		if (other.equals("cheyouhui"))
			return p.toUserId == me && p.userId != me && p.text.endsWith("请求加你为好友");
		return !p.text.endsWith("请求加你为好友") && (p.userId == me && p.toUserId == toInt(other)
				|| p.toUserId == me && p.userId == toInt(other));
	}

	/** The system conversation first, then one row per user I have written with, each with its last message. */
	private String conversations(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		int me = r.user.id;
		List<Post> system = posts(messages, p -> between(p, me, "cheyouhui"));
		StringBuilder rows = new StringBuilder("<row>" + tag("user", "cheyouhui") + tag("nickname", "系统消息")
				+ tag("first", system.isEmpty() ? "暂无消息" : system.get(0).text)
				+ tag("time", system.isEmpty() ? "" : time(system.get(0).time)) + "</row>");
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (Post p : posts(messages, p -> between(p, me, "" + (p.userId == me ? p.toUserId : p.userId)))) {
			User u = usersById.get(p.userId == me ? p.toUserId : p.userId);
			if (seen.add(u.id))
				rows.append("<row>").append(tag("user", "" + u.id) + tag("nickname", u.nickname) + tag("first", p.text)
						+ tag("time", time(p.time)) + tag("photourl", photoUrl(u, false))).append("</row>");
		}
		return ok(rows.toString());
	}

	/** The conversation, oldest first; a request row carries isrequest 1 until it is answered. */
	private String messageList(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		List<Post> list = posts(messages, p -> between(p, r.user.id, r.get("otherUser")));
		java.util.Collections.reverse(list);
		StringBuilder rows = new StringBuilder();
		for (Post p : list) {
			rows.append("<row>").append(tag("user", r.get("otherUser").equals("cheyouhui") ? "cheyouhui" : "" + p.userId))
					.append(tag("second", "" + p.id) + tag("nickname", usersById.get(p.userId).nickname) + tag("first", p.text)
							+ tag("time", time(p.time)) + tag("isrequest", p.request ? "1" : "0"));
			for (int pic : p.pictures)
				rows.append(tag("pic", "/cyh/index.php?Mode=PrivateMessage&amp;Action=getPic&amp;id=" + pic));
			rows.append("</row>");
		}
		return ok(tag("pagecount", "1") + rows);
	}

	private String sendMessage(Request r) {
		User other = usersById.get(toInt(r.get("reuserId")));
		if (r.user == null || other == null)
			return fail("01", "没有这个用户");
		if (blacksOf(other).contains(r.user.id))
			return fail("02", "对方已将你加入黑名单");
		if (r.get("contents").trim().isEmpty() && r.get("pic").isEmpty())
			return fail("03", "请输入内容！");
		Post p = post(messages, r.user.id, r.get("contents"));
		p.toUserId = other.id;
		if (!r.get("pic").isEmpty()) {
			uploads.put(nextPostId, Base64.getMimeDecoder().decode(r.get("pic")));
			p.pictures.add(nextPostId++);
		}
		return ok("<row>" + tag("user", "" + p.userId) + tag("second", "" + p.id) + tag("first", p.text)
				+ tag("time", time(p.time)) + "</row>");
	}

	/** hottype|name|what it counts: talk (topics posted) or jifen (experience). */
	private String hotTypes() {
		StringBuilder rows = new StringBuilder();
		for (String[] t : hotTypes)
			rows.append("<row>").append(tag("first", t[1]) + tag("url", "/cyh/index.php?Mode=HotList&amp;Action=hotList&amp;type=" + t[2])).append("</row>");
		return ok(rows.toString());
	}

	/** Users by the type's count, highest first. */
	private String hotList(Request r) {
		boolean talk = r.get("type").equals("talk");
		List<User> users = new ArrayList<User>(usersById.values());
		java.util.function.ToIntFunction<User> count = u -> talk ? posts(topics, p -> p.userId == u.id).size() : u.jifen;
		users.sort((a, b) -> count.applyAsInt(b) - count.applyAsInt(a));
		StringBuilder rows = new StringBuilder();
		for (User u : users)
			rows.append("<row>").append(tag("user", "" + u.id) + tag("first", u.nickname) + tag("province", city(u.cityId)[3])
					+ tag("talknum", "" + count.applyAsInt(u)) + tag("photourl", photoUrl(u, false))).append("</row>");
		return ok(rows.toString());
	}

	private static String time(long millis) {
		return new SimpleDateFormat("MM-dd HH:mm").format(millis);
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
		return png(image);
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

	/* ---------------- road map and nearby points ---------------- */

	/** A point on the map: a place of the map's own (user 0) or one a user reported where he stood. */
	class Point {
		final int id = nextPointId++, userId;
		final String typeId, text;
		final double lat, lng;
		long time = System.currentTimeMillis();
		final List<Post> comments = new ArrayList<Post>();

		Point(int userId, String typeId, double lat, double lng, String text) {
			this.userId = userId;
			this.typeId = typeId;
			this.lat = lat;
			this.lng = lng;
			this.text = text;
			points.add(this);
		}

		/** The rounded mean of the ratings given, 0 before any. */
		int star() {
			int sum = 0, count = 0;
			for (Post c : comments)
				if (c.star > 0) {
					sum += c.star;
					count++;
				}
			return count == 0 ? 0 : Math.round((float) sum / count);
		}
	}

	private final List<String[]> aroundTypes = new ArrayList<String[]>();
	private final List<Point> points = new ArrayList<Point>();
	private int nextPointId = 1;

	private Point point(Request r) {
		for (Point p : points)
			if (p.id == toInt(r.get("pid")))
				return p;
		return null;
	}

	private String[] aroundType(String id) {
		for (String[] t : aroundTypes)
			if (t[1].equals(id))
				return t;
		return null;
	}

	/**
	 * Road posts and reported points from after start up to end, oldest first. The times are
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	private String roadConditions(Request r) {
		long start = Long.MIN_VALUE, end;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			if (!r.get("start").isEmpty())
				start = format.parse(r.get("start")).getTime() + 999;
			end = format.parse(r.get("end")).getTime() + 999;
		} catch (java.text.ParseException e) {
			return fail("01", "时间格式不对");
		}
		List<Object[]> reports = new ArrayList<Object[]>();
		for (Post p : roadPosts)
			reports.add(new Object[] { p.time, tag("first", p.source) + tag("contents", p.text) });
		for (Point p : points)
			if (p.userId > 0)
				reports.add(new Object[] { p.time, tag("first", aroundType(p.typeId)[2]) + tag("contents", p.text) });
		reports.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
		StringBuilder list = new StringBuilder();
		for (Object[] report : reports)
			if ((Long) report[0] > start && (Long) report[0] <= end)
				list.append("<row>").append(report[1]).append("</row>");
		return ok(tag("pagecount", "1") + list);
	}

	/** The point types; their icons are fetched by the rows' queries, plain (pic) and ticked (photourl). */
	private String aroundTypes() {
		StringBuilder rows = new StringBuilder();
		for (String[] t : aroundTypes) {
			String icon = "/cyh/index.php?Mode=AroundSearch&Action=typeIcon&id=" + t[1];
			rows.append("<row>").append(tag("second", t[1]) + tag("first", t[2]) + tag("pic", icon)
					+ tag("photourl", icon + "&on=1")).append("</row>");
		}
		return ok(tag("pagecount", "1") + rows);
	}

	private String typeIcon(Request r) {
		String[] type = aroundType(r.get("id"));
		if (type == null)
			return fail("01", "没有这个类型");
		return ok(tag("row", base64(picture(type[r.get("on").equals("1") ? 4 : 3]))));
	}

	/** The points of the asked types (ids), within width degrees of the asked position when one is given. */
	private String aroundList(Request r) {
		List<String> ids = java.util.Arrays.asList(r.get("ids").split(","));
		double width = Double.parseDouble(r.get("width"));
		boolean located = !r.get("lat").isEmpty() && !r.get("lng").isEmpty();
		double lat = located ? Double.parseDouble(r.get("lat")) : 0, lng = located ? Double.parseDouble(r.get("lng")) : 0;
		StringBuilder rows = new StringBuilder();
		for (Point p : points) {
			if (!ids.contains(p.typeId) || located && (Math.abs(p.lat - lat) > width || Math.abs(p.lng - lng) > width))
				continue;
			rows.append("<row>").append(tag("typeid", p.typeId) + tag("lat", "" + p.lat) + tag("lng", "" + p.lng)
					+ tag("first", p.text) + tag("flag", p.userId > 0 ? "1" : "0") + tag("star", "" + p.star())
					+ tag("comment", "" + p.comments.size()) + tag("second", "" + (p.userId > 0 ? p.userId : p.id)))
					.append("</row>");
		}
		return ok(tag("pagecount", "1") + rows);
	}

	private String pointComments(Request r) {
		Point point = point(r);
		return point == null ? fail("01", "没有这个地点") : page(r, posts(point.comments, c -> true), false);
	}

	private String addPointComment(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		Point point = point(r);
		if (point == null)
			return fail("01", "没有这个地点");
		if (r.get("contents").trim().isEmpty())
			return fail("02", "请输入内容！");
		Post comment = post(point.comments, r.user.id, r.get("contents"));
		rate(comment, toInt(r.get("star")));
		return ok(postRow(comment, false));
	}

	/** Gives a point comment its stars (0 to 5), shown as its source line. */
	private static void rate(Post comment, int star) {
		comment.star = Math.max(0, Math.min(5, star));
		comment.source = "★★★★★".substring(0, comment.star);
	}

	/** A point the user reports where he stands: its type, description, phone and address. */
	private String addPoint(Request r) {
		if (r.user == null)
			return fail("10", "请先登录！");
		if (aroundType(r.get("typeId")) == null)
			return fail("01", "没有这个类型");
		if (r.get("des").trim().isEmpty())
			return fail("02", "请输入介绍！");
		if (r.get("lat").isEmpty() || r.get("lng").isEmpty())
			return fail("03", "未能获取您的位置");
		String addr = r.get("addr").trim(), tel = r.get("tel").trim();
		new Point(r.user.id, r.get("typeId"), Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng")),
				r.get("des").trim() + (addr.isEmpty() ? "" : " " + addr) + (tel.isEmpty() ? "" : " " + tel));
		return ok("");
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
			return png(image);
		});
	}

	static byte[] png(BufferedImage image) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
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
