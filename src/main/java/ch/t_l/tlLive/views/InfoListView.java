/*
 * getView builds the ListView and its tap handler. The sections and their items are kept here and
 * rebuilt into a new InfoAdapter by invalidateInfo. setSections drops all earlier items, and
 * setSubsection adds one section's items. invalidateInfo uses the list, so getView must run first.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.adapters.InfoAdapter;
import ch.t_l.tlLive.fragments.InfoDetailsFragment;

/**
 * News or tariff infos: each section header followed by its items. A tap on an item opens its
 * page.
 */
public class InfoListView extends BaseView {

	public enum TYPE { TYPE_NEWS, TYPE_INFOS }

	private TYPE type;
	private ListView list;
	private RSSParser.RSSItems sections = null;
	/**
	 * Items per section, keyed by the int hash of the section title.
	 */
	private SparseArray<RSSParser.RSSItems> subsections = new SparseArray<RSSParser.RSSItems>();

	public InfoListView(Context context, TYPE type) {
		super(context);
		this.type = type;
	}

	@Override
	public View getView() {

		list = new ListView(context);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				InfoAdapter adapter = (InfoAdapter) parent.getAdapter();
				// Header rows take no action on tap.
				if (adapter.isSection(position)) {
					return;
				}
				// Title and link travel as fragment arguments under the keys "title" and "link".
				Bundle arguments = new Bundle();
				arguments.putString("title", adapter.getTitle(position));
				arguments.putString("link", adapter.getLink(position));
				InfoDetailsFragment fragment = new InfoDetailsFragment();
				fragment.setArguments(arguments);
				getActivity().launchFragment(fragment);
			}
		});

		view = list;
		view.setTag(this);
		return view;
	}

	@Override
	public String getGATrackerURI() {
		return "/" + context.getString(R.string.gai_info);
	}

	public void setSections(RSSParser.RSSItems sections) {
		this.sections = sections;
		// Items of earlier sections are dropped so they cannot show under new sections.
		subsections.clear();
	}

	/**
	 * A second call with the same hash replaces that section's items.
	 */
	public void setSubsection(int title_hash, RSSParser.RSSItems items) {
		subsections.put(title_hash, items);
	}

	/**
	 * Shows the sections with the items read so far.
	 */
	public void invalidateInfo() {
		// A new adapter is built each time from the current sections and items instead of updating
		// the old one.
		InfoAdapter adapter = new InfoAdapter(context, type);
		adapter.invalidateInfo(sections, subsections);
		list.setAdapter(adapter);
	}
}
