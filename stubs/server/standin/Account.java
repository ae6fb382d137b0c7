/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * MangoApps sign-in, registration, passwords, profile and picture.
 * It also stands in for the MangoApps sign-in service: mango/authorize is a plain page that asks
 * for a MangoApps account name and sends the browser on to the redirect_uri with a one-time code
 * (or with error=access_denied on Cancel); api/mangoapps takes that code. Mail the server would
 * send (codes) is kept in HorizonsServer.mail by address and written to the log.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class Account {

	/** A public registration waiting for its e-mailed code (E10-E12). */
	public static class Registration {
		public String email, password, code, memberId; // memberId once verified
		public long issued; // epoch ms; a day later the ticket has expired
	}

	static final long TICKET_LIFE = 24 * 3600 * 1000L;

	static void routes(final HorizonsServer s) {
		// MangoApps codes the sign-in page handed out, and sign-ins waiting to be linked (key -> account).
		final Map<String, String> codes = new HashMap<String, String>();
		final Map<String, String> unlinked = new HashMap<String, String>();
		// Password-reset codes by memberId (E7 -> E9).
		final Map<String, String> resets = new HashMap<String, String>();

		// The MangoApps sign-in page (Link.mangoAuthUrl).
		s.on("mango/authorize", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) throws IOException {
				String back = c.param("redirect_uri");
				String account = c.param("account");
				if (c.param("deny") != null) return redirect(c, back + "?error=access_denied");
				if (account != null && !account.trim().isEmpty()) {
					String code = hex(s);
					codes.put(code, account.trim());
					return redirect(c, back + "?code=" + code);
				}
				String html = "<html><body><h3>MangoApps</h3><form action=\"/mango/authorize\" method=\"get\">"
						+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + back + "\">"
						+ "<p>Account <input name=\"account\"></p><p><input type=\"submit\" value=\"Sign in\">"
						+ " <input type=\"submit\" name=\"deny\" value=\"Cancel\"></p></form></body></html>";
				return new HorizonsServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			}
		});
		// E4: a code is good once; a linked account logs its member in, else the app is asked to link.
		s.on("api/mangoapps", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				String account = c.param("code") == null ? null : codes.remove(c.param("code"));
				if (account == null) return HorizonsServer.json(s.result("fail"));
				for (HorizonsServer.Member m : s.members.values()) {
					if (account.equals(m.mangoappsId)) return HorizonsServer.json(s.signIn(m, c));
				}
				String key = hex(s);
				unlinked.put(key, account);
				JsonObject o = s.result("mapping_login");
				o.addProperty("mangoappsId", account);
				o.addProperty("mangoappsKey", key);
				return HorizonsServer.json(o);
			}
		});
		// E5: a login that also links the waiting MangoApps sign-in.
		s.on("api/mangoappsMapping", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = find(s, c.param("employeeId"));
				String account = c.param("mangoappsKey") == null ? null : unlinked.get(c.param("mangoappsKey"));
				if (m == null || !m.password.equals(c.param("password")) || account == null || !account.equals(c.param("mangoappsId"))) {
					return HorizonsServer.json(s.result("fail"));
				}
				unlinked.remove(c.param("mangoappsKey"));
				m.mangoappsId = account;
				m.mangoAppsLinked = 1;
				return HorizonsServer.json(s.signIn(m, c));
			}
		});
		// E6
		s.on("api/mangoappsUnlink", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				if (m == null) return HorizonsServer.json(s.result("fail"));
				m.mangoappsId = null;
				m.mangoAppsLinked = 0;
				s.touchUser(m.memberId);
				JsonObject o = s.result("success");
				o.addProperty("mangoAppsLinked", 0);
				return HorizonsServer.json(o);
			}
		});
		// E7: staff with a preset password reset to it; others get a code by mail.
		s.on("api/forgotpwd", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = find(s, c.param("lid"));
				if (m != null && m.preset != null && !m.preset.isEmpty()) return HorizonsServer.json(s.result("validstaff"));
				if (m == null || m.email == null || m.email.isEmpty()) return HorizonsServer.json(s.result("fail"));
				String code = digits(s);
				resets.put(m.memberId, code);
				send(s, m.email, "Your Horizons password reset code is " + code);
				return HorizonsServer.json(s.result("validemail"));
			}
		});
		// E8: the preset password (sent as "name") becomes the password.
		s.on("api/resetPwdCorp", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = find(s, c.param("lid"));
				if (m == null || m.preset == null || m.preset.isEmpty() || !m.preset.equals(c.param("name"))) {
					return HorizonsServer.json(s.result("fail"));
				}
				m.password = m.preset;
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E9: the mailed code, good once, opens a session for the new password.
		s.on("api/verify_forgotpwd", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = find(s, c.param("E"));
				if (m == null || c.param("K") == null || !c.param("K").equals(resets.get(m.memberId))) {
					return HorizonsServer.json(s.result("fail"));
				}
				resets.remove(m.memberId);
				return HorizonsServer.json(s.signIn(m, c));
			}
		});
		// E10: a new e-mail address gets a ticket, and a code by mail.
		s.on("api/mobileregLoad", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				String email = c.param("public_email") == null ? "" : c.param("public_email").trim();
				String reason = null;
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) reason = "Please enter a valid e-mail address.";
				else if (find(s, email) != null) reason = "This e-mail address is already registered.";
				else if (c.param("public_password") == null || c.param("public_password").isEmpty()) reason = "Please enter a password.";
				if (reason != null) {
					JsonObject o = s.result("fail");
					o.addProperty("reason", reason);
					return HorizonsServer.json(o);
				}
				Registration r = new Registration();
				r.email = email;
				r.password = c.param("public_password");
				r.code = digits(s);
				r.issued = System.currentTimeMillis();
				String ticket = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(r.issued)) + "_" + hex(s);
				s.registrations.put(ticket, r);
				send(s, email, "Your Horizons registration code is " + r.code);
				JsonObject o = s.result("success");
				o.addProperty("ticket", ticket);
				return HorizonsServer.json(o);
			}
		});
		// E11: the right code within a day makes the member.
		s.on("api/mobileregVerify", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				// The newest live registration of that address.
				Registration r = null;
				for (Registration each : s.registrations.values()) {
					if (each.email.equals(c.param("email")) && live(each)) r = each;
				}
				if (r == null || !r.code.equals(c.param("verifyCode"))) return HorizonsServer.json(s.result("fail"));
				if (r.memberId == null) r.memberId = join(s, r);
				JsonObject o = s.result("success");
				o.addProperty("bi", r.memberId);
				o.addProperty("bt", s.open(r.memberId, ""));
				JsonObject member = new JsonObject();
				member.addProperty("imgUrl", "");
				o.add("member", member);
				return HorizonsServer.json(o);
			}
		});
		// E12: a verified ticket gets a session; unknown, expired or unverified ones are "false".
		s.on("api/mobileregCheck", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				Registration r = c.param("ticket") == null ? null : s.registrations.get(c.param("ticket"));
				JsonObject o = new JsonObject();
				if (r == null || r.memberId == null) {
					o.addProperty("verified", "false");
				} else {
					o.addProperty("verified", "true");
					o.addProperty("bi", r.memberId);
					o.addProperty("bt", s.open(r.memberId, ""));
				}
				return HorizonsServer.json(o);
			}
		});
		// E15: only the fields sent change; a blank name or password is refused.
		s.on("api/updateProfile", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				String name = c.param("profilename"), email = c.param("email"), pwd = c.param("pwd");
				if (m == null || (name != null && name.trim().isEmpty()) || (pwd != null && pwd.isEmpty())) {
					return HorizonsServer.json(s.result("fail"));
				}
				if (name != null) m.name = name;
				if (email != null) m.email = email;
				if (pwd != null) m.password = pwd;
				s.touchUser(m.memberId);
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E51: a multipart upload (bi, bt, uploadFile); the picture is then served at profilepic/<id>.jpg.
		s.on("api/picUpdate", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) throws IOException {
				Map<String, byte[]> parts = parts(c);
				HorizonsServer.Member m = s.who(text(parts.get("bi")), text(parts.get("bt")));
				if (m == null) return HorizonsServer.json(401, s.result("fail"));
				final byte[] picture = parts.get("uploadFile");
				if (picture == null || ImageIO.read(new ByteArrayInputStream(picture)) == null) {
					return HorizonsServer.json(400, s.result("fail"));
				}
				String path = "profilepic/" + m.memberId + ".jpg";
				// An exact path wins over the seed's pictures.
				s.on(path, new HorizonsServer.Handler() {
					@Override
					public HorizonsServer.Reply handle(HorizonsServer.Call c) {
						return new HorizonsServer.Reply(200, "image/jpeg", picture);
					}
				});
				s.touchUser(m.memberId);
				JsonObject o = s.result("success");
				o.addProperty("imgUrl", s.url() + path);
				return HorizonsServer.json(o);
			}
		});
	}

	/** The member whose login name (or, for public members, e-mail) this is. */
	static HorizonsServer.Member find(HorizonsServer s, String lid) {
		for (HorizonsServer.Member m : s.members.values()) {
			if (lid != null && (lid.equals(m.employeeId) || lid.equalsIgnoreCase(m.email))) return m;
		}
		return null;
	}

	static boolean live(Registration r) {
		return System.currentTimeMillis() - r.issued < TICKET_LIFE;
	}

	/** A new public member: logs in with the e-mail address, no personal folders or courses yet. */
	static String join(HorizonsServer s, Registration r) {
		int id = 0;
		for (String each : s.members.keySet()) id = Math.max(id, Integer.parseInt(each));
		HorizonsServer.Member m = new HorizonsServer.Member();
		m.memberId = "" + (id + 1);
		m.employeeId = m.email = m.name = r.email;
		m.password = r.password;
		m.level = "1";
		m.lastLogin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		m.stamp = System.currentTimeMillis();
		s.members.put(m.memberId, m);
		return m.memberId;
	}

	static void send(HorizonsServer s, String to, String text) {
		s.mail.put(to, text);
		System.out.println("stand-in mail to " + to + ": " + text);
	}

	static String hex(HorizonsServer s) {
		byte[] b = new byte[8];
		s.random.nextBytes(b);
		return String.format("%016x", new BigInteger(1, b));
	}

	static String digits(HorizonsServer s) {
		return String.format("%06d", s.random.nextInt(1000000));
	}

	static HorizonsServer.Reply redirect(HorizonsServer.Call c, String to) {
		c.exchange.getResponseHeaders().set("Location", to);
		return new HorizonsServer.Reply(302, "text/plain", new byte[0]);
	}

	static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** The parts of a multipart/form-data body by name. */
	static Map<String, byte[]> parts(HorizonsServer.Call c) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = c.header("Content-Type");
		if (type == null || !type.contains("boundary=")) return parts;
		// ISO-8859-1 keeps one char per byte, so binary parts come back whole.
		String body = new String(c.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int end = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (end < 0 || name < 0 || name > end) continue;
			String content = part.substring(end + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
