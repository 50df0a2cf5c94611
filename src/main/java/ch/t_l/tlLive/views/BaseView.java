package ch.t_l.tlLive.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ch.t_l.tlLive.TLLiveActivity;

/**
 * Base of every screen view. Not an Android View: it builds one in getView() and tags it with
 * itself, so the activity can report the screen it shows.
 */
public abstract class BaseView implements View.OnClickListener
{
	protected Context context = null;
	protected View view = null;
	protected View button_back = null;
	
	public BaseView(Context context)
	{
		this.context = context;
	}
	
	public abstract View getView();
	
	public abstract String getGATrackerURI();
	
	public TLLiveActivity getActivity()
	{
		return (TLLiveActivity) context;
	}
	
	/**
	 * The back button goes back as the device's back key does; other clicks are left to subclasses.
	 */
	@Override
	public void onClick(View v)
	{
		if (button_back != null && v == button_back)
		{
			((Activity) context).onBackPressed();
		}
	}
}
