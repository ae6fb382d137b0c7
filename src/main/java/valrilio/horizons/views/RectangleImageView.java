package valrilio.horizons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RectangleImageView extends ImageView {
    public RectangleImageView(Context context) {
        super(context);
    }

    public RectangleImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }


    public RectangleImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // The super call runs first so getMeasuredWidth() gives the width that ImageView measured,
        // and the height spec passed in is not used.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = getMeasuredWidth();

        // height keeps a 300:125 aspect ratio to the width
        int scaledHeight = parentWidth * 125 / 300;
        setMeasuredDimension(parentWidth, scaledHeight); //when this is called, the dimensions are set according to the above calc.
    }
}
