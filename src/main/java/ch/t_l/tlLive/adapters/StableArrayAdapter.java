/*
 * Lists favorites with ids that stay fixed per item: at construction each favorite is mapped to
 * its index at that moment, and getItemId looks the item up in that map instead of using its
 * current position.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import ch.t_l.tlLive.Favorites;

import java.util.HashMap;

public class StableArrayAdapter extends ArrayAdapter<Favorites.Favorite> {
	
	final int INVALID_ID = -1;
	
	HashMap<Favorites.Favorite, Integer> mIdMap = new HashMap<Favorites.Favorite, Integer>();
	
	public StableArrayAdapter(Context context, int textViewResourceId, Favorites items) {
		
		super(context, textViewResourceId, items);
		
		for (int i = 0; i < items.size(); ++i) {
			
			mIdMap.put(items.get(i), i);
		}
	}
	
	@Override
	public long getItemId(int position) {
		
		// Positions out of range and items added after construction get INVALID_ID.
		if (position < 0 || position >= getCount() || !mIdMap.containsKey(getItem(position))) {
			
			return INVALID_ID;
		}
		
		Favorites.Favorite item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}
}
