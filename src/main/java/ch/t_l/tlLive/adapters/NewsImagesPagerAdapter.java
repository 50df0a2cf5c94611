/*
 * Builds one ImageView page per promo entry for a ViewPager, loading its image through the shared
 * ImageLoader and, when the link at the same index is set, opening that link in whatever app
 * handles ACTION_VIEW. The pager adds a page through instantiateItem, removes it through
 * destroyItem and matches the two with isViewFromObject, because the returned key is the ImageView
 * itself. The page count comes from image_urls alone, so link_urls must be at least as long.
 */
package ch.t_l.tlLive.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pager of promo images. Tapping page i opens link i. A null image leaves its page empty, and a
 * null or empty link makes it inert.
 */
public class NewsImagesPagerAdapter extends PagerAdapter
{
	private Context context = null;
	private String[] image_urls = null;
	private String[] link_urls = null;

	public NewsImagesPagerAdapter(Context context, String[] image_urls, String[] link_urls)
	{
		this.context = context;
		this.image_urls = image_urls;
		this.link_urls = link_urls;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (image_urls[position] != null)
			ImageLoader.getInstance().displayImage(image_urls[position], view);

		// Final so the click listener created below keeps this page's own link.
		final String link = link_urls[position];
		if (link != null && !link.equals(""))
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// When no installed app handles the URI, the tap is only logged as a warning
					// instead of crashing the app.
					try
					{
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
					catch (ActivityNotFoundException e)
					{
						Log.w(NewsImagesPagerAdapter.class.getSimpleName(), e);
					}
				}
			});
		}

		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The object is the ImageView returned by instantiateItem, so the cast always holds.
		container.removeView((View)object);
	}

	@Override
	public int getCount()
	{
		return(image_urls.length);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return(view == object);
	}
}
