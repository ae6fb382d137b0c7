/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * module exams and workshops.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

class Exams {

	static void routes(final HorizonsServer s) {
		// E40: the module's questions, each with its options, in the caller's language.
		s.on("api/question", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Module module = Study.module(s, c.param("mid"));
				if (s.caller(c) == null || module == null || module.questions.isEmpty()) return HorizonsServer.json(s.result("fail"));
				JsonObject o = s.result("success");
				o.addProperty("showExp", module.showExp);
				o.addProperty("forceRetry", module.forceRetry);
				o.add("Question List", questions(module.questions, c.param("lang")));
				return HorizonsServer.json(o);
			}
		});
		// E41: a new attempt, which also enrols the member in the course.
		s.on("api/start_exam", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Module module = Study.module(s, c.param("mid"));
				if (m == null || module == null || module.questions.isEmpty()) return HorizonsServer.json(s.result("fail"));
				// One exam open per member (the app runs one at a time).
				m.exam = new HorizonsServer.Attempt();
				m.exam.mid = module.mid;
				Study.enrol(s, m, module);
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E42: the time a question is shown, by the server's clock (the app's time is not used).
		s.on("api/start", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Attempt a = m == null ? null : m.exam;
				HorizonsServer.Question q = a == null ? null : question(Study.module(s, "" + a.mid).questions, c.param("qid"));
				if (q == null) return HorizonsServer.json(s.result("fail"));
				a.shown.put(q.qid, System.currentTimeMillis());
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E43: records the answer (oid -1: the time ran out) and says whether it was right.
		s.on("api/newanswer", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Attempt a = m == null ? null : m.exam;
				if (a == null || !("" + a.mid).equals(c.param("mid"))) return HorizonsServer.json(s.result("fail"));
				HorizonsServer.Question q = question(Study.module(s, c.param("mid")).questions, c.param("qid"));
				if (q == null) return HorizonsServer.json(s.result("fail"));
				int oid = Integer.parseInt(c.param("oid"));
				boolean right = oid == q.answer;
				a.answers++;
				// A question counts as right once it has been answered right (forceRetry asks again).
				a.right.put(q.qid, right || Boolean.TRUE.equals(a.right.get(q.qid)));
				String correct = "";
				for (HorizonsServer.Option option : q.options) {
					if (option.oid == q.answer) correct = text(option.title, c.param("lang"));
				}
				JsonObject o = new JsonObject();
				o.addProperty("counter", a.answers);
				o.addProperty("answer", right ? "correct" : "" + q.answer);
				o.addProperty("msg", right ? "Correct!" : (oid == -1 ? "Time is up. " : "Not quite. ") + "The answer is: " + correct);
				return HorizonsServer.json(o);
			}
		});
		// E45: scores the attempt from its recorded answers, 5 x right / questions, and keeps the best.
		s.on("api/end_exam", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Attempt a = m == null ? null : m.exam;
				if (a == null || !("" + a.mid).equals(c.param("mid"))) return HorizonsServer.json(s.result("fail"));
				m.exam = null;
				int right = 0;
				for (boolean each : a.right.values()) {
					if (each) right++;
				}
				int score = right * 5 / Study.module(s, "" + a.mid).questions.size();
				Double old = m.scores.get(a.mid);
				if (old == null || old < score) m.scores.put(a.mid, (double) score);
				s.touchUser(m.memberId);
				return scored(s, score);
			}
		});
		// E46: the member quits; the attempt is dropped unscored.
		s.on("api/retake", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				if (m == null) return HorizonsServer.json(s.result("fail"));
				if (m.exam != null && ("" + m.exam.mid).equals(c.param("mid"))) m.exam = null;
				return HorizonsServer.json(s.result("success"));
			}
		});

		// The workshop's intro page (WorkshopDetailFragment's WebView), made from the asked workshop.
		s.on("pages/workshopintro", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Workshop w = workshop(s, c.param("wid"));
				return HorizonsServer.page(w == null ? null : "<html><body style=\"font-family:sans-serif\"><h3>" + w.title + "</h3><p>"
						+ w.questions.size() + " questions, to answer within " + w.timeConstraint + " seconds.</p></body></html>");
			}
		});
		// E25: the workshops the member may attend, wid -> title.
		s.on("study/WSinfo", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				if (m == null || !m.memberId.equals(c.param("memberId"))) return HorizonsServer.json(s.result("fail"));
				JsonObject list = new JsonObject();
				for (HorizonsServer.Workshop w : s.workshops.values()) {
					if (w.members.contains(m.memberId)) list.addProperty("" + w.wid, w.title);
				}
				JsonObject o = s.result("success");
				o.add("WSinfo", list);
				return HorizonsServer.json(o);
			}
		});
		// E47: the workshop's code; on a match its settings, questions and the member's last score.
		s.on("api/ws_verCode", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Workshop w = workshop(s, m, c.param("wid"));
				if (w == null) return refused(s, "fail", "This workshop is not open to you.");
				if (!w.code.equals(c.param("v"))) return refused(s, "fail", "The workshop code is not right.");
				Integer last = w.scores.get(m.memberId);
				JsonObject o = s.result("success");
				o.addProperty("WorkshopTitle", w.title);
				o.addProperty("ExamStatus", w.started.contains(m.memberId) ? 1 : last != null ? 2 : 0);
				o.add("QuestionList", questions(w.questions, "en_US"));
				o.addProperty("TYPE", w.type);
				o.addProperty("AllowRetake", w.allowRetake);
				o.addProperty("TimeWarn", w.timeWarn);
				o.addProperty("TimeConstraint", w.timeConstraint);
				o.addProperty("CurWid", w.wid);
				o.addProperty("LastScore", last == null ? "" : "" + last);
				return HorizonsServer.json(o);
			}
		});
		// E48: opens the member's attempt, unless the workshop allows no retake and it was taken.
		s.on("api/ws_start_exam", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Workshop w = workshop(s, m, c.param("wid"));
				if (w == null) return refused(s, "fail", "This workshop is not open to you.");
				if (w.allowRetake == 0 && w.scores.containsKey(m.memberId)) return refused(s, "fail", "This workshop can be taken once.");
				if (!w.started.contains(m.memberId)) w.started.add(m.memberId);
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E49: scores the submitted qid -> oid map (-1 unanswered) against the right options.
		s.on("api/ws_postAllAns", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Workshop w = workshop(s, m, c.param("wid"));
				if (w == null || !w.started.contains(m.memberId)) return refused(s, "error", "This workshop exam was not started.");
				JsonObject answers;
				try {
					answers = JsonParser.parseString(c.param("qMap")).getAsJsonObject();
				} catch (RuntimeException e) {
					return refused(s, "error", "The answers could not be read.");
				}
				int score = 0;
				for (HorizonsServer.Question q : w.questions) {
					JsonElement oid = answers.get("" + q.qid);
					if (oid != null && oid.getAsInt() == q.answer) score++;
				}
				w.started.remove(m.memberId);
				w.scores.put(m.memberId, score);
				return scored(s, score);
			}
		});
	}

	/** A refusal ("fail", or "error" for ws_postAllAns) with the reason the app shows. */
	static HorizonsServer.Reply refused(HorizonsServer s, String result, String reason) {
		JsonObject o = s.result(result);
		o.addProperty("reason", reason);
		return HorizonsServer.json(o);
	}

	static HorizonsServer.Reply scored(HorizonsServer s, int score) {
		JsonObject o = s.result("success");
		o.addProperty("score", score);
		return HorizonsServer.json(o);
	}

	/** The workshop by its id, if the member may attend it. */
	static HorizonsServer.Workshop workshop(HorizonsServer s, HorizonsServer.Member m, String wid) {
		HorizonsServer.Workshop w = workshop(s, wid);
		return m == null || w == null || !w.members.contains(m.memberId) ? null : w;
	}

	/** The workshop by its id, if there is one. */
	static HorizonsServer.Workshop workshop(HorizonsServer s, String wid) {
		return wid == null || !wid.matches("\\d+") ? null : s.workshops.get(Integer.parseInt(wid));
	}

	static HorizonsServer.Question question(List<HorizonsServer.Question> questions, String qid) {
		for (HorizonsServer.Question q : questions) {
			if (("" + q.qid).equals(qid)) return q;
		}
		return null;
	}

	/** The items of "Question List" and of a workshop's "QuestionList": qid, title, explanation, optList. */
	static JsonArray questions(List<HorizonsServer.Question> questions, String lang) {
		JsonArray list = new JsonArray();
		for (HorizonsServer.Question q : questions) {
			JsonObject item = new JsonObject();
			item.addProperty("qid", q.qid);
			item.addProperty("title", text(q.title, lang));
			item.addProperty("explanation", text(q.explanation, lang));
			JsonArray options = new JsonArray();
			for (HorizonsServer.Option option : q.options) {
				JsonObject each = new JsonObject();
				each.addProperty("oid", option.oid);
				each.addProperty("title", text(option.title, lang));
				options.add(each);
			}
			item.add("optList", options);
			list.add(item);
		}
		return list;
	}

	/** A text in the caller's language, else in en_US. */
	static String text(Map<String, String> byLocale, String lang) {
		if (byLocale == null) return "";
		return byLocale.containsKey(lang) ? byLocale.get(lang) : byLocale.get("en_US");
	}
}
