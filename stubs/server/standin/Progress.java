/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * results, ranking, privacy and push messages.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.HorizonsServer.Call;
import standin.HorizonsServer.Course;
import standin.HorizonsServer.Handler;
import standin.HorizonsServer.Member;
import standin.HorizonsServer.Module;
import standin.HorizonsServer.Reply;
import standin.HorizonsServer.Stats;

class Progress {

	/** One push message of a member (seed.json: members.<id>.messages), as getPushMsg lists it. */
	static class Message {
		int id;
		String title, message;
		long createDate;
	}

	static void routes(final HorizonsServer s) {
		// E27: the reading courses of which the member has read a module (score 6).
		s.on("api/readCourseList", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = s.caller(c);
				if (m == null) return HorizonsServer.json(s.result("fail"));
				JsonArray list = new JsonArray();
				for (Course course : s.courses.values()) {
					for (Module module : course.modules) {
						Double score = m.scores.get(module.mid);
						if (course.reading != 0 && score != null && score == 6) {
							JsonObject item = new JsonObject();
							item.addProperty("cid", course.cid);
							item.addProperty("name", course.name);
							list.add(item);
							break;
						}
					}
				}
				JsonObject o = s.result("success");
				o.add("courses", list);
				return HorizonsServer.json(o);
			}
		});
		// E39: Y shares the member's result of the course with the others, N keeps it to the member.
		s.on("api/update_private", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = s.caller(c);
				String type = c.param("privateType");
				Course course = c.param("cid") == null || !c.param("cid").matches("\\d+") ? null : s.courses.get(Integer.parseInt(c.param("cid")));
				if (m == null || course == null || !"Y".equals(type) && !"N".equals(type)) return HorizonsServer.json(s.result("fail"));
				m.coursePrivateSetting.put(course.cid, type);
				for (Member each : s.members.values()) {
					s.touchUser(each.memberId);
				}
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E24: the top 100 as the caller sees them under "00001"..., the caller's own entry under "99999".
		s.on("rest/rankings.json", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = s.caller(c);
				if (m == null) return s.denied();
				List<Member> ranked = ranked(s, m);
				JsonObject o = new JsonObject();
				for (int i = 0; i < Math.min(ranked.size(), 100); i++) {
					o.add(String.format("%05d", i + 1), entry(s, ranked.get(i), s.new Stats(ranked.get(i), ranked.get(i) != m), i + 1));
				}
				Stats own = s.new Stats(m, false);
				JsonArray self = entry(s, m, own, ranked.indexOf(m) + 1);
				self.add(own.ccount);
				self.add(own.ecount);
				o.add("99999", self);
				return HorizonsServer.json(o);
			}
		});
		// E26: the member's messages, newest first.
		s.on("api/getPushMsg", new Handler() {
			@Override
			public Reply handle(Call c) {
				Member m = s.caller(c);
				if (m == null) return HorizonsServer.json(s.result("fail"));
				List<Message> list = new ArrayList<Message>(m.messages);
				Collections.sort(list, new Comparator<Message>() {
					@Override
					public int compare(Message a, Message b) {
						return Long.compare(b.createDate, a.createDate);
					}
				});
				JsonObject o = s.result("success");
				o.add("list", s.gson.toJsonTree(list));
				return HorizonsServer.json(o);
			}
		});
	}

	/**
	 * The members in the order the viewer sees them: by total score (GPA x finished courses, to
	 * two places), then GPA, then member id. The viewer's own results all count; of the others
	 * only those they share.
	 */
	static List<Member> ranked(HorizonsServer s, Member viewer) {
		final Map<Member, Stats> stats = new HashMap<Member, Stats>();
		for (Member m : s.members.values()) {
			stats.put(m, s.new Stats(m, m != viewer));
		}
		List<Member> list = new ArrayList<Member>(s.members.values());
		Collections.sort(list, new Comparator<Member>() {
			@Override
			public int compare(Member a, Member b) {
				Stats x = stats.get(a), y = stats.get(b);
				int by = Double.compare(HorizonsServer.round(y.gpa * y.finished), HorizonsServer.round(x.gpa * x.finished));
				if (by == 0) by = Double.compare(HorizonsServer.round(y.gpa), HorizonsServer.round(x.gpa));
				return by != 0 ? by : Integer.compare(Integer.parseInt(a.memberId), Integer.parseInt(b.memberId));
			}
		});
		return list;
	}

	/** A rankings entry: member id, name, GPA, finished courses, picture, (unused), rank. */
	private static JsonArray entry(HorizonsServer s, Member m, Stats stats, int rank) {
		JsonArray a = new JsonArray();
		a.add(Integer.parseInt(m.memberId));
		a.add(m.name);
		a.add(HorizonsServer.round(stats.gpa));
		a.add(stats.finished);
		a.add(s.pictureUrl(m.memberId));
		a.add(0);
		a.add(rank);
		return a;
	}
}
