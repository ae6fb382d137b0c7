/*
 * Draws a custom view of six nested regular hexagons around a configurable center, with the
 * outermost one split into six triangles by spokes from the center, and a colored dot on each
 * outer vertex. The setters store the geometry and onDraw reads it on every draw. The innermost
 * ring's radius and the spacing between rings are both innerLength. For example, innerLength 40
 * gives radii 40, 80 and so on up to 240.
 */
package valrilio.horizons.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class HexagonView extends View{

    /**
     * Radius of the innermost hexagon and the step added for each further ring, in canvas pixels.
     */
    int innerLength = 40;
    int centerX = 400;
    int centerY = 400;
    /**
     * Used only as the paint's text size in onDraw.
     */
    int fontsize = 0;

    public HexagonView(Context context) {
        super(context);
    }

    /**
     * Takes effect on the next onDraw, since the setter does not request a redraw itself.
     */
    public void setInnerLength(int innerLength){
        this.innerLength = innerLength;
    }

    public void setCenterX(int centerX){
        this.centerX = centerX;
    }

    public void setCenterY(int centerY){
        this.centerY = centerY;
    }

    public void setFontsize(int size){
        this.fontsize = size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();

        // Passes 0 to 4 draw plain closed hexagons, and pass 5 draws the outer hexagon together
        // with its spokes.
        for (int i = 0; i < 6; i++) {
            // Drawing
            p.reset();
            // Stroke style draws only outlines, so the inner rings stay visible through the outer
            // ones.
            p.setColor(Color.GRAY);
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);

            Path path = new Path();
            // Gives innerLength * (i + 1). In a regular hexagon the center-to-vertex distance
            // equals the side length, so each vertex lies at this radius at angles of 0, 60, ...,
            // 300 degrees.
            int sideLength = innerLength + innerLength * i;
            if (i != 5) {
                // Starts at the vertex at angle 0, the rightmost point.
                path.moveTo(centerX + sideLength, centerY);
                // The sine is subtracted because canvas y grows downward, so increasing angles run
                // counterclockwise on screen. The double result is turned into a float through its
                // string form.
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI / 3))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(2 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(2 * Math.PI / 3))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(4 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(4 * Math.PI / 3))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(5 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(5 * Math.PI / 3))));
                // Adds the sixth edge back to the starting vertex.
                path.close();
            } else {
                // Each moveTo to the center starts a new subpath, so the outer ring is built from
                // six fans: a spoke out, then one outer edge. The next fan's spoke covers the edge
                // back to the center, so the fans need not be closed.
                path.moveTo(centerX, centerY);
                path.lineTo(centerX + sideLength, centerY);

                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI / 3))));
                path.moveTo(centerX, centerY);
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI / 3))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(2 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(2 * Math.PI / 3))));

                path.moveTo(centerX, centerY);
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(2 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(2 * Math.PI / 3))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI))));

                path.moveTo(centerX, centerY);
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(4 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(4 * Math.PI / 3))));

                path.moveTo(centerX, centerY);
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(4 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(4 * Math.PI / 3))));
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(5 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(5 * Math.PI / 3))));

                path.moveTo(centerX, centerY);
                path.lineTo(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(5 * Math.PI / 3))),
                        centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(5 * Math.PI / 3))));
                // Last fan returns to the angle-0 vertex, and close() then draws its edge back to
                // the center where this subpath began.
                path.lineTo(centerX + sideLength, centerY);
                path.close();
            }
            canvas.drawPath(path, p);
        }

        p.reset();  //reset paint object for future use
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(fontsize);

        // Same radius as the outer ring, innerLength * 6. With innerLength 40 and center (400,
        // 400), the 60-degree dot lands at about (520, 192.2).
        int sideLength = innerLength + innerLength * 5;
        p.reset();
        // Each outer vertex gets a fixed color. The dot radius of 13 pixels does not scale with
        // innerLength.
        p.setColor(Color.parseColor("#67a387"));
        canvas.drawCircle(centerX + sideLength, centerY, 13, p);
        p.reset();
        p.setColor(Color.parseColor("#e66c6b"));
        canvas.drawCircle(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI / 3))),
                centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI / 3))), 13, p);
        p.reset();
        p.setColor(Color.parseColor("#7cccd3"));
        canvas.drawCircle(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(2 * Math.PI / 3))),
                centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(2 * Math.PI / 3))), 13, p);
        p.reset();
        p.setColor(Color.parseColor("#9c6958"));
        canvas.drawCircle(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(Math.PI))),
                centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(Math.PI))), 13, p);
        p.reset();
        p.setColor(Color.parseColor("#f5c269"));
        canvas.drawCircle(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(4 * Math.PI / 3))),
                centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(4 * Math.PI / 3))), 13, p);
        p.reset();
        p.setColor(Color.parseColor("#7d889c"));
        canvas.drawCircle(centerX + Float.valueOf(String.valueOf(sideLength * Math.cos(5 * Math.PI / 3))),
                centerY - Float.valueOf(String.valueOf(sideLength * Math.sin(5 * Math.PI / 3))), 13, p);
    }

}
