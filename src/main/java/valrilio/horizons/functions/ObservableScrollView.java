/*
 * A plain ScrollView subclass with only two constructors, the second used when inflating from
 * layout XML.
 */
package valrilio.horizons.functions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView named by ScrollViewListener's callback.
 */
public class ObservableScrollView extends ScrollView {

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
