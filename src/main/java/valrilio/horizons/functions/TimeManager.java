package valrilio.horizons.functions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeManager {

	/**
	 * Both fields are shared statics; SimpleDateFormat is not thread-safe, so concurrent calls can
	 * garble output.
	 */
	private static SimpleDateFormat sdf1=new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static Calendar c=Calendar.getInstance();
	
	/**
	 * Example: 5 March 2021 14:07:09.123 gives "20210305140709123", 17 digits that sort in time
	 * order.
	 */
	public static String getCurrentTime(){
		c=Calendar.getInstance();
		return sdf1.format(c.getTime());
	}
	
	//Returns the timestamp in long. The time it returns is in milliseconds.
	public static long getCurrentTimeStamp(){
		return System.currentTimeMillis();
	}

}
