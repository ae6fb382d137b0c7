/*
 * Keeps, per parent folder id, the ordered list of child folder ids in one static map. The map is
 * saved as JSON in the "ValriLio" shared preferences under "FolderOrder". getFolderOrder(Context)
 * reads that string back through putJSONtoMap. folderReorder and addNewFolderOrder change one
 * entry and then call storeFolderOrder, which writes Gson output and keeps it in json.
 * reOrderIndexArray sorts folders by a stored entry, so that entry must be loaded or created
 * first.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ( folderId , sequence of child folder ids )

public class FolderOrder {
	private static HashMap<Integer,ArrayList<Integer>> folderOrder = new HashMap<Integer,ArrayList<Integer>>();
	/**
	 * json holds the last string written by storeFolderOrder; putFolderOrderJSONStringTOLog relies
	 * on it being set.
	 */
	private static String json = "";

	public FolderOrder(){
	}

	public static HashMap<Integer,ArrayList<Integer>> getFolderOrder(){
		return folderOrder;
	}

	public static void setFolderOrder(HashMap<Integer,ArrayList<Integer>> f){
		folderOrder = f;
	}

	public static boolean getFolderOrder(Context c) throws JSONException {
		JSONObject userOrder;
		ArrayList<Integer> folderSequence = new ArrayList<Integer>();
		SharedPreferences settings = c.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		String orderJsonString = settings.getString("FolderOrder", "");
		Log.i( "orderJsonString", orderJsonString );
		// An empty or "{}" preference returns false and leaves the in-memory map unchanged;
		// malformed JSON throws JSONException to the caller.
		if( orderJsonString.equals("") || orderJsonString.equals("{}") || orderJsonString==null ){
			return false;
		}else{
			userOrder = new JSONObject( orderJsonString );
			putJSONtoMap( userOrder );
			return true;
		}
	}

// order of folders will be kept by using java.util.ArrayList type data structure
	public static void putJSONtoMap( JSONObject userOrder ){
		// Builds a new map and swaps it in at the end, so previous entries are discarded and a
		// null userOrder leaves an empty map; for example, {"0":[1,4,7]} maps key 0 to [1, 4, 7].
		HashMap<Integer,ArrayList<Integer>> tempOrder = new HashMap<Integer,ArrayList<Integer>>();
		if( userOrder != null ){
			Iterator<String> it = userOrder.keys();
			
			while( it.hasNext() ){
				String get_key = it.next();
				JSONArray folderOrderArrays = new JSONArray();
				try {
					// If the value is not an array, the stack trace is printed and the key maps to
					// an empty list.
					folderOrderArrays = userOrder.getJSONArray(get_key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ArrayList<Integer> folderOrder = new ArrayList<Integer>();
				for (int i=0; i<folderOrderArrays.length(); i++) {
					try {
						// Elements that are not integers are skipped, so the list can be shorter
						// than the JSON array.
						folderOrder.add( folderOrderArrays.getInt(i) );
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A key that is not an integer string throws NumberFormatException out of this
				// method; Gson writes Integer map keys as such strings, so stored output parses
				// back.
				tempOrder.put(Integer.parseInt( get_key ), folderOrder);
			}
		}
		folderOrder = tempOrder;
	}


	public static void storeFolderOrder(Context c) {
		SharedPreferences settings = c.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();


		json = "";
		json = new Gson().toJson(folderOrder);

		Log.i("Folder Order JSON", json);
		editor.putString("FolderOrder", json);
		editor.commit();
	}


	public static void addNewFolderOrder(int currentFolder, ArrayList<Integer> newSequence, Context c){
		folderOrder.put(currentFolder, newSequence);

		storeFolderOrder(c);
	}


	public static void folderReorder(int currentFolder, int selectedFolderId, ArrayList<Folder> oldOrder, ArrayList<Folder> newOrder, Context c){
		SharedPreferences settings = c.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		ArrayList<Integer> oldOrderList = new ArrayList<Integer>();
		ArrayList<Integer> newOrderList = new ArrayList<Integer>();

		for(int i=0;i<oldOrder.size();i++){
			oldOrderList.add(oldOrder.get(i).getFolderId());
			Log.i( "folder order old", oldOrder.get(i).getFolderId() + "" );
		}
		
		//for the select folder need to have favour & root folder
		boolean isFavourExist = false;
		// These flags record whether the favourite id and root id 1 appear in the new visible
		// list, and they drive the top-level step below.
		boolean isRootExist = false;
		
		for(int j=0;j<newOrder.size();j++){
			newOrderList.add(newOrder.get(j).getFolderId());
			Log.i( "folder order new", newOrder.get(j).getFolderId() + "" );
			if(newOrder.get(j).getFolderId() == Folder.myFavourFolder){
				isFavourExist = true;
			}
			if(newOrder.get(j).getFolderId() == 1){
				isRootExist = true;
			}
		}
		
//keep the known folders first, then append the new folders at the end
		ArrayList<Integer> tmp1 = new ArrayList<Integer>();
		ArrayList<Integer> addingFolders = new ArrayList<Integer>();
		// Example: old [5,7,9] and new [7,12,5] give tmp1 [7,5] and addingFolders [12], so the
		// result is [7,5,12]; 9 is dropped because the sizes are equal and the next step is
		// skipped.
		for( int p=0; p<newOrderList.size(); p++ ){
			int missCount = 0;
			for( int q=0; q<oldOrderList.size(); q++ ){
				if( oldOrderList.get(q) - newOrderList.get(p) == 0 ){	// not a new folder
					tmp1.add(newOrderList.get(p));
				}else{
					missCount++;
				}
			} 
			if( missCount == oldOrderList.size() ){	// new folder
				addingFolders.add(newOrderList.get(p));
			}
		}

		for( int r=0; r<addingFolders.size(); r++ ){
			tmp1.add( addingFolders.get(r) );
		}

for( int z=0; z<tmp1.size(); z++ ){
	Log.i( "tmp1 list", tmp1.get(z) + "" );
}


//append invisible folders at the lowest priority
		ArrayList<Integer> tmp2 = new ArrayList<Integer>();
		// Runs only when the old list is longer: old [5,7,9] and new [7,5] append 9 after [7,5],
		// unless 9 is root 1 or the favourite id, which the top-level step handles.
		if( oldOrderList.size() > newOrderList.size() ){
		
			for( int s=0; s<oldOrderList.size(); s++ ){
				boolean isExist = false;
				for( int t=0; t<tmp1.size(); t++ ){
Log.i( "oldOrder list", oldOrderList.get(s) + "" );
Log.i( "tmp1 list", tmp1.get(t) + "" );
					if( oldOrderList.get(s) - tmp1.get(t) == 0 ){
Log.i("is enter exist", "true");
						isExist = true;
						break;
					}
				}
				if( isExist == false ){
Log.i("IS Exist", "fasle");
					if( oldOrderList.get(s) == 1 ||	// root folder ( id:1 )
							oldOrderList.get(s) == Folder.myFavourFolder ){	// favourite folder
					}else{
						tmp2.add(oldOrderList.get(s));
					}
				}
			}
		}
		for( int u=0; u<tmp2.size(); u++ ){
			tmp1.add( tmp2.get(u) );
		}

for( int v=0; v<tmp1.size(); v++ ){	
	Log.i( "newOrder list", tmp1.get(v) + "" );
}


//make sure the root and favourite folders stay in the top level order
		if( currentFolder == 0 ){
			// For the top-level key 0 only, root id 1 is inserted first and the favourite id
			// appended last when the new list lacks them, depending on which folder was selected.
			if( selectedFolderId == 1 ){
				if( isFavourExist == false ){
					tmp1.add(Folder.myFavourFolder);
				}
			}else if( selectedFolderId == Folder.myFavourFolder ){
Log.i( "folder order", "fav folder" );
				if( isRootExist == false ){
					tmp1.add(0, 1);
				}
			}else{
				if( isRootExist == false && isFavourExist == true ){
					tmp1.add(0, 1);
				}else if( isRootExist == true && isFavourExist == false ){
					tmp1.add(Folder.myFavourFolder);
				}else if( isRootExist == false && isFavourExist == false ){
					tmp1.add(0, 1);
					tmp1.add(Folder.myFavourFolder);
				}
			}
		} 

		// Overwrites only this parent's entry, then persists the whole map.
		folderOrder.put(currentFolder, tmp1);

		storeFolderOrder(c);

		editor.commit();
	}


	// returns the folders of key in the stored order of currentFolder
	public static ArrayList<Folder> reOrderIndexArray(int currentFolder, ArrayList<Folder> key){
	
		// Folders in key that are absent from the stored sequence are left out; for example,
		// sequence [7,5,12] with folders 5 and 7 returns [7,5]. currentFolder needs an entry, or
		// keyList is null and size() throws NullPointerException.
		ArrayList<Folder> folder = new ArrayList<Folder>();
		ArrayList<Integer> keyList = folderOrder.get(currentFolder);


		for(int i=0; i<keyList.size(); i++){ // i = sequence
			for(int j=0; j<key.size(); j++){

				if(keyList.get(i) == key.get(j).getFolderId()){
					folder.add(key.get(j));
				}
			}
		}

		return folder;
		
	}


	public static void clearFolderOrder(Context c){
		folderOrder.clear();

		SharedPreferences settings = c.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Writing an empty string, rather than removing the key, makes the next
		// getFolderOrder(Context) return false; the json field keeps its old value.
		editor.putString("FolderOrder", "");
		editor.commit();
	}

	public static void putFolderOrderJSONStringTOLog(Context context){
		// Logs only after a non-empty store in this process, and stores again first so that the
		// logged json reflects the current map.
		if( json.equals( "{}" ) || json.equals( "" ) || json == null){
			
		}else{
			storeFolderOrder(context);
			Logs.addToLogs(Logs.ROOT_FOLDER_RANKING, json, context);
		}
	}

	
}
