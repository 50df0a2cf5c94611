/*
 * getView sets up the legs pager, and each page selection calls fragment.zoomLeg with that page's
 * item. invalidate builds a summary RouteDetail from the route's overall times, end stops and
 * corners, gives it to the pager adapter with the legs, and selects the requested page. invalidate
 * uses the pager, so getView must run first.
 */
package ch.t_l.tlLive.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.adapters.LegsPagerAdapter;
import ch.t_l.tlLive.adapters.RouteDetailAdapter;
import ch.t_l.tlLive.adapters.RoutesAdapter;
import ch.t_l.tlLive.fragments.RouteDetailMapFragment;

/**
 * Map of one route with a pager below it: page 0 sums up the route, page n is leg n. The map
 * follows the page shown.
 */
public class RouteDetailMapView extends BaseView {

	private RouteDetailMapFragment fragment;
	private RoutesAdapter.Route route;
	private int position;
	private ViewPager pager;
	private LegsPagerAdapter pager_adapter;

	public RouteDetailMapView(Context context, RouteDetailMapFragment fragment, RoutesAdapter.Route route, int position) {
		super(context);
		this.fragment = fragment;
		this.route = route;
		this.position = position;
	}

	@Override
	public View getView() {

		view = LayoutInflater.from(context).inflate(R.layout.view_route_detail_map, null);
		view.setTag(this);

		pager_adapter = new LegsPagerAdapter(context);
		pager = (ViewPager) view.findViewById(R.id.legs_pager);
		pager.setAdapter(pager_adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				fragment.zoomLeg(pager_adapter.get(page), page, 0, 0);
			}
		});

		return view;
	}

	@Override
	public String getGATrackerURI() {
		return "/" + context.getString(R.string.gai_route_details) + "/" + context.getString(R.string.gai_map);
	}

	/**
	 * Fills the pages and shows the one at position; the map zooms on it.
	 */
	public void invalidate(RoutesAdapter.Route route, int position) {
		this.route = route;

		RouteDetailAdapter.RouteDetail summary = new RouteDetailAdapter.RouteDetail();
		summary.departure = route.departure;
		summary.from_stop_name = route.from_stop_name;
		summary.arrival = route.arrival;
		summary.to_stop_name = route.to_stop_name;
		// The summary carries the route's top-left and bottom-right corners in place of two stop
		// positions.
		summary.from_geo = route.top_left_geo;
		summary.to_geo = route.bottom_right_geo;

		pager_adapter.invalidate(route, summary, route.legs);

		// ViewPager does not call onPageSelected when the requested page is already current, so
		// the zoom is called directly; e.g. position 0 on a fresh pager.
		if (pager.getCurrentItem() == position) {
			fragment.zoomLeg(pager_adapter.get(position), position, 0, 0);
		} else {
			pager.setCurrentItem(position);
		}
	}
}
