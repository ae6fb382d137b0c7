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
		s.on("api/course_like", mark(s, "likes", true));
		s.on("api/course_unlike", mark(s, "likes", false));
		// E30/E31: the favourites folder (favFolderId) holds the bookmarked courses.
		s.on("api/folder_addCourse", mark(s, "favourites", true));
		s.on("api/folder_delCourse", mark(s, "favourites", false));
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
					item.addProperty("imgUrl", s.pictureUrl(each.memberId));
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
		s.on("api/tag_bookmark", mark(s, "tags", true));
		s.on("api/tag_unbookmark", mark(s, "tags", false));
	}

	/** Adds the course (likes, favourites) or keyword (tags) to that list of the member's, or takes it out. */
	private static HorizonsServer.Handler mark(final HorizonsServer s, final String list, final boolean add) {
		return new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				boolean tag = list.equals("tags");
				int id = number(c.param(tag ? "tid" : "cid"));
				if (m == null || !(tag ? s.tags : s.courses).containsKey(id)) return HorizonsServer.json(s.result("fail"));
				List<Integer> ids = tag ? m.bookmarkedTags : list.equals("likes") ? m.likedCourses : m.bookmarkedCourses;
				if (list.equals("favourites")) {
					if (number(c.param("folderId")) != m.favFolderId) return HorizonsServer.json(s.result("fail"));
					s.sessions.get(c.param("bt")).lang = c.param("lang");
				}
				if (ids.contains(id) != add) {
					if (add) ids.add(id);
					else ids.remove((Integer) id);
					if (list.equals("likes")) s.touch("like");
					s.touchUser(m.memberId);
				}
				return HorizonsServer.json(s.result("success"));
			}
		};
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
