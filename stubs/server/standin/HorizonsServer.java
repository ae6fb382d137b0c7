/*
 * Stand-in for the app's backend server (notes/server-api.md). A small HTTP server on a free
 * loopback port, started inside the test JVM. It loads its data from seed.json (next to this file,
 * on the test classpath), keeps all state in memory and works out every reply from that data, in
 * the shapes the app parses. URLs follow functions/Link: api/, rest/, resources/, profilepic/,
 * pages/ under one root.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class HorizonsServer {

	// The seed (seed.json). Public so a test can change it before or after start: every reply is
	// worked out from it when asked. After changing data behind a stamp, call touch or touchUser.
	public String minVersion;
	public Branding branding;
	public Map<String, Member> members;
	public Map<Integer, Folder> folders;
	public Map<Integer, Course> courses;
	public Map<Integer, Tag> tags;
	public Map<Integer, Product> products;
	public Map<Integer, Workshop> workshops;
	public Map<String, String> pages;
	public Map<String, String> pictures;
	public List<Comment> comments = new ArrayList<Comment>();

	// Made while running: sessions by token, the change stamps (epoch ms), the uploaded logs.
	public Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	public Map<String, Long> stamps = new LinkedHashMap<String, Long>();
	public List<LogEntry> logs = new ArrayList<LogEntry>();
	public List<LogEntry> views = new ArrayList<LogEntry>(); // view_module_log: id is the mid
	// Account.java: the mail the stand-in "sent" (address -> the last message), pending registrations by ticket.
	public Map<String, String> mail = new LinkedHashMap<String, String>();
	public Map<String, Account.Registration> registrations = new LinkedHashMap<String, Account.Registration>();

	// One listener per JVM: the app reads its root once, so a new seed takes over the same port.
	private static HttpServer http;
	private static int port; // a listener started after stop() takes the same port: the app reads its root once
	private static HorizonsServer current;
	private transient Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
	transient Gson gson = new Gson();
	transient SecureRandom random = new SecureRandom();

	/** A fresh copy of the seed, not yet listening. */
	public static HorizonsServer seed() throws IOException {
		Reader in = new InputStreamReader(HorizonsServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8);
		HorizonsServer s = new Gson().fromJson(in, HorizonsServer.class);
		in.close();
		long now = System.currentTimeMillis();
		for (String area : new String[] { "course", "folder", "like", "tag" }) {
			s.stamps.put(area, now);
		}
		for (Map.Entry<String, Member> e : s.members.entrySet()) {
			e.getValue().memberId = e.getKey();
			e.getValue().stamp = now;
		}
		return s;
	}

	/** A fresh copy of the seed, listening. */
	public static HorizonsServer start() throws IOException {
		return seed().listen();
	}

	public HorizonsServer listen() throws IOException {
		routes();
		current = this;
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			port = http.getAddress().getPort();
			http.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					current.serve(exchange);
				}
			});
			http.start();
		}
		return this;
	}

	/** The root every URL grows from, e.g. http://127.0.0.1:41234/ (for "horizons.server"). */
	public String url() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		http = null;
	}

	/** Moves a global stamp: "course", "folder", "like" or "tag". */
	public void touch(String area) {
		stamps.put(area, next(stamps.get(area)));
	}

	/** Moves one member's "user" stamp. */
	public void touchUser(String memberId) {
		Member m = members.get(memberId);
		m.stamp = next(m.stamp);
	}

	/** Opens a session for the member and returns its token; it stays valid until logout. */
	public String open(String memberId, String deviceToken) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String token = String.format("%032x", new BigInteger(1, b));
		Session s = new Session();
		s.memberId = memberId;
		s.deviceToken = deviceToken;
		sessions.put(token, s);
		return token;
	}

	// ---------------------------------------------------------------- endpoints

	private void routes() {
		// E1: forced update when the app's version is below the stored minimum.
		on("api/isNewVersionAvailable", new Handler() {
			@Override
			public Reply handle(Call c) {
				JsonObject o = new JsonObject();
				o.addProperty("forceUpdate", minVersion != null && compareVersions(c.param("appVersion"), minVersion) < 0);
				return json(o);
			}
		});
		// E2
		on("api/login", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = null;
				for (Member each : members.values()) {
					if (each.employeeId.equals(c.param("employeeId"))) m = each;
				}
				if (m == null || !m.password.equals(c.param("password"))) return json(result("fail"));
				return json(signIn(m, c));
			}
		});
		// E3
		on("api/authorize", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = caller(c);
				if (m == null) return json(result("fail"));
				if (c.param("devicetoken") != null && !c.param("devicetoken").isEmpty()) {
					sessions.get(c.param("bt")).deviceToken = c.param("devicetoken");
				}
				JsonObject o = result("success");
				o.addProperty("workshopAvailable", workshopAvailable(m));
				o.addProperty("mangoAppsLinked", m.mangoAppsLinked);
				o.add("branding", branding());
				o.add("version", versions(m));
				return json(o);
			}
		});
		// E16: ends only the session whose token it is sent.
		on("api/logout", new Handler() {
			@Override
			public Reply handle(Call c) {
				if (caller(c) == null) return json(result("fail"));
				sessions.remove(c.param("bt"));
				return json(result("success"));
			}
		});
		// E52: logs is a JSON array of {actionId, actionTime, id}, or "".
		on("api/uploadLog", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = caller(c);
				if (m == null) return json(result("fail"));
				String text = c.param("logs");
				List<LogEntry> got = new ArrayList<LogEntry>();
				try {
					JsonArray a = text == null || text.isEmpty() ? new JsonArray() : JsonParser.parseString(text).getAsJsonArray();
					for (JsonElement e : a) {
						JsonObject item = e.getAsJsonObject();
						LogEntry entry = new LogEntry();
						entry.memberId = m.memberId;
						entry.actionId = item.get("actionId").getAsInt();
						entry.actionTime = item.get("actionTime").getAsLong();
						entry.id = item.has("id") && !item.get("id").isJsonNull() ? item.get("id").getAsString() : "";
						got.add(entry);
					}
				} catch (RuntimeException e) {
					return json(result("fail"));
				}
				logs.addAll(got);
				return json(result("success"));
			}
		});
		// E17: the device token of this session changes.
		on("rest/token.json", new Handler() {
			@Override
			public Reply handle(Call c) {
				if (caller(c) == null) return json(result("fail"));
				sessions.get(c.param("bt")).deviceToken = c.param("newDeviceToken");
				return json(result("success"));
			}
		});
		// E18
		on("rest/versions.json", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = caller(c);
				return m == null ? denied() : json(versions(m));
			}
		});
		// E19: users/<memberId>.json, only the caller's own.
		on("rest/users/", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = caller(c);
				if (m == null || !c.rest.equals(m.memberId + ".json")) return denied();
				return json(user(m));
			}
		});
		// E20
		on("rest/folders.json", new Handler() {
			@Override
			public Reply handle(Call c) {
				if (caller(c) == null) return denied();
				JsonObject o = new JsonObject();
				for (Folder f : folders.values()) {
					o.add("" + f.folderId, folder(f, f.childCourses, countCourses(f, new LinkedHashSet<Integer>()).size()));
				}
				return json(o);
			}
		});
		// E21
		on("rest/courses.json", new Handler() {
			@Override
			public Reply handle(Call c) {
				if (caller(c) == null) return denied();
				JsonObject o = new JsonObject();
				for (Course course : courses.values()) {
					o.add("" + course.cid, course(course));
				}
				return json(o);
			}
		});
		// E22
		on("rest/tags.json", new Handler() {
			@Override
			public Reply handle(Call c) {
				if (caller(c) == null) return denied();
				return json(gson.toJsonTree(tags));
			}
		});
		// E23: how many members like each course.
		on("rest/likes.json", new Handler() {
			@Override
			public Reply handle(Call c) {
				if (caller(c) == null) return denied();
				JsonObject o = new JsonObject();
				for (Course course : courses.values()) {
					int n = 0;
					for (Member m : members.values()) {
						if (m.likedCourses.contains(course.cid)) n++;
					}
					o.addProperty("" + course.cid, n);
				}
				return json(o);
			}
		});
		// The endpoints of each area, one file each; they come before the catch-alls below.
		Browse.routes(this);
		Study.routes(this);
		Exams.routes(this);
		Progress.routes(this);
		Account.routes(this);
		// Web pages: pages/<name>; a notice for a locale without its own page gets the en_US one.
		on("pages/", new Handler() {
			@Override
			public Reply handle(Call c) {
				String html = pages.get(c.rest);
				if (html == null && c.rest.startsWith("notice/")) html = pages.get("notice/en_US");
				return page(html);
			}
		});
		// Pictures: each path in the pictures map is drawn as a PNG of its colour.
		Handler picture = new Handler() {
			@Override
			public Reply handle(Call c) throws IOException {
				String colour = pictures.get(c.path);
				if (colour == null) return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return new Reply(200, "image/png", png(colour, 64, 64));
			}
		};
		on("resources/", picture);
		on("profilepic/", picture);
	}

	// ---------------------------------------------------------------- replies worked out from the data

	/** The login reply (E2), also E4's and E5's: a new session for the member. */
	JsonObject signIn(Member m, Call c) {
		m.lastLogin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		touchUser(m.memberId);
		JsonObject user = new JsonObject();
		user.addProperty("memberId", m.memberId);
		user.addProperty("token", open(m.memberId, c.param("devicetoken")));
		user.addProperty("employeeId", m.employeeId);
		user.addProperty("name", m.name);
		user.addProperty("email", m.email);
		user.addProperty("level", m.level);
		user.addProperty("lastLogin", m.lastLogin);
		user.addProperty("imgUrl", pictureUrl(m.memberId));
		user.addProperty("mangoAppsLinked", m.mangoAppsLinked);
		JsonObject o = result("success");
		o.add("user", user);
		o.add("branding", branding());
		o.addProperty("workshopAvailable", workshopAvailable(m));
		return o;
	}

	JsonObject result(String value) {
		JsonObject o = new JsonObject();
		o.addProperty("result", value);
		return o;
	}

	/** REST reads answer a failed bi/bt check with 401 and {}, so the app keeps its cache. */
	Reply denied() {
		return json(401, new JsonObject());
	}

	JsonObject branding() {
		JsonObject o = new JsonObject();
		o.addProperty("menu_cell_bg", branding.menu_cell_bg);
		o.addProperty("menu_section_bg", branding.menu_section_bg);
		o.addProperty("menu_header_bg", branding.menu_header_bg);
		o.addProperty("menu_header_logo", url() + branding.logo);
		return o;
	}

	boolean workshopAvailable(Member m) {
		for (Workshop w : workshops.values()) {
			if (w.members.contains(m.memberId)) return true;
		}
		return false;
	}

	JsonObject versions(Member m) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, Long> e : stamps.entrySet()) {
			o.addProperty(e.getKey(), e.getValue());
		}
		o.addProperty("user", m.stamp);
		return o;
	}

	/** E19: the member's whole state, with results worked out from the module scores. */
	JsonObject user(Member m) {
		Stats s = new Stats(m, false);
		int ranking = Progress.ranked(this, m).indexOf(m) + 1;
		JsonObject o = new JsonObject();
		o.add("bookmarkedCourses", gson.toJsonTree(m.bookmarkedCourses));
		o.add("enrolledCourses", gson.toJsonTree(m.enrolledCourses));
		o.add("likedCourses", gson.toJsonTree(m.likedCourses));
		o.add("courseCredits", gson.toJsonTree(s.credits));
		JsonObject bookmarkedTags = new JsonObject();
		for (int tid : m.bookmarkedTags) {
			if (tags.get(tid) != null) bookmarkedTags.add("" + tid, gson.toJsonTree(tags.get(tid)));
		}
		o.add("bookmarkedTags", bookmarkedTags);
		o.add("coursePrivateSetting", gson.toJsonTree(m.coursePrivateSetting));
		o.add("courseScores", gson.toJsonTree(s.scores));
		JsonObject moduleScores = new JsonObject();
		for (Map.Entry<Integer, Double> e : m.scores.entrySet()) {
			Course c = courseOf(e.getKey());
			if (c == null) continue;
			if (!moduleScores.has("" + c.cid)) moduleScores.add("" + c.cid, new JsonObject());
			moduleScores.getAsJsonObject("" + c.cid).addProperty("" + e.getKey(), e.getValue());
		}
		o.add("moduleScores", moduleScores);
		JsonObject userFolders = new JsonObject();
		for (Folder f : m.folders.values()) {
			// Folder 1 holds the enrolled courses, the favourites folder the bookmarked ones.
			List<Integer> kids = f.folderId == 1 ? m.enrolledCourses : f.folderId == m.favFolderId ? m.bookmarkedCourses : f.childCourses;
			userFolders.add("" + f.folderId, folder(f, kids, kids.size()));
		}
		o.add("folders", userFolders);
		o.addProperty("email", m.email);
		o.addProperty("employeeId", m.employeeId);
		o.addProperty("fbId", m.fbId);
		o.addProperty("lastLogin", m.lastLogin);
		o.addProperty("memberId", m.memberId);
		o.addProperty("favFolderId", m.favFolderId);
		JsonObject spider = new JsonObject();
		spider.addProperty("Perfectionist", round(s.examModules == 0 ? 0 : 5.0 * s.perfect / s.examModules));
		spider.addProperty("Achiever", round(s.gpa));
		spider.addProperty("Explorer", round(courses.isEmpty() ? 0 : 5.0 * m.enrolledCourses.size() / courses.size()));
		spider.addProperty("Efficient", round(m.enrolledCourses.isEmpty() ? 0 : 5.0 * s.finished / m.enrolledCourses.size()));
		spider.addProperty("Consistency", round(s.examModules == 0 ? 0 : 5.0 * s.passed / s.examModules));
		spider.addProperty("Helper", round(courses.isEmpty() ? 0 : 5.0 * m.likedCourses.size() / courses.size()));
		o.add("spiderList", spider);
		o.addProperty("gpa", String.format(Locale.US, "%.2f", s.gpa));
		o.addProperty("ccount", s.ccount);
		o.addProperty("ecount", s.ecount);
		o.addProperty("comReq", m.comReq);
		o.addProperty("eleReq", m.eleReq);
		// Stars: the GPA (0-5); blocks: the required credits earned, in 25; the app takes one off a positive block count.
		int blocks = m.comReq + m.eleReq == 0 ? 0 : 25 * (Math.min(s.ccount, m.comReq) + Math.min(s.ecount, m.eleReq)) / (m.comReq + m.eleReq);
		o.addProperty("progressBlock", blocks > 0 ? blocks + 1 : 0);
		o.addProperty("progressStar", (int) s.gpa);
		o.addProperty("ranking", ranking);
		o.addProperty("reqMsg", "");
		return o;
	}

	/** Results from a member's module scores (0-5 exam score, 6 read, -1 none), exam courses only; shared: only the courses not set private ("N"). */
	class Stats {
		Map<Integer, Integer> credits = new TreeMap<Integer, Integer>();
		Map<Integer, Double> scores = new TreeMap<Integer, Double>();
		double gpa;
		int finished, ccount, ecount, examModules, perfect, passed;

		Stats(Member m, boolean shared) {
			double sum = 0;
			for (Course c : courses.values()) {
				if (c.reading != 0 || c.modules.isEmpty() || shared && "N".equals(m.coursePrivateSetting.get(c.cid))) continue;
				double total = 0;
				boolean any = false, all = true;
				int exams = 0;
				for (Module module : c.modules) {
					if (module.questions.isEmpty()) continue; // no exam, no score
					exams++;
					Double v = m.scores.get(module.mid);
					if (v == null || v < 0) {
						all = false;
						continue;
					}
					any = true;
					total += v;
					examModules++;
					if (v >= 5) perfect++;
					if (v >= 3) passed++;
					else all = false;
				}
				if (!any) continue;
				// Every exam module passed (3 or more) earns the course's credit.
				scores.put(c.cid, total / exams);
				credits.put(c.cid, all ? c.credit : 0);
				if (all) {
					finished++;
					sum += total / exams;
					if (folders.get(5) != null && folders.get(5).childCourses.contains(c.cid)) ccount += c.credit;
					if (folders.get(6) != null && folders.get(6).childCourses.contains(c.cid)) ecount += c.credit;
				}
			}
			gpa = finished == 0 ? 0 : sum / finished;
		}
	}

	JsonObject folder(Folder f, List<Integer> childCourses, int size) {
		JsonObject o = new JsonObject();
		o.addProperty("canDelete", f.canDelete);
		o.addProperty("folderId", f.folderId);
		o.addProperty("title", f.title);
		o.addProperty("title_en", f.title_en);
		o.addProperty("title_cn", f.title_cn);
		o.addProperty("title_tw", f.title_tw);
		// The app reads a title in each of these languages too: the seed's where it gives one, else the English.
		for (String lang : new String[] { "th", "ro", "es", "pt", "de", "fr", "it", "cs", "sk", "hu", "ru", "lt", "lv", "vi" }) {
			o.addProperty("title_" + lang, f.titles.containsKey(lang) ? f.titles.get(lang) : f.title_en);
		}
		o.addProperty("ranking", f.ranking);
		o.addProperty("size", size);
		o.addProperty("type_", f.type_);
		o.addProperty("parentId", f.parentId);
		o.addProperty("catRGB", f.catRGB);
		o.add("childCourses", gson.toJsonTree(childCourses));
		o.add("childFolders", gson.toJsonTree(f.childFolders));
		return o;
	}

	/** The courses in a folder and all folders below it. */
	Set<Integer> countCourses(Folder f, Set<Integer> found) {
		found.addAll(f.childCourses);
		for (int id : f.childFolders) {
			if (folders.get(id) != null && id != f.folderId) countCourses(folders.get(id), found);
		}
		return found;
	}

	/** The member's picture under profilepic/, or "" when the seed has none. */
	String pictureUrl(String memberId) {
		String path = "profilepic/" + memberId + ".jpg";
		return pictures.containsKey(path) ? url() + path : "";
	}

	Course courseOf(int mid) {
		for (Course c : courses.values()) {
			for (Module module : c.modules) {
				if (module.mid == mid) return c;
			}
		}
		return null;
	}

	JsonObject course(Course c) {
		Folder category = folders.get(c.catId);
		JsonObject o = new JsonObject();
		o.addProperty("cid", c.cid);
		o.addProperty("catId", c.catId);
		o.addProperty("name", c.name);
		o.addProperty("description", c.description);
		o.addProperty("ctype", c.ctype);
		o.addProperty("privateType", c.privateType);
		o.addProperty("imgUrl", url() + "resources/course/" + c.image);
		o.addProperty("imgWideUrl", c.imageWide.isEmpty() ? "" : url() + "resources/course/" + c.imageWide);
		o.addProperty("filename", c.image);
		o.addProperty("filenameWide", c.imageWide);
		o.addProperty("updateDate", c.updateDate);
		o.addProperty("createDate", c.createDate);
		o.addProperty("publishDate", c.publishDate);
		o.addProperty("catRGB", category == null ? "808080" : category.catRGB);
		o.addProperty("catName", category == null ? "" : category.title);
		o.addProperty("orgName", c.orgName);
		o.addProperty("reading", c.reading);
		JsonArray classes = new JsonArray();
		for (Module module : c.modules) {
			classes.add(module(c, module));
		}
		o.add("classes", classes);
		return o;
	}

	JsonObject module(Course c, Module module) {
		JsonObject o = new JsonObject();
		o.addProperty("mid", module.mid);
		o.addProperty("name", module.name);
		o.addProperty("description", module.description);
		// A video module's path is its video link; slides and audio modules have none.
		String path = "";
		if (module.video != null) path = module.video.url.startsWith("http") ? module.video.url : url() + "resources/" + module.video.url;
		o.addProperty("path", path);
		JsonArray photoURL = new JsonArray();
		JsonArray images = new JsonArray();
		for (int i = 0; i < module.images.size(); i++) {
			String file = module.images.get(i);
			photoURL.add(url() + "resources/module/" + file);
			JsonObject image = new JsonObject();
			image.addProperty("imageId", module.mid * 100 + i + 1);
			image.addProperty("name", file);
			image.addProperty("mid", module.mid);
			image.addProperty("path", "module/");
			image.addProperty("filename", file);
			image.addProperty("createBy", 0);
			image.addProperty("updateBy", 0);
			image.addProperty("createDate", c.createDate);
			image.addProperty("updateDate", c.updateDate);
			image.addProperty("deleted", 0);
			image.addProperty("type_", "image");
			images.add(image);
		}
		o.add("photoURL", photoURL);
		o.add("images", images);
		JsonArray productList = new JsonArray();
		for (int pid : module.products) {
			Product p = products.get(pid);
			if (p == null) continue;
			JsonObject item = new JsonObject();
			item.addProperty("name", p.name);
			item.addProperty("pid", p.pid);
			item.addProperty("description", p.description);
			item.addProperty("imgUrl", url() + "resources/product/" + p.image);
			item.addProperty("updateDate", p.updateDate);
			productList.add(item);
		}
		o.add("products", productList);
		JsonArray keywords = new JsonArray();
		for (int tid : module.keywords) {
			if (tags.get(tid) != null) keywords.add(gson.toJsonTree(tags.get(tid)));
		}
		o.add("keywords", keywords);
		return o;
	}

	// ---------------------------------------------------------------- HTTP plumbing

	/** One endpoint. A path ending in "/" takes every path below it (Call.rest is the remainder). */
	public interface Handler {
		Reply handle(Call c) throws Exception;
	}

	public static class Call {
		public HttpExchange exchange;
		public String path, rest = "";
		public Map<String, String> query = new HashMap<String, String>();
		public Map<String, String> form = new HashMap<String, String>();
		public byte[] body; // as sent, e.g. a multipart upload

		/** A form field, else a query parameter. */
		public String param(String name) {
			return form.containsKey(name) ? form.get(name) : query.get(name);
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	public static class Reply {
		public int code;
		public String type;
		public byte[] body;

		public Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	void on(String path, Handler handler) {
		routes.put(path, handler);
	}

	/** The member whose session token bt is, if it is member bi's. */
	Member who(String bi, String bt) {
		Session s = bt == null ? null : sessions.get(bt);
		return s != null && s.memberId.equals(bi) ? members.get(bi) : null;
	}

	/** The caller by the bi/bt form fields or query, else by the bi/bt headers. */
	Member caller(Call c) {
		Member m = who(c.param("bi"), c.param("bt"));
		return m != null ? m : who(c.header("bi"), c.header("bt"));
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Call c = new Call();
			c.exchange = exchange;
			c.path = exchange.getRequestURI().getPath().substring(1);
			parse(exchange.getRequestURI().getRawQuery(), c.query);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = exchange.getRequestBody().readAllBytes();
			c.body = body;
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8), c.form);
			}
			Handler handler = routes.get(c.path);
			for (Map.Entry<String, Handler> e : routes.entrySet()) {
				if (handler == null && e.getKey().endsWith("/") && c.path.startsWith(e.getKey())) {
					handler = e.getValue();
					c.rest = c.path.substring(e.getKey().length());
				}
			}
			if (handler == null) {
				reply = json(404, new JsonObject());
			} else {
				synchronized (this) {
					reply = handler.handle(c);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(500, new JsonObject());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		exchange.getResponseBody().write(reply.body);
		exchange.close();
	}

	static void parse(String text, Map<String, String> into) {
		if (text == null) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** A web page, or not found when there is none. */
	static Reply page(String html) {
		if (html == null) return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static Reply json(JsonElement e) {
		return json(200, e);
	}

	/** Non-ASCII goes out as \\u escapes: the app reads some replies in the platform charset. */
	static Reply json(int code, JsonElement e) {
		StringBuilder b = new StringBuilder();
		for (char ch : e.toString().toCharArray()) {
			if (ch < 128) b.append(ch);
			else b.append(String.format("\\u%04x", (int) ch));
		}
		return new Reply(code, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- small helpers

	static long next(Long old) {
		return Math.max(System.currentTimeMillis(), old == null ? 0 : old + 1);
	}

	static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	/** Compares dotted versions by number, e.g. "1.9" < "1.10"; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] x = (a == null ? "" : a).split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0;
			int q = i < y.length ? number(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	private static int number(String part) {
		String digits = part.replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/** A w x h PNG in one colour, "#RRGGBB". */
	static byte[] png(String colour, int w, int h) throws IOException {
		int rgb = Integer.parseInt(colour.substring(1), 16);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(pixels);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) {
				z.write(rgb >> 16);
				z.write(rgb >> 8);
				z.write(rgb);
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(12 + data.length).putInt(data.length).put(name).put(data).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------- the data (as in seed.json)

	public static class Branding {
		public String menu_cell_bg, menu_section_bg, menu_header_bg;
		public String logo; // a path under the root, e.g. resources/logo.png
	}

	public static class Member {
		public String memberId, employeeId, password, name, email, level, lastLogin, fbId = "";
		public int mangoAppsLinked, comReq, eleReq, favFolderId;
		public String mangoappsId, preset; // the linked MangoApps account; the company's preset password
		public Map<Integer, Folder> folders = new LinkedHashMap<Integer, Folder>();
		public List<Integer> enrolledCourses = new ArrayList<Integer>();
		public List<Integer> bookmarkedCourses = new ArrayList<Integer>();
		public List<Integer> likedCourses = new ArrayList<Integer>();
		public List<Integer> bookmarkedTags = new ArrayList<Integer>();
		public Map<Integer, String> coursePrivateSetting = new LinkedHashMap<Integer, String>();
		public Map<Integer, Double> scores = new LinkedHashMap<Integer, Double>(); // mid -> score
		public List<Progress.Message> messages = new ArrayList<Progress.Message>(); // push messages
		public List<Integer> viewed = new ArrayList<Integer>(); // mids whose video or audio was finished (video_finish)
		public long stamp; // the "user" change stamp
		public Attempt exam; // the module exam open, or null
	}

	/** A module exam: when each question was shown, and whether it was answered right (qid keys). */
	public static class Attempt {
		public int mid, answers;
		public Map<Integer, Long> shown = new LinkedHashMap<Integer, Long>();
		public Map<Integer, Boolean> right = new LinkedHashMap<Integer, Boolean>();
	}

	public static class Folder {
		public int folderId, parentId, canDelete, ranking;
		public String type_, catRGB = "", title, title_en, title_cn, title_tw;
		public Map<String, String> titles = new HashMap<String, String>(); // other languages, by code
		public List<Integer> childFolders = new ArrayList<Integer>();
		public List<Integer> childCourses = new ArrayList<Integer>();
	}

	public static class Course {
		public int cid, catId, reading, credit;
		public String ctype, privateType, name, description, orgName = "", image, imageWide = "";
		public long createDate, publishDate, updateDate;
		public List<Module> modules = new ArrayList<Module>();
	}

	public static class Module {
		public int mid, showExp, forceRetry;
		public String name, description;
		public Video video; // null for slides and audio modules
		public String audio; // a file under resources/, or null
		public List<String> images = new ArrayList<String>(); // files under resources/module/
		public List<Integer> products = new ArrayList<Integer>();
		public List<Integer> keywords = new ArrayList<Integer>();
		public List<Question> questions = new ArrayList<Question>();
	}

	public static class Video {
		public String type; // youtube, youku, custom, shantou
		public String url; // absolute, or a file under resources/
	}

	public static class Question {
		public int qid, answer; // answer: the oid of the right option
		public Map<String, String> title, explanation; // by locale, en_US as the fallback
		public List<Option> options = new ArrayList<Option>();
	}

	public static class Option {
		public int oid;
		public Map<String, String> title;
	}

	public static class Tag {
		public int tid;
		public String tag, description;
	}

	public static class Product {
		public int pid;
		public String name, description, image; // image: a file under resources/product/
		public long updateDate;
	}

	public static class Workshop {
		public int wid, type, allowRetake, timeWarn, timeConstraint;
		public String title, code;
		public List<String> members = new ArrayList<String>();
		public List<Question> questions = new ArrayList<Question>();
		public List<String> started = new ArrayList<String>(); // members with an attempt open
		public Map<String, Integer> scores = new LinkedHashMap<String, Integer>(); // memberId -> last score
	}

	public static class Session {
		public String memberId, deviceToken, lang; // lang: the last one the app sent
	}

	public static class Comment {
		public int commentId, mid;
		public String memberId, comment;
		public long createDate;
	}

	public static class LogEntry {
		public String memberId, id;
		public int actionId;
		public long actionTime;
	}
}
