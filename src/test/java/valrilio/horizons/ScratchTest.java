package valrilio.horizons;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.HorizonsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchTest {
	static void clear(View v) {
		if (v instanceof android.view.ViewGroup) {
			((android.view.ViewGroup) v).clearDisappearingChildren();
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) clear(((android.view.ViewGroup) v).getChildAt(i));
		}
	}
	static void shot(android.view.Window w, String n) throws Exception {
		clear(w.getDecorView());
		AppRun.shot(w, n);
	}
	static void dump(View v, String ind) {
		System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " anim=" + v.getAnimation() + (v instanceof TextView ? " T=" + ((TextView) v).getText() : ""));
		if (v instanceof android.view.ViewGroup && ind.length() < 24) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void look() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		System.out.println("ROWS " + MenuTest.rows(index));
		shot(index.getWindow(), "s-home.png");
		MenuTest.tapRow(index, "Safety academy");
		System.out.println("ROWS " + MenuTest.rows(index));
		shot(index.getWindow(), "s-sub.png");
		MenuTest.tapRow(index, "Compulsory");
		ListView courses = (ListView) index.findViewById(R.id.dragSortListView1);
		System.out.println("COURSES " + courses.getChildCount());
		shot(index.getWindow(), "s-invi.png");
		courses.performItemClick(courses.getChildAt(1), 1, 0);
		AppRun.settle(2000);
		shot(index.getWindow(), "s-course.png");
		ExpandableListView modules = (ExpandableListView) index.findViewById(R.id.moduleExpandableListView);
		System.out.println("MODULES " + modules.getChildCount());
		modules.performItemClick(modules.getChildAt(0), 0, 0);
		AppRun.settle(2000);
		shot(index.getWindow(), "s-module.png");
		dump(index.getWindow().getDecorView(), "");
		View c = index.findViewById(R.id.actionsContentView);
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(c.getWidth(), c.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFF00FF);
		System.out.println("PIX0 " + Integer.toHexString(b.getPixel(300, 1000)));
		c.draw(new android.graphics.Canvas(b));
		for (int id : new int[] { R.id.courseBackground, R.id.flowerRL, R.id.CoursepagerContainer, R.id.courseTitleLL }) {
			View x = index.findViewById(id);
			android.graphics.Bitmap bb = android.graphics.Bitmap.createBitmap(x.getWidth(), x.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
			bb.eraseColor(0xFFFF00FF);
			x.draw(new android.graphics.Canvas(bb));
			System.out.println("PIXV " + x.getResources().getResourceEntryName(id) + " " + Integer.toHexString(bb.getPixel(300, 40)) + " " + Integer.toHexString(bb.getPixel(300, Math.min(150, x.getHeight()-1))) + " bg=" + x.getBackground() + (x instanceof android.widget.ImageView ? " d=" + ((android.widget.ImageView) x).getDrawable() : ""));
		}
		android.view.ViewGroup content = (android.view.ViewGroup) index.findViewById(R.id.content);
		java.lang.reflect.Field f = android.view.ViewGroup.class.getDeclaredField("mDisappearingChildren");
		f.setAccessible(true);
		System.out.println("DISAPP " + f.get(content) + " transitioning=" );
		for (View x : new View[] { content, content.getChildAt(0), (View) content.getParent() }) {
			android.graphics.Bitmap bb = android.graphics.Bitmap.createBitmap(x.getWidth(), x.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
			bb.eraseColor(0xFFFF00FF);
			x.draw(new android.graphics.Canvas(bb));
			System.out.println("PIXW " + x.getClass().getSimpleName() + " " + Integer.toHexString(bb.getPixel(300, 150)) + " fg=" + x.getForeground() + " bg=" + x.getBackground() + " disapp=" + f.get(x));
		}
		System.out.println("PIX1 " + Integer.toHexString(b.getPixel(300, 1000)) + " " + Integer.toHexString(b.getPixel(300, 150)));
		java.io.FileOutputStream out = new java.io.FileOutputStream("target/s-direct.png");
		b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("VIEWS " + server.views.size());
	}
}
