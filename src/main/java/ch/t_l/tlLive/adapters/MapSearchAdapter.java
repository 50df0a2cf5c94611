package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Suggestions for the map search field, filtered on what has been typed.
 */
public class MapSearchAdapter<T> extends ArrayAdapter<T> {

	public MapSearchAdapter(Context context, int resource) {
		super(context, resource);
	}
}
