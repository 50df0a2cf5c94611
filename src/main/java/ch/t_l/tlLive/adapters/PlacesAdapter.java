/*
 * Lists place names as one text row each.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Place names, one line each.
 */
public class PlacesAdapter extends ArrayAdapter<String> {

	public PlacesAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	/**
	 * Appends without clearing, so calling this twice with the same list shows every place twice.
	 */
	public void invalidate(ArrayList<String> places) {
		addAll(places);
	}

	public String getName(int position) {
		return getItem(position);
	}
}
