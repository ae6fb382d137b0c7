/*
 * Saves, reloads and erases a public registration email and ticket, plus a date cut from the
 * ticket, under three preference keys.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Public registration data, kept both in static fields and in the "ValriLio" preferences.
 */
public class PublicReg {
	public static String email = "";
	public static String ticket = "";
	public static String date = "";
	
	public PublicReg(){
		super();
	}
	
	/**
	 * A null or empty ticket leaves date at its previous value, and that old date is written to
	 * pubRegDate.
	 */
	public static void storePublicRegData(String email, String ticket, Context context){
		SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		if(ticket != null && !ticket.equals("")){
			// The ticket needs an underscore at index 1 or later, or substring throws. For
			// "abcd_ef", indexOf gives 4, so the date is "abc", one character short of the
			// underscore.
			PublicReg.date = ticket.substring(0, ticket.indexOf("_")-1);
		}
		PublicReg.email = email;
		PublicReg.ticket = ticket;
		edit.putString("pubRegEmail", email);
		edit.putString("pubRegTicket", ticket);
		edit.putString("pubRegDate", date);
		edit.commit();
	}
	
	/**
	 * The static fields are overwritten even when this returns false. It returns true only if all
	 * three stored values are non-empty.
	 */
	public static boolean restorePublicRegData(Context context){
		SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		email = sp.getString("pubRegEmail", "");
		ticket = sp.getString("pubRegTicket", "");
		date = sp.getString("pubRegDate", "");
		if(!email.equals("") && !ticket.equals("") && !date.equals("")){
			return true;
		}else{
			return false;
		}
	}
	
	public static void clearPublicRegData(Context context){
		SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("pubRegEmail", "");
		edit.putString("pubRegTicket", "");
		edit.putString("pubRegDate", "");
		email = "";
		ticket = "";
		date = "";
		edit.commit();
	}
}
