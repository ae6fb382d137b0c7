package valrilio.horizons.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import valrilio.horizons.objects.Member;

/**
 * The member's six trait scores as a filled polygon, drawn over HexagonView with the same
 * geometry: vertex i lies at i * 60 degrees, y grows downward, and a score s reaches the ring of
 * radius innerLength * s (0 at the centre, 6 the outer ring).
 */
public class StatusView extends View {

	int innerLength = 40;
	int centerX = 400;
	int centerY = 400;

	public StatusView(Context context) {
		super(context);
	}

	public void setInnerLength(int innerLength) {
		this.innerLength = innerLength;
	}

	public void setCenterX(int centerX) {
		this.centerX = centerX;
	}

	public void setCenterY(int centerY) {
		this.centerY = centerY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Same order as spiderList in the member data, one per HexagonView axis.
		Double[] scores = { Member.dperfectionist, Member.dachiever, Member.dexplorer,
				Member.defficient, Member.dconsistency, Member.dhelper };

		Path path = new Path();
		for (int i = 0; i < 6; i++) {
			// A missing score draws at the centre. Scores are clamped to 0..6, so the polygon
			// never leaves the outer ring.
			double s = (scores[i] == null) ? 0 : Math.max(0, Math.min(6, scores[i]));
			double r = innerLength * s;
			// With innerLength 40 and score 3, r is 120. Vertex 1 (60 degrees) lands at centerX +
			// 60 and centerY - 103.9.
			float x = (float) (centerX + r * Math.cos(i * Math.PI / 3));
			float y = (float) (centerY - r * Math.sin(i * Math.PI / 3));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.argb(110, 230, 108, 107));
		// Translucent fill first, then the opaque outline drawn over its edge.
		canvas.drawPath(path, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(3);
		p.setColor(Color.parseColor("#e66c6b"));
		canvas.drawPath(path, p);
	}
}
