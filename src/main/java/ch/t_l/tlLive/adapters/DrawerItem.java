package ch.t_l.tlLive.adapters;

/**
 * Drawer entry holding a title and an icon resource id.
 */
public class DrawerItem
{
	String mTitle;
	int mIcon;
	
	public DrawerItem(String title, int icon)
	{
		this.mTitle = title;
		this.mIcon = icon;
	}
}
