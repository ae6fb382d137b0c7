/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * module content: videos, slides, audio and the finish report.
 */
package standin;

import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Study {

	static void routes(final HorizonsServer s) {
		// E34: the module's video source by its kind; slides answer "image", nothing "null".
		s.on("api/getVideoFromIP", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Module module = module(s, c.param("mid"));
				if (s.caller(c) == null || module == null) return HorizonsServer.json(s.result("fail"));
				JsonObject o = new JsonObject();
				if (module.video != null) {
					o.addProperty("type", module.video.type);
					o.addProperty("url", module.video.url.startsWith("http") ? module.video.url : s.url() + "resources/" + module.video.url);
				} else {
					o.addProperty("type", module.images.isEmpty() ? "none" : "image");
					o.addProperty("url", module.images.isEmpty() ? "null" : "");
				}
				return HorizonsServer.json(o);
			}
		});
		// E35: the member finished the module's video or audio: viewed, and enrolled in its course.
		s.on("api/video_finish", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Module module = module(s, c.param("mid"));
				if (m == null || module == null) return HorizonsServer.json(s.result("fail"));
				if (!m.viewed.contains(module.mid)) m.viewed.add(module.mid);
				enrol(s, m, module);
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E36: a reading course's module read: its score is 6.
		s.on("api/readModule", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Member m = s.caller(c);
				HorizonsServer.Module module = module(s, c.param("mid"));
				if (m == null || module == null || s.courseOf(module.mid).reading == 0) return HorizonsServer.json(s.result("fail"));
				m.scores.put(module.mid, 6.0);
				enrol(s, m, module);
				return HorizonsServer.json(s.result("success"));
			}
		});
		// E33: the module's audio file name, if it has one.
		s.on("api/audio", new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				HorizonsServer.Module module = module(s, c.param("mid"));
				if (s.caller(c) == null || module == null || module.audio == null) return HorizonsServer.json(s.result("fail"));
				JsonObject o = s.result("success");
				o.addProperty("filename", module.audio);
				return HorizonsServer.json(o);
			}
		});
		// The audio files under resources/: a one second tone each, for a module that names the file.
		HorizonsServer.Handler tone = new HorizonsServer.Handler() {
			@Override
			public HorizonsServer.Reply handle(HorizonsServer.Call c) {
				return new HorizonsServer.Reply(200, "audio/wav", wav());
			}
		};
		for (HorizonsServer.Course course : s.courses.values()) {
			for (HorizonsServer.Module module : course.modules) {
				if (module.audio != null) s.on("resources/" + module.audio, tone);
			}
		}
	}

	static HorizonsServer.Module module(HorizonsServer s, String mid) {
		int id = mid == null || !mid.matches("\\d+") ? -1 : Integer.parseInt(mid);
		HorizonsServer.Course course = s.courseOf(id);
		if (course == null) return null;
		for (HorizonsServer.Module module : course.modules) {
			if (module.mid == id) return module;
		}
		return null;
	}

	/** The module's course joins the member's enrolled courses (folder 1); the member's stamp moves. */
	static void enrol(HorizonsServer s, HorizonsServer.Member m, HorizonsServer.Module module) {
		int cid = s.courseOf(module.mid).cid;
		if (!m.enrolledCourses.contains(cid)) m.enrolledCourses.add(cid);
		s.touchUser(m.memberId);
	}

	/** One second of a 440 Hz tone as 8 kHz 8-bit mono PCM in a WAV file. */
	static byte[] wav() {
		int rate = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + rate)
				.put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(rate).array());
		for (int i = 0; i < rate; i++) {
			out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / rate)));
		}
		return out.toByteArray();
	}
}
