package ch.t_l.tlLive.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.t_l.tlLive.R;

/**
 * One dot per page of the pager in the given layout, the dot of the current page marked.
 */
public class ViewPagerIndicator implements ViewPager.OnPageChangeListener
{
	private Context context = null;
	private LinearLayout layout = null;
	private ViewPager pager = null;
	
	public ViewPagerIndicator(Context context, LinearLayout layout, ViewPager pager)
	{
		this.context = context;
		this.layout = layout;
		this.pager = pager;
	}
	
	/**
	 * Rebuilds the dots for the pager's current page count.
	 */
	public void notifyDataSetChanged()
	{
		layout.removeAllViews();
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		// A single page needs no dots.
		if (count < 2)
			return;
		
		int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
		for (int i=0; i<count; i++)
		{
			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			layout.addView(dot, params);
		}
		onPageSelected(pager.getCurrentItem());
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	
	@Override
	public void onPageSelected(int position)
	{
		for (int i=0; i<layout.getChildCount(); i++)
		{
			((ImageView) layout.getChildAt(i)).setImageResource(i == position ? R.drawable.indicator_dot_selected : R.drawable.indicator_dot);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
