package eu.alnerio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * This custom ScrollView extends the normal Android ScrollView and lets us
 * sync its scrolling with other registered views.
 *
 * Here's the basic breakdown on how the 'synced scrolling' is working:
 *
 * Whenever any ScrollView is scrolled, the onScrollChanged() method is called.
 * We can then call that ScrollView's onScrollListener if it has one.
 * The onScrollListener (a ScrollManager, which is defined at the bottom of this
 * file) is the one thing that is listening to ALL ScrollViews and knows that
 * they are synced. Whenever ScrollManager's onScrollChanged() method is called,
 * it just takes the new scroll position and applies it to the other registered
 * clients it manages.
 *
 */
public class SyncedScrollView extends ScrollView {
	
	/**
	 * Implement this interface and register in onScrollChanged to get notified
	 * when the scrolling of the view changes.
	 */
	public interface OnScrollListener {
		/**
		 * This is called when this view's scroll offset changes. This relevant for
		 * maintaining a synchronized scroll in several views.
		 * 
		 * @param view The view which scrolled
		 * @param offsetX The horizontal scroll offset.
		 * @param offsetY The vertical scroll offset.
		 * @param oldX The previous horizontal scroll offset.
		 * @param oldY The previous vertical scroll offset.
		 */
		public void onScrollChanged(View view, int offsetX, int offsetY, int oldX, int oldY);
	}
	
	/**
	 * If this is non-null, then onScrollChanged() will call it so that the
	 * ScrollManager can sync all its views (or anything else interested in
	 * the scrolling).
	 */
	private OnScrollListener scrollListener = null;
	
	/**
	 * Required constructor to extend a standard ScrollView.
	 * 
	 * @param context Context
	 */
	public SyncedScrollView(Context context) {
		super(context);
	}
	
	/**
	 * Required constructor to extend a standard ScrollView.
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public SyncedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Required constructor to extend a standard ScrollView.
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Default style
	 */
	public SyncedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Inherited from the class we are extending, to notify anyone interested
	 * when the scrolling changes (by a drag, or a fling, etc).
	 * 
	 * @see android.widget.ScrollView#onScrollChanged(int, int, int, int)
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first, so this view's own scroll state is updated before the listener copies
		// the offsets to the other views.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	/**
	 * This is where we register ourselves with the ScrollManager.
	 */
	public void setOnScrollListener(OnScrollListener scrollListener) {
		// A view holds one listener, so registering it with a second manager replaces the first.
		this.scrollListener = scrollListener;
	}
	
	/**
	 * Returns the listener notified of scroll changes.
	 * 
	 * @return OnScrollListener
	 */
	public OnScrollListener getOnScrollListener() {
		return scrollListener;
	}
	
	/**
	 * This is our implementation of OnScrollListener found above which is
	 * responsible for keeping the views "in sync" with whatever one is currently
	 * being scrolled by a drag/fling/etc.
	 * 
	 *
	 */
	public class ScrollManager implements OnScrollListener {
		
		/**
		 * Constant that tells us the views are scrolling horizontally.
		 */
		private static final int SCROLL_HORIZONTAL = 1;
		
		/**
		 * Constant that tells us the views are scrolling vertically (up/down).
		 */
		private static final int SCROLL_VERTICAL = 2;
		
		/**
		 * All views that this one is listening to.
		 */
		private ArrayList<SyncedScrollView> clients = new ArrayList<SyncedScrollView>();
		
		/**
		 * This is required because when we call scrollTo() on the other views
		 * they will cause onScrollChanged() to be called, and in that method
		 * we are calling this manager's onScrollChanged()... which is one way
		 * we know the views are being scrolled. If when we scroll from a
		 * view we have this value set, then we know our own view scrolled and
		 * we need to avoid propagating that back up; it's effectively like a
		 * mutex lock.
		 */
		private volatile boolean isSyncing = false;
		
		/**
		 * Whether the views are scrolling horizontally or vertically.
		 */
		private int scrollType = SCROLL_HORIZONTAL;
		
		/**
		 * Adds a view to the end of the synced clients and registers this
		 * manager as its scroll listener.
		 * 
		 * @param client The scrolling view we want to be synced with
		 */
		public void addScrollClient(SyncedScrollView client) {
			// Duplicates are not rejected. A view added twice is scrolled twice for each change.
			clients.add(client);
			client.setOnScrollListener(this);
		}
		
		/**
		 * Allows the caller to manage the order in which views are added to the
		 * manager. When we invoke the onScrollChanged method, we invoke it
		 * starting with element 0 through n-1.
		 * 
		 * @param position
		 * @param client
		 */
		public void addScrollClient(int position, SyncedScrollView client) {
			// position must be in 0..size, or ArrayList throws IndexOutOfBoundsException.
			clients.add(position, client);
			client.setOnScrollListener(this);
		}
		
		/**
		 * Removes a view from the list of views that are watched.
		 * 
		 * @param client The scrolling view we want to remove
		 */
		public void removeScrollClient(SyncedScrollView client) {
			clients.remove(client);
			if (client.getOnScrollListener() == this) {
				client.setOnScrollListener(null);
			}
		}
		
		/**
		 * Allows the caller to remove a client from our list based on the
		 * position, rather than the View itself.
		 * 
		 * @param position
		 */
		public void removeScrollClient(int position) {
			// An int argument selects ArrayList.remove(int), not remove(Object). position must be
			// in 0..size-1.
			SyncedScrollView client = clients.remove(position);
			if (client.getOnScrollListener() == this) {
				client.setOnScrollListener(null);
			}
		}
		
		/**
		 * This is where we take any time a scrolling view tells us its
		 * position has changed and set that same position on our other known
		 * clients of a matching scrolling type.
		 * 
		 * @see eu.alnerio.android.widget.SyncedScrollView.OnScrollListener
		 */
		@Override
		public void onScrollChanged(View view, int offsetX, int offsetY, int oldX, int oldY) {
			// We only want to propagate this call if we did not set the values in
			// our loop below. Otherwise, we would be in an infinite loop when we
			// try to set the scrolling calling the same method which re-sets the
			// scrolling and so on...
			if (isSyncing) {
				return;
			}
			// The flag is set before any scrollTo. scrollTo calls each client's onScrollChanged
			// synchronously, and those calls come back here and return early.
			isSyncing = true;
			
			// We're looking for whether we're scrolling horizontally or vertically.
			// That's determined by whichever offset changed; e.g. we are
			// scrolling horizontally if the horizontal offset differs from the old one.
			if (offsetX != oldX) {
				// When both offsets changed at once, horizontal wins.
				scrollType = SCROLL_HORIZONTAL;
			} else if (offsetY != oldY) {
				scrollType = SCROLL_VERTICAL;
			} else {
				// The flag must be cleared on this path too. Returning with it set would block
				// every later sync.
				isSyncing = false;
				return;
			}
			
			// Clients are scrolled in list order, which is why the insertion position matters.
			for (View client : clients) {
				// We make sure this client isn't the View that called us.
				if (client != view) {
					if (scrollType == SCROLL_HORIZONTAL && client instanceof HorizontalScrollView) {
						// Both offsets are copied, not just the axis that changed.
						client.scrollTo(offsetX, offsetY);
					} else if ((scrollType == SCROLL_VERTICAL && client instanceof ScrollView)
									|| (scrollType == SCROLL_VERTICAL && client instanceof ListView)) {
						client.scrollTo(offsetX, offsetY);
					}
				}
			}
			
			// The flag is cleared only after every client has been scrolled, so all the nested
			// callbacks above returned early.
			isSyncing = false;
		}
	}
}
