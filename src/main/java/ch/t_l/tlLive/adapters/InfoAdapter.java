/*
 * Adapter for a mixed list of section headers, subsections and news entries, where each Info row
 * carries a layout code that picks one of two row layouts. invalidateInfo fills it from RSS
 * sections and their sub-items, looked up by title hash, while invalidateNews fills it from a flat
 * RSS list. The list type given at construction limits how many items each group keeps and how
 * they are shown. getView recycles a row only when its holder's layout code matches the item's,
 * and position-based getters let callers read titles, links and HTML and test an item's kind.
 */
package ch.t_l.tlLive.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.views.InfoListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class InfoAdapter extends ArrayAdapter<InfoAdapter.Info>
{
	/**
	 * Subsection and news share one inflated layout and differ only in the date's visibility and
	 * content.
	 */
	private static final int INFO_LAYOUT_SECTION 		= 1;
	private static final int INFO_LAYOUT_SUBSECTION	= 2;
	private static final int INFO_LAYOUT_NEWS				= 3;

	private Context context = null;
	private InfoListView.TYPE type = null;

	public InfoAdapter(Context context, InfoListView.TYPE type)
	{
		super(context, R.layout.view_info_list_section_item);
		this.context = context;
		this.type = type;

	}

	public InfoAdapter(Context context, ArrayList<Info> news_items, InfoListView.TYPE type)
	{
		super(context, R.layout.view_info_list_section_item, news_items);
		this.context = context;
		this.type = type;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder = null;

		Info info = getItem(position);

		if(view != null)
		{
			holder = (ViewHolder)view.getTag();

			// Example: a recycled header view (code 1) offered for a news item (code 3) is
			// discarded, and a subsection layout is inflated instead.
			if(holder.layout != info.layout)
				view = null;
		}

		if(view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			holder = new ViewHolder();


			switch(info.layout)
			{
				case INFO_LAYOUT_SECTION :
					view = inflater.inflate(R.layout.view_info_list_section_item, parent, false);

					// Headers have only a title view, so date and description stay null and the
					// binding switch below leaves them untouched for this code.
					holder.date = null;
					holder.title = (TextView) view.findViewById(R.id.label_info_title);
					holder.description = null;

					break;

				case INFO_LAYOUT_SUBSECTION :
				case INFO_LAYOUT_NEWS :
					view = inflater.inflate(R.layout.view_info_list_subsection_item, parent, false);

					holder.date = (TextView) view.findViewById(R.id.label_info_date);
					holder.title = (TextView) view.findViewById(R.id.label_info_title);
					holder.description = (TextView) view.findViewById(R.id.label_info_description);

					break;
			}

			// Recording the code on the holder is what lets the check above decide whether a later
			// recycled view fits.
			holder.layout = info.layout;
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}

		holder.title.setText(info.title);

		switch(info.layout)
		{
			case INFO_LAYOUT_SECTION :
				break;

			case INFO_LAYOUT_SUBSECTION :
				// The date is hidden here and set back to VISIBLE for news, because a recycled
				// view may have been shown for the other kind.
				holder.date.setVisibility(View.GONE);
				holder.description.setText(info.description_text);
				break;

			case INFO_LAYOUT_NEWS :
				holder.date.setVisibility(View.VISIBLE);
				holder.date.setText(info.date);
				holder.description.setText(info.description_text);
				break;
		}



		return(view);
	}


	public String getTitle(int position){ return(getItem(position).title); };
	public String getHTMLDescription(int position){ return(getItem(position).description_html); };
	public String getLink(int position){ return(getItem(position).link); };
	public boolean isSection(int position){ return(getItem(position).layout == INFO_LAYOUT_SECTION); };
	public boolean isSubsection(int position){ return(getItem(position).layout == INFO_LAYOUT_SUBSECTION); };
	public boolean isNews(int position){ return(getItem(position).layout == INFO_LAYOUT_NEWS); };


	/**
	 * For each top-level RSS item it adds a header, then that section's sub-items from sub_infos
	 * keyed by title_hash; sub_infos needs an entry for every section. Types other than TYPE_INFOS
	 * keep at most three sub-items per section, and TYPE_INFOS ends with a version header.
	 */
	public boolean invalidateInfo(RSSParser.RSSItems infos, SparseArray<RSSParser.RSSItems> sub_infos)
	{
		for(int i = 0; i < infos.size(); i++)
		{
			RSSParser.RSSItem rss_section = infos.get(i);
			Info section = new Info();
			section.title = rss_section.title;
			section.layout = INFO_LAYOUT_SECTION;
			add(section);

			RSSParser.RSSItems rss_sub_sections = sub_infos.get(rss_section.title_hash);
			
			for(int j = 0; j < rss_sub_sections.size(); j++)
			{
				// Example: with TYPE_NEWS and five sub-items, j = 0, 1 and 2 are added and the
				// loop stops at j = 3.
				if((type != InfoListView.TYPE.TYPE_INFOS) && (j >= 3))
					break;
					
				RSSParser.RSSItem rss_sub_section = rss_sub_sections.get(j);

				Info sub_section = new Info();
				sub_section.title = rss_sub_section.title;
				// The non-greedy pattern removes each tag separately, so "<b>Hi</b> there" becomes
				// "Hi there".
				sub_section.description_text = rss_sub_section.description.replaceAll("\\<.*?\\>", "");
				sub_section.link = rss_sub_section.link;
				sub_section.layout = (type == InfoListView.TYPE.TYPE_INFOS) ? INFO_LAYOUT_SUBSECTION : INFO_LAYOUT_NEWS;

				// Only TYPE_NEWS fills the date, as two-digit day, two-digit month and four-digit
				// year separated by dots; other non-info types get news rows with a null date.
				if(type == InfoListView.TYPE.TYPE_NEWS)
				{
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
					sub_section.date = formatter.format(rss_sub_section.date);
				}

				add(sub_section);
			}
		}

		if(type == InfoListView.TYPE.TYPE_INFOS)
		{
			Info section = new Info();
			section.title = context.getString(R.string.label_tllive_version) + " " + TLLiveActivity.APP_VERSION;
			section.layout = INFO_LAYOUT_SECTION;
			add(section);
		}

		return(true);
	}

	/**
	 * Builds a flat list of news rows, capped at three unless the type is TYPE_INFOS. The full
	 * HTML is kept for detail views, alongside a plain-text preview, and the date uses
	 * SimpleDateFormat's default pattern for the locale.
	 */
	public boolean invalidateNews(RSSParser.RSSItems newses)
	{
	
		for(int i = 0; i < newses.size(); i++)
		{
			if((type != InfoListView.TYPE.TYPE_INFOS) && (i >= 3))
				break;
				
			RSSParser.RSSItem rss_news = newses.get(i);
			Info news = new Info();
			news.title = rss_news.title;
			news.description_html = rss_news.description;
			String description_text = rss_news.description.replaceAll("\\<.*?\\>", "");
			// The preview keeps at most 40 characters: a 100-character text is cut to 40, and a
			// 25-character text stays whole.
			news.description_text = description_text.substring(0, Math.min(40, description_text.length()));
			news.link = rss_news.link;
			news.layout = INFO_LAYOUT_NEWS;
			SimpleDateFormat formatter = new SimpleDateFormat();
			news.date = formatter.format(rss_news.date);

			add(news);
		}

		return(true);
	}



	class ViewHolder
	{
		TextView title = null;
		TextView description = null;
		TextView date = null;
		int layout = 0;
	}

	public class Info
	{
		/**
		 * New items default to the section-header layout until a caller sets another code.
		 */
		public int layout = INFO_LAYOUT_SECTION;
		public String title = null;
		public String description_text = null;
		public String description_html = null;
		public String link = null;
		public String date = null;

	}

}
