/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * courses, likes, favourites, comments, keywords and policy pages.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

class Browse {

	static void routes(final HorizonsServer s) {
		// E28/E29: the member's like of a course; likes.json counts them.
		s.on("api/course_like", like(s, true));
		s.on("api/course_unlike", like(s, false));
		// E30/E31: the favourites folder (favFolderId) holds the bookmarked courses.
		s.on("api/folder_addCourse", favourite(s, true));
		s.on("api/folder_delCourse", favourite(s, false));
		// E32: a module view.
		s.on("api/view_module_log", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				int mid = number(c.param("mid"));
				if (m == null || s.courseOf(mid) == null) return HorizonsServer.json(s.result("fail"));
				HorizonsServer.LogEntry view = new HorizonsServer.LogEntry();
				view.memberId = m.memberId;
				view.id = "" + mid;
				view.actionTime = System.currentTimeMillis();
				s.views.add(view);
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E37: a module's comments, oldest first, with the writer's present name and picture.
		s.on("api/loadComment", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				int mid = number(c.param("mid"));
				if (s.caller(c) == null || s.courseOf(mid) == null) return HorizonsServer.json(s.result("fail"));
				JsonArray list = new JsonArray();
				for (HorizonsServer.Comment each : s.comments) {
					if (each.mid != mid) continue;
					HorizonsServer.Member writer = s.members.get(each.memberId);
					JsonObject item = new JsonObject();
					item.addProperty("commentId", each.commentId);
					item.addProperty("memberId", Integer.parseInt(each.memberId));
					item.addProperty("name", writer.name);
					item.addProperty("comment", each.comment);
					String picture = "profilepic/" + each.memberId + ".jpg";
					item.addProperty("imgUrl", s.pictures.containsKey(picture) ? s.url() + picture : "");
					item.addProperty("createDate", each.createDate);
					list.add(item);
				}
				JsonObject o = s.result("success");
				o.addProperty("current_timestamp", System.currentTimeMillis());
				o.add("comment", list);
				return HorizonsServer.json(o);
			}
		});
		// E38: stores the comment as sent, empty text too.
		s.on("api/addComment", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				int mid = number(c.param("mid"));
				if (m == null || s.courseOf(mid) == null || c.param("comment") == null) return HorizonsServer.json(s.result("fail"));
				HorizonsServer.Comment comment = new HorizonsServer.Comment();
				for (HorizonsServer.Comment each : s.comments) {
					comment.commentId = Math.max(comment.commentId, each.commentId);
				}
				comment.commentId++;
				comment.mid = mid;
				comment.memberId = m.memberId;
				comment.comment = c.param("comment");
				comment.createDate = System.currentTimeMillis();
				s.comments.add(comment);
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E55/E56: the member's bookmarked keywords (bookmarkedTags in users/<id>.json).
		s.on("api/tag_bookmark", tag(s, true));
		s.on("api/tag_unbookmark", tag(s, false));
	}

	private static HorizonsServer.Handler like(final HorizonsServer s, final boolean add) {
		return new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				int cid = number(c.param("cid"));
				if (m == null || !s.courses.containsKey(cid)) return HorizonsServer.json(s.result("fail"));
				if (keep(m.likedCourses, cid, add)) {
					s.touch("like");
					s.touchUser(m.memberId);
				}
				return HorizonsServer.json(s.result("success"));
			}
		};
	}

	private static HorizonsServer.Handler favourite(final HorizonsServer s, final boolean add) {
		return new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				int cid = number(c.param("cid"));
				if (m == null || !s.courses.containsKey(cid) || number(c.param("folderId")) != m.favFolderId) {
					return HorizonsServer.json(s.result("fail"));
				}
				s.sessions.get(c.param("bt")).lang = c.param("lang");
				if (keep(m.bookmarkedCourses, cid, add)) s.touchUser(m.memberId);
				return HorizonsServer.json(s.result("success"));
			}
		};
	}

	private static HorizonsServer.Handler tag(final HorizonsServer s, final boolean add) {
		return new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				int tid = number(c.param("tid"));
				if (m == null || !s.tags.containsKey(tid)) return HorizonsServer.json(s.result("fail"));
				if (keep(m.bookmarkedTags, tid, add)) s.touchUser(m.memberId);
				return HorizonsServer.json(s.result("success"));
			}
		};
	}

	/** Adds the id to the list (at its end) or takes it out; true when the list changed. */
	private static boolean keep(List<Integer> list, int id, boolean add) {
		if (list.contains(id) == add) return false;
		if (add) list.add(id);
		else list.remove((Integer) id);
		return true;
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
