package valrilio.horizons.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valrilio.horizons.R;
import valrilio.horizons.objects.PushMsg;

/**
 * Lists the push messages of the notification centre in the order the server sent them. A null
 * list (the server may send "list": null) shows no rows.
 */
public class NotificationCenterListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<PushMsg> msgs;
	/**
	 * Formats in the device's default locale and time zone. SimpleDateFormat keeps state, so it is
	 * only used from getView.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public NotificationCenterListAdapter(Context ctx, ArrayList<PushMsg> msgs) {
		context = ctx;
		this.msgs = msgs;
	}

	@Override
	public int getCount() {
		return msgs == null ? 0 : msgs.size();
	}

	@Override
	public PushMsg getItem(int position) {
		// Called only for positions below getCount, which is 0 for a null list, so msgs is not
		// null here.
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		if (cell == null) {
			cell = LayoutInflater.from(context).inflate(R.layout.notification_cell, parent, false);
		}
		PushMsg msg = msgs.get(position);
		((TextView) cell.findViewById(R.id.msgTitle)).setText(msg.getTitle());
		((TextView) cell.findViewById(R.id.msgMessage)).setText(msg.getMessage());
		// createDate is in milliseconds.
		((TextView) cell.findViewById(R.id.msgDate)).setText(dateFormat.format(new Date(msg.getCreateDate())));
		return cell;
	}
}
