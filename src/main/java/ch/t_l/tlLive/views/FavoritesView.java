/*
 * Builds the favorites screen, which has three drag-sortable sections for saved routes, stop
 * timetables and tickets, all split out of one list of stored favorites. getView inflates the
 * layout and fills each section, and it must run before any other method that touches the views.
 * Each timetable row gets its own reader, which fetches that row's next departures and line alerts
 * whenever reload runs. modifyFavorites switches the screen in and out of edit mode, where
 * pull-to-refresh is off and rows show drag handles and a two-step delete. Drags and deletes
 * change the per-section lists so that they keep the same order as the rows on screen.
 */
package ch.t_l.tlLive.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.t_l.tlLive.DataReader;
import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.RSSParser;
import ch.t_l.tlLive.TLBaseActivity;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.adapters.NewsImagesPagerAdapter;
import ch.t_l.tlLive.adapters.TicketsAdapter;
import ch.t_l.tlLive.adapters.TimeTableByTimeAdapter;
import ch.t_l.tlLive.fragments.FavoritesFragment;
import ch.t_l.tlLive.fragments.RouteFragment;
import ch.t_l.tlLive.fragments.TicketDetailsFragment;
import ch.t_l.tlLive.fragments.TimeTableFragment;

import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view that handles pull-to-refresh for its screen; the enclosing fragment supplies the
 * favorites and reloads them when asked.
 */
public class FavoritesView extends BaseView implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = FavoritesView.class.getSimpleName();
    /**
     * Message codes used to send both requests of a timetable reader, so that its handler can tell
     * the departures response from the alerts response.
     */
    private static final int HANDLE_TIMETABLE = 1;
    private static final int HANDLE_TRAFFIC_ALERTS = 2;

    private FavoritesFragment fragment = null;

    /**
     * Pull-to-refresh wrapper; its enabled state doubles as the edit-mode flag, since edit mode is
     * on exactly while it is disabled.
     */
    private FavoritesRefreshLayout view_refresh = null;

    /**
     * Outer scroll view; the three per-section scroll views below are locked outside edit mode and
     * unlocked while editing.
     */
    private EnablableScrollView scroll_view = null;

    private EnablableScrollView favorite_routes_scrolling = null;
    private EnablableScrollView favorite_timetables_scrolling = null;
    private EnablableScrollView favorite_tickets_scrolling = null;

    private View view_help = null;

    /**
     * Each container holds the rows of one section; a row's index among its children is used
     * directly as its position in the matching favorites list.
     */
    private DragLinearLayout favorite_timetables_container = null;

    private DragLinearLayout favorite_routes_container = null;

    private DragLinearLayout favorite_tickets_container = null;

    /**
     * One reader per timetable row, in row-creation order; reload walks this list to refresh every
     * row.
     */
    private ArrayList<DataReader> data_readers = new ArrayList<>();

    /**
     * Every row created for a section, kept so that edit mode can find them even after some were
     * removed from their container.
     */
    private ArrayList<View> favorite_route_views = new ArrayList<>();

    private ArrayList<View> favorite_timetable_views = new ArrayList<>();

    private ArrayList<View> favorite_ticket_views = new ArrayList<>();

    private ViewPager pager = null;

    /**
     * The favorites of one section, kept in the same order as the rows on screen by the swap
     * listeners and the delete handler.
     */
    private Favorites favorite_timetables = null;

    private Favorites favorite_routes = null;

    private Favorites favorite_tickets = null;

    /**
     * Number of children a container already had before favorite rows were added to it, recorded
     * during setup.
     */
    private int first_timetable_index = 0;
    private int favorite_timetables_count = 0;

    private int first_route_index = 0;
    private int favorite_routes_count = 0;

    private int first_ticket_index = 0;
    private int favorite_tickets_count = 0;

    private Runnable toggleImeRunnable = null;

    /**
     * Stores the fragment and sorts the given favorites into the three sections; no views exist
     * until getView runs.
     */
    public FavoritesView(Context context, FavoritesFragment fragment, Favorites favorites) {
        super(context);

        this.fragment = fragment;

        // Each section list is built from the full list and then filled through addFromDB with
        // only the favorites of that section.
        this.favorite_timetables = new Favorites(favorites);
        this.favorite_routes = new Favorites(favorites);
        this.favorite_tickets = new Favorites(favorites);

        //Split the data depending on the section
        for (Favorites.Favorite favorite : favorites) {
            // Sections are matched against the localized section strings; a favorite whose section
            // matches none of the three is left out of every list.
            if (favorite.section.equals(context.getString(R.string.favorites_section_timetable))) {
                this.favorite_timetables.addFromDB(favorite);
            } else if (favorite.section.equals(context.getString(R.string.favorites_section_routes))) {
                this.favorite_routes.addFromDB(favorite);
            } else if (favorite.section.equals(context.getString(R.string.favorites_section_tickets))) {
                this.favorite_tickets.addFromDB(favorite);
            }
        }
    }

    @Override
    public View getView() {

        // The root view is tagged with this object, and the row views get integer tags further
        // down.
        view = LayoutInflater.from(context).inflate(R.layout.view_favorites_list, null);
        view.setTag(this);

        // The image loader singleton is set up with its default settings before any news image can
        // be loaded through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

        // The sections must be built first, because the scroll fields used below are assigned here
        // and enableHelp reads the section sizes.
        setupFavoriteRoutes();

        setupFavoriteTimetables();

        setupFavoriteTickets();

        view_help = view.findViewById(R.id.favorite_help);

        scroll_view = (EnablableScrollView) view.findViewById(R.id.swipe_scrolling);

        view_refresh = (FavoritesRefreshLayout) view.findViewById(R.id.swipe_refresh);
        view_refresh.setOnRefreshListener(this);
        view_refresh.setColorSchemeResources(R.color.blue_tllive_medium, R.color.blue_tllive_medium, R.color.blue_tllive_medium, R.color.blue_tllive_medium);
        view_refresh.setEnabled(true);
        // Handing over the outer scroll view lets the refresh layout tell scrolling apart from a
        // pull-to-refresh.
        view_refresh.setScrollView(scroll_view);

        scroll_view.setEnableScrolling(true);

        // Outside edit mode the inner section lists cannot scroll on their own, so the outer view
        // scrolls the whole page.
        favorite_routes_scrolling.setEnableScrolling(false);
        favorite_timetables_scrolling.setEnableScrolling(false);
        favorite_tickets_scrolling.setEnableScrolling(false);

        // Shows the help block only when all three sections are empty.
        enableHelp();

        view_refresh.setRefreshing(false);

        return view;
    }

    /**
     * Starts a new departures and alerts request for every timetable row, updates the help block
     * and stops the refresh spinner. Each reader skips its request while an earlier one is still
     * pending.
     */
    public void invalidateFavorites() {
        reload();
        enableHelp();
        view_refresh.setRefreshing(false);
    }

    /**
     * Fills the news pager with one page per RSS item; the image and link arrays are built in the
     * same loop, so index n of each belongs to the same item.
     */
    public void invalidateNewsImages(RSSParser.RSSItems data) {
        ArrayList<String> image_urls = new ArrayList<String>();
        ArrayList<String> link_urls = new ArrayList<String>();

        // An item's enclosure URL and link are added as they are, so an item without one still
        // takes up a page slot.
        for (RSSParser.RSSItem item : data) {
            image_urls.add(item.enclosure_url);
            link_urls.add(item.link);
        }

        // The pager is looked up again on each call and reset to the first page. A new indicator
        // is attached each time as a page change listener.
        pager = (ViewPager) view.findViewById(R.id.news_pager);
        pager.setAdapter(new NewsImagesPagerAdapter(getActivity(), image_urls.toArray(new String[image_urls.size()]), link_urls.toArray(new String[link_urls.size()])));
        pager.setCurrentItem(0);

        LinearLayout indicator_layout = (LinearLayout) view.findViewById(R.id.news_pager_indicator);
        ViewPagerIndicator ic = new ViewPagerIndicator(context, indicator_layout, pager);
        ic.notifyDataSetChanged();
        pager.addOnPageChangeListener(ic);
    }

    /**
     * Fills the routes section from favorite_routes and sets up drag reordering. Each row is
     * tagged with its list index j, so the tags start out as 0, 1, 2 and so on.
     */
    private void setupFavoriteRoutes() {
        // Set up our DragLinearLayout with some useful handlers
        favorite_routes_container = (DragLinearLayout) view.findViewById(R.id.favorite_routes);
        favorite_routes_scrolling = (EnablableScrollView) view.findViewById(R.id.favorite_routes_scrolling);

        // An empty section hides its container but still runs the rest of the setup, so the fields
        // used later are set.
        if (favorite_routes.size() == 0) {
            favorite_routes_container.setVisibility(View.GONE);
        }

        // There may be other views in the DragLinearLayout, so we will record our start index
        first_route_index = favorite_routes_container.getChildCount();

        // Add our notes to the DragLinearLayout
        for (int j = 0; j < favorite_routes.size(); ++j) {
            // Row j is created from list entry j, which pairs rows with favorites by position from
            // the start.
            addFavoriteRoute(j, favorite_routes.get(j));
        }

        // NB: We assume that the ScrollView in which the DragLinearLayout sits is the outermost scrolling container.
        // If this is not the case, you should pass that View to setContainerScrollView instead
        favorite_routes_container.setContainerScrollView(favorite_routes_scrolling);

        // On each drag swap, the two rows trade their index tags and the favorite at the first
        // position is moved to the second. This keeps list order the same as screen order, which
        // the delete logic in modifyFavorites relies on. For example, dragging the first row below
        // the second swaps tags 0 and 1 and moves entry 0 to position 1.
        favorite_routes_container.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                // Here we detect when a swap has taken place, and switch the View tags

                int firstTag = getNoteIndex(firstView);
                int secondTag = getNoteIndex(secondView);
                setNoteIndex(firstView, secondTag);
                setNoteIndex(secondView, firstTag);

                Favorites.Favorite tmp = favorite_routes.get(firstPosition);
                favorite_routes.move(tmp, firstPosition, secondPosition);
            }
        });

        // Count taken after all rows were added, from the list size.
        favorite_routes_count = favorite_routes.size();
    }

    /**
     * Same layout as the routes section, but each row also registers a departures reader. The
     * reader list is cleared first so that a rebuild does not keep readers tied to old rows.
     */
    private void setupFavoriteTimetables() {
        data_readers.clear();

        // Set up our DragLinearLayout with some useful handlers
        favorite_timetables_container = (DragLinearLayout) view.findViewById(R.id.favorite_timetables);
        favorite_timetables_scrolling = (EnablableScrollView) view.findViewById(R.id.favorite_timetables_scrolling);

        // With no timetable favorites the container is hidden and no reader is created, so reload
        // then has nothing to do.
        if (favorite_timetables.size() == 0) {
            favorite_timetables_container.setVisibility(View.GONE);
        }

        // There may be other views in the DragLinearLayout, so we will record our start index
        first_timetable_index = favorite_timetables_container.getChildCount();

        // Add our notes to the DragLinearLayout
        for (int j = 0; j < favorite_timetables.size(); ++j) {
            // Each call also adds one DataReader to data_readers, in the same order as the rows.
            addFavoriteTimetable(j, favorite_timetables.get(j));
        }

        // NB: We assume that the ScrollView in which the DragLinearLayout sits is the outermost scrolling container.
        // If this is not the case, you should pass that View to setContainerScrollView instead
        favorite_timetables_container.setContainerScrollView(favorite_timetables_scrolling);

        // Same tag swap and list move as for routes, applied to the timetable list.
        favorite_timetables_container.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                // Here we detect when a swap has taken place, and switch the View tags

                int firstTag = getNoteIndex(firstView);
                int secondTag = getNoteIndex(secondView);
                setNoteIndex(firstView, secondTag);
                setNoteIndex(secondView, firstTag);

                Favorites.Favorite tmp = favorite_timetables.get(firstPosition);
                favorite_timetables.move(tmp, firstPosition, secondPosition);
            }
        });

        // Count of timetable favorites after setup.
        favorite_timetables_count = favorite_timetables.size();
    }

    /**
     * Same layout as the routes section, but rows come from cached ticket data, and a favorite
     * with no matching ticket is dropped from this list.
     */
    private void setupFavoriteTickets() {
        // Set up our DragLinearLayout with some useful handlers
        favorite_tickets_container = (DragLinearLayout) view.findViewById(R.id.favorite_tickets);
        favorite_tickets_scrolling = (EnablableScrollView) view.findViewById(R.id.favorite_tickets_scrolling);

        if (favorite_tickets.size() == 0) {
            favorite_tickets_container.setVisibility(View.GONE);
        }

        // There may be other views in the DragLinearLayout, so we will record our start index
        first_ticket_index = favorite_tickets_container.getChildCount();

        // Add our notes to the DragLinearLayout
        // A favorite that gets no row leaves this view's list, not the database, so rows and list
        // stay paired by position.
        for (int j = 0; j < favorite_tickets.size(); ++j) {
            // With j-- the loop looks at the same position again after a removal. For example, if
            // entry 1 of three fails, entry 2 moves to index 1 and is tried next, with index 1.
            if (!addFavoriteTicket(j, favorite_tickets.get(j)))
                favorite_tickets.remove(j--);
        }

        // NB: We assume that the ScrollView in which the DragLinearLayout sits is the outermost scrolling container.
        // If this is not the case, you should pass that View to setContainerScrollView instead
        favorite_tickets_container.setContainerScrollView(favorite_tickets_scrolling);

        // Same tag swap and list move as for routes, applied to the ticket list.
        favorite_tickets_container.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                // Here we detect when a swap has taken place, and switch the View tags

                int firstTag = getNoteIndex(firstView);
                int secondTag = getNoteIndex(secondView);
                setNoteIndex(firstView, secondTag);
                setNoteIndex(secondView, firstTag);

                Favorites.Favorite tmp = favorite_tickets.get(firstPosition);
                favorite_tickets.move(tmp, firstPosition, secondPosition);
            }
        });

        // Taken after dropped tickets were removed, so it counts only tickets that got a row.
        favorite_tickets_count = favorite_tickets.size();
    }

    /**
     * Builds one route row that opens a route search from the favorite's first stop to its last
     * stop when tapped. The row starts in normal mode with its edit controls hidden.
     */
    private void addFavoriteRoute(int index, final Favorites.Favorite favorite) {
        View favorite_view = android.view.View.inflate(context, R.layout.view_favorite_route, null);
        // The listener holds the favorite object itself, so a tap keeps opening the same route
        // even after the row is dragged elsewhere.
        favorite_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                bundle.putString("route_from", favorite.stop_name);
                bundle.putString("route_to", favorite.last_stop_name);

                RouteFragment routeFragment = new RouteFragment();
                routeFragment.setArguments(bundle);

                ((TLLiveActivity) getActivity()).launchFragment(routeFragment);
            }
        });

        // Recorded for modifyFavorites, which shows and hides this row's edit controls.
        favorite_route_views.add(favorite_view);

        // Set a tag for later reference
        ((ImageView) favorite_view.findViewById(R.id.dragging_icon)).setImageResource(R.drawable.ic_grabber);
        setNoteIndex(favorite_view, index);

        // Set label text
        TextView first_stop = (TextView) favorite_view.findViewById(R.id.label_line_first_stop);
        TextView second_stop = (TextView) favorite_view.findViewById(R.id.label_line_last_stop);

        first_stop.setText(favorite.stop_name);
        second_stop.setText(favorite.last_stop_name);

        // The delete button, the drag handle and the delete confirmation text all start hidden;
        // modifyFavorites later shows them together while editing.
        favorite_view.findViewById(R.id.delete).setVisibility(View.GONE);

        // Drag handle stays hidden until the favorites are edited
        final View suppress_view = favorite_view.findViewById(R.id.dragging);

        // The handle is registered with the container below while hidden; it only becomes visible,
        // and so usable for dragging, in edit mode.
        suppress_view.setVisibility(View.GONE);
        favorite_view.findViewById(R.id.suppress_text).setVisibility(View.GONE);

        // add noteView to DragLinearLayout specifying the draggableView
        favorite_routes_container.addDragView(favorite_view, suppress_view);
    }

    /**
     * Builds one timetable row that opens the full timetable of its stop, line and direction when
     * tapped, then creates the reader that later fills its three departure slots.
     */
    private void addFavoriteTimetable(int index, final Favorites.Favorite favorite) {
        View favorite_view = android.view.View.inflate(context, R.layout.view_favorite_timetable, null);
        favorite_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("stop_id", favorite.stop_id);
                args.putString("stop_name", favorite.stop_name);
                args.putString("line_id", favorite.line_id);
                args.putString("line_name", favorite.line_name);
                args.putString("direction_id", favorite.direction_id);
                args.putString("last_stop_name", favorite.last_stop_name);
                args.putString("wayback", favorite.wayback);

                TimeTableFragment timeTableFragment = new TimeTableFragment();
                timeTableFragment.setArguments(args);

                ((TLLiveActivity) getActivity()).launchFragment(timeTableFragment);
            }
        });

        // Recorded for modifyFavorites, like the route rows.
        favorite_timetable_views.add(favorite_view);

        // Set a tag for later reference
        ((ImageView) favorite_view.findViewById(R.id.dragging_icon)).setImageResource(R.drawable.ic_grabber);
        setNoteIndex(favorite_view, index);

        // Set label text
        TextView line_name = (TextView) favorite_view.findViewById(R.id.label_line_name);
        TextView first_stop = (TextView) favorite_view.findViewById(R.id.label_line_first_stop);
        TextView second_stop = (TextView) favorite_view.findViewById(R.id.label_line_last_stop);

        line_name.setText(favorite.line_name);
        first_stop.setText(favorite.stop_name);
        second_stop.setText(favorite.last_stop_name);

        favorite_view.findViewById(R.id.delete).setVisibility(View.GONE);

        // Drag handle stays hidden until the favorites are edited
        final View suppress_view = favorite_view.findViewById(R.id.dragging);

        suppress_view.setVisibility(View.GONE);
        favorite_view.findViewById(R.id.suppress_text).setVisibility(View.GONE);

        // add noteView to DragLinearLayout specifying the draggableView
        favorite_timetables_container.addDragView(favorite_view, suppress_view);

        // Only creates the reader; no request is sent until reload runs, for example from
        // invalidateFavorites.
        loadNextDepartures(favorite_view, favorite);
    }

    /**
     * Creates a DataReader whose reload sends two requests and whose handler writes the results
     * into this row: the next departures into its three slots and the alert state into its alert
     * icon.
     */
    private void loadNextDepartures(final View favorite_view, final Favorites.Favorite favorite) {
        // One flag per reader, shared by its reload override and its handler, so that a second
        // reload cannot stack requests while one is pending.
        final Loading loading = new Loading();
        // The handler is made without an explicit looper, so it is bound to the looper of the
        // thread building the view, and its callback can update the row views.
        DataReader dataReader = new DataReader(fragment.getContext(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Every branch returns true, so the message counts as handled whatever its code.
                switch (msg.what) {
                    case (HANDLE_TIMETABLE):

                        try {
                            String req_response = (String) msg.obj;
                            JSONObject jsonRootObject = new JSONObject(req_response);
                            JSONArray data = jsonRootObject.getJSONObject("journeys").getJSONArray("journey");
                            // Chooses between two renderers: invalidateTable works on the raw
                            // journey entries, while invalidateList goes through the timetable
                            // adapter.
                            if (TimeTableView.isSingleDest(data))
                                invalidateTable(favorite_view, data, favorite.stop_id);
                            else
                                invalidateList(favorite_view, data, favorite.stop_id);
                        } catch (Exception e) {
                            // Any parse or render failure is only logged; the row keeps whatever
                            // departures it showed before.
                            Log.e(TAG, "" + e.getMessage(), e);
                        }

                        // The flag is cleared after success or failure, so the next reload can
                        // send a new request.
                        loading.setLoading(false);
                        break;

                    // A failed read also clears the flag, so a later refresh can try again.
                    case TLBaseActivity.MSG_ERROR:
                        loading.setLoading(false);
                        break;

                    // The alert request shares the flag but does not clear it, since the timetable
                    // branch already does.
                    case (HANDLE_TRAFFIC_ALERTS):
                        try {
                            String req_response = (String) msg.obj;

                            // A null or empty response leaves the alert icon as it was; the break
                            // leaves the switch, not just the try block.
                            if (req_response == null || req_response.length() == 0) {
                                break;
                            }

                            JSONObject jsonRootObject = new JSONObject(req_response);
                            JSONArray data = jsonRootObject.getJSONObject("messages").getJSONArray("message");

                            View alert_icon = favorite_view.findViewById(R.id.image_line_alert);

                            // Any alert message makes the icon visible. INVISIBLE keeps its space
                            // in the layout, so the row does not shift when alerts come and go.
                            if (data != null && data.length() != 0) {
                                alert_icon.setVisibility(View.VISIBLE);
                            } else {
                                alert_icon.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, "" + e.getMessage(), e);
                        }

                        break;
                }
                return true;
            }
        })) {
            @Override
            public void reload() {
                // A reload does nothing while this reader's flag says it is loading. The timetable
                // branch clears the flag after every response, whether parsing succeeded or
                // failed, and so does a failed read.
                if (loading.isLoading())
                    return;
                // Set before the two requests go out; it is cleared in the handler.
                loading.setLoading(true);

                Date current_date = new Date();

                // Only the letters are pattern fields; %20 is copied as literal text, so the
                // result is the date, an encoded space and the time to the minute, ready to be
                // placed in the query string.
                SimpleDateFormat df_f = new SimpleDateFormat("yyyy-MM-dd%20HH:mm");
                String formattedDate_f = df_f.format(current_date);

                // Departures are asked for the favorite's stop and line from the current minute,
                // and the wayback parameter is added only when the favorite has one.
                String req = TLLiveActivity.get_URL_BASE_RCS() + "LineStopDeparturesList?roid=" + favorite.stop_id + "&lineid=" + favorite.line_id + "&date=" + formattedDate_f + ((favorite.wayback != null) ? "&wayback=" + favorite.wayback : "");
                readJSON(req, HANDLE_TIMETABLE);

                // Alerts are asked for by line only, so every favorite of the same line shows the
                // same alert state.
                req = TLLiveActivity.get_URL_BASE_RCS() + "Messages?r=" + favorite.line_id;
                readJSON(req, HANDLE_TRAFFIC_ALERTS);
            }
        };
        // The reader is stored so that reload, which loops over data_readers, reaches it.
        data_readers.add(dataReader);
    }

    /**
     * Builds one ticket row from the ticket list last cached in the activity's preferences. It
     * returns false, with nothing added, when the cache cannot be read as JSON with a
     * command.product array, or when no ticket has the favorite's keyword.
     */
    private boolean addFavoriteTicket(int index, final Favorites.Favorite favorite) {
        // The default of an empty string is not valid JSON, so with no cache the parse below fails
        // and every ticket favorite is dropped.
        String req_response = ((TLLiveActivity) getActivity()).getPreferences(Context.MODE_PRIVATE).getString("ticket_last_data", "");

        JSONArray data = null;
        try {
            JSONObject jsonRootObject = new JSONObject(req_response);
            data = jsonRootObject.getJSONObject("command").getJSONArray("product");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cache is parsed again for each ticket favorite; a parse failure only prints the
        // stack trace and ends here.
        if (data == null)
            return false;

        TicketsAdapter tickets_adapter = new TicketsAdapter(context);
        tickets_adapter.invalidate(data);

        // Lookup is by the favorite's keyword; the ticket details shown and passed on all come
        // from the cache, not from the stored favorite.
        final TicketsAdapter.Ticket ticket = tickets_adapter.getTicket(favorite.keyword);

        // A favorite whose keyword is not in the cache returns false, and setupFavoriteTickets
        // then removes it from the list.
        if (ticket == null) {
            return false;
        }

        // The row is inflated only after a ticket was found, so a failed lookup leaves no view
        // behind.
        View favorite_view = android.view.View.inflate(context, R.layout.view_favorite_ticket, null);
        favorite_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();

                args.putString("keyword", ticket.keyword);
                args.putString("label", ticket.label);
                args.putFloat("price", ticket.price);
                args.putString("details", ticket.details);
                args.putString("zones", ticket.zones);
                args.putString("validity", ticket.validity);
                args.putString("pricing", ticket.pricing);
                args.putString("name", ticket.name);

                TicketDetailsFragment fragment = new TicketDetailsFragment();
                fragment.setArguments(args);

                ((TLLiveActivity) getActivity()).launchFragment(fragment);
            }
        });

        // Recorded for modifyFavorites, like the other rows.
        favorite_ticket_views.add(favorite_view);

        // Set a tag for later reference
        ((ImageView) favorite_view.findViewById(R.id.dragging_icon)).setImageResource(R.drawable.ic_grabber);
        setNoteIndex(favorite_view, index);

        // Set label text
        TextView keyword_view = (TextView) favorite_view.findViewById(R.id.label_keyword);
        // Workaround to avoid bad line breaking
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            keyword_view.setText(ticket.keyword);
        else {
            // On API levels from HONEYCOMB_MR1 up to ICE_CREAM_SANDWICH_MR1 the keyword is wrapped
            // in U+2060 word joiners, which ask the text layout not to break the line at either
            // end of the keyword.
            String word_joiner = "\u2060";
            keyword_view.setText(word_joiner + ticket.keyword + word_joiner);
        }

        TextView label_view = (TextView) favorite_view.findViewById(R.id.label_label);
        label_view.setText(ticket.label);

        TextView details_view = (TextView) favorite_view.findViewById(R.id.label_details);
        // The integer digits are optional and the two decimals are forced, so a price of 3.5 shows
        // as "CHF 3.50" and a price of 0.8 shows as "CHF .80".
        DecimalFormat df = new DecimalFormat("CHF ##.00");
        String price = df.format(ticket.price);
        details_view.setText(ticket.details + ", " + price);

        // Edit controls start hidden, as in the other row types.
        favorite_view.findViewById(R.id.delete).setVisibility(View.GONE);

        // Drag handle stays hidden until the favorites are edited
        final View suppress_view = favorite_view.findViewById(R.id.dragging);

        suppress_view.setVisibility(View.GONE);
        favorite_view.findViewById(R.id.suppress_text).setVisibility(View.GONE);

        // add noteView to DragLinearLayout specifying the draggableView
        favorite_tickets_container.addDragView(favorite_view, suppress_view);
        return true;
    }

    /**
     * Asks each timetable reader to refresh; a reader whose previous request is still pending
     * skips the call.
     */
    private void reload() {
        for (DataReader dataReader : data_readers)
            dataReader.reload();
    }

    /**
     * Fills up to three departure slots straight from the journey entries, which must be in time
     * order. The choice for each slot depends on how long until the departure and on whether it is
     * live. The stop_id argument is not read here.
     */
    private void invalidateTable(View favorite_view, JSONArray data, String stop_id) throws JSONException, ParseException {
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat tmf = new SimpleDateFormat("HH:mm");

        long date_now = new Date().getTime();
        long wait;

        FrameLayout container = null;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the first three entries are used; with fewer entries the remaining slots keep their
        // previous content.
        for (int i = 0; i < data.length() && i < 3; ++i) {
            Date date_next = spf.parse(data.getJSONObject(i).getString("date_time"));
            wait = date_next.getTime() - date_now;

            // An entry counts as live when realTime is missing, or present with any value other
            // than "0".
            boolean is_realtime = data.getJSONObject(i).isNull("realTime") || !"0".equals(data.getJSONObject(i).getString("realTime"));

            if (i == 0) {
                container = (FrameLayout) favorite_view.findViewById(R.id.next_departure_1);
            } else if (i == 1) {
                container = (FrameLayout) favorite_view.findViewById(R.id.next_departure_2);
            } else {
                container = (FrameLayout) favorite_view.findViewById(R.id.next_departure_3);
            }

            //Depending on the time to transit, display a different icon
            View view = null;
            // Live departures under one minute away show the icon, and so do live departures
            // already in the past, whose wait is negative.
            if (is_realtime && wait < 60 * 1000) {
                view = vi.inflate(R.layout.view_favorite_timetable_details_icon, container, false);
            } else if (is_realtime && wait < 15 * 60 * 1000) {
                // Live departures under fifteen minutes away show whole minutes, rounded down. A
                // wait of 450,000 ms gives 450000 / 60000 = 7, shown as "7'".
                view = vi.inflate(R.layout.view_favorite_timetable_details_minutes, container, false);
                TextView label_time = ((TextView) view.findViewById(R.id.label_time));
                // Long division truncates toward zero, so 59,999 ms more than a whole minute still
                // shows the lower minute.
                label_time.setText(Long.toString(wait / 60000) + "'");
            } else {
                //Display the exact time
                view = vi.inflate(R.layout.view_favorite_timetable_details_hhmm, container, false);
                TextView label_time = ((TextView) view.findViewById(R.id.label_time));

                // Scheduled-only times get a "~" prefix, for example "~14:05", while live times
                // further away than fifteen minutes show plain HH:mm.
                if (!is_realtime)
                    label_time.setText("~" + tmf.format(date_next));
                else
                    label_time.setText(tmf.format(date_next));
            }

            // The slot is cleared first so that each refresh replaces the old departure view
            // instead of adding to it.
            container.removeAllViews();
            container.addView(view);
        }
    }

    /**
     * Same three-slot rendering as invalidateTable, but the items come from the timetable adapter
     * built for stop_id, and their time text and state are already worked out by it.
     */
    private void invalidateList(View favorite_view, JSONArray data, String stop_id) {
        FrameLayout container = null;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new adapter is made each time, and it is cleared before the journey data is loaded
        // into it.
        TimeTableByTimeAdapter adapter = new TimeTableByTimeAdapter(context, stop_id);
        adapter.clear();
        adapter.invalidate(data);

        // Capped at three items, in adapter order, as in invalidateTable.
        for (int i = 0; i < adapter.getCount() && i < 3; ++i) {
            TimeTableByTimeAdapter.DepartureTime item = adapter.getItem(i);

            if (i == 0) {
                container = (FrameLayout) favorite_view.findViewById(R.id.next_departure_1);
            } else if (i == 1) {
                container = (FrameLayout) favorite_view.findViewById(R.id.next_departure_2);
            } else {
                container = (FrameLayout) favorite_view.findViewById(R.id.next_departure_3);
            }

            //Depending on the time to transit, display a different icon
            View view = null;
            // Items flagged as now get the icon, whatever their live state.
            if (item.now) {
                view = vi.inflate(R.layout.view_favorite_timetable_details_icon, container, false);
            } else if (item.is_real_time && item.ttg <= 15) {
                view = vi.inflate(R.layout.view_favorite_timetable_details_minutes, container, false);

                TextView label_time = ((TextView) view.findViewById(R.id.label_time));
                label_time.setText(item.time);
            } else {
                //Display the exact time
                view = vi.inflate(R.layout.view_favorite_timetable_details_hhmm, container, false);
                TextView label_time = ((TextView) view.findViewById(R.id.label_time));

                // Items that are not live get the same "~" prefix as in invalidateTable.
                if (!item.is_real_time)
                    label_time.setText("~" + item.time);
                else
                    label_time.setText(item.time);
            }
            container.removeAllViews();
            container.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
        super.onClick(v);
    }

    /**
     * Screen path used for analytics: a slash followed by the localized favorites name.
     */
    @Override
    public String getGATrackerURI() {
        return "/" + context.getString(R.string.gai_favorites);
    }

    /**
     * A pull only asks the fragment to reload the favorites; it stops nothing here, and
     * invalidateFavorites turns off the spinner.
     */
    @Override
    public void onRefresh() {
        fragment.reloadFavorites();
    }

    /**
     * Toggles edit mode and returns true when edit mode is now on. Entering it turns off
     * pull-to-refresh and lets each section scroll on its own. Leaving it restores both and
     * updates the help block, since deletes may have emptied every section.
     */
    public boolean modifyFavorites() {

        // The refresh layout's enabled state is the only record of the mode, so two calls bring
        // the screen back to where it started.
        if (view_refresh.isEnabled()) {
            view_refresh.setEnabled(false);
            scroll_view.setEnableScrolling(true);

            favorite_routes_scrolling.setEnableScrolling(true);
            favorite_timetables_scrolling.setEnableScrolling(true);
            favorite_tickets_scrolling.setEnableScrolling(true);
        } else {
            // Leaving edit mode; the outer view stays scrollable in both modes.
            view_refresh.setEnabled(true);
            scroll_view.setEnableScrolling(true);

            favorite_routes_scrolling.setEnableScrolling(false);
            favorite_timetables_scrolling.setEnableScrolling(false);
            favorite_tickets_scrolling.setEnableScrolling(false);

            enableHelp();
        }

        // Each section's rows are toggled on their own, by the visibility of each row's drag
        // handle, not by the mode flag above.
        modifyFavorites(favorite_routes, favorite_route_views, favorite_routes_container);
        modifyFavorites(favorite_timetables, favorite_timetable_views, favorite_timetables_container);
        modifyFavorites(favorite_tickets, favorite_ticket_views, favorite_tickets_container);

        // Read after the toggle, so it reports the new mode.
        return !view_refresh.isEnabled();
    }

    /**
     * Help shows only when all three lists are empty; it is updated after setup, refresh and
     * leaving edit mode, but not right after a delete.
     */
    private void enableHelp() {
        if (favorite_timetables.size() == 0 && favorite_routes.size() == 0 && favorite_tickets.size() == 0)
            view_help.setVisibility(View.VISIBLE);
        else
            view_help.setVisibility(View.GONE);
    }

    /**
     * Each row is paired with the favorite at its place in the container, so the pairing follows
     * drags and deletes. A row no longer on screen, or without a favorite, gets no edit controls.
     */
    private void modifyFavorites(final Favorites favorites, ArrayList<View> views, final DragLinearLayout container) {
        // Rows removed by an earlier delete are still in the list, but indexOfChild returns -1 for
        // them, so they are skipped.
        for (final View favorite_view : views) {
            int i = container.indexOfChild(favorite_view);
            // The bound check also skips a row whose index has no list entry, so get(i) below
            // cannot go out of range.
            if (i >= 0 && favorites.size() > i) {
                //Get the original ID for this favorite

                final long db_id = favorites.get(i).db_id;

                // db_id is read when edit mode starts, and the delete handler later finds the
                // favorite by that id, not by position, so drags made while editing do not change
                // which favorite gets deleted.
                final View delete_btn = favorite_view.findViewById(R.id.delete);
                final View suppress_view = favorite_view.findViewById(R.id.dragging);
                final View suppress_text = favorite_view.findViewById(R.id.suppress_text);

                // A visible drag handle means the row is in edit mode, so this branch turns
                // editing off and removes the delete listeners set earlier.
                if (suppress_view.getVisibility() == View.VISIBLE) {
                    favorite_view.setClickable(true);

                    delete_btn.setOnClickListener(null);
                    suppress_text.setOnTouchListener(null);

                    delete_btn.setVisibility(View.GONE);
                    suppress_view.setVisibility(View.GONE);
                    suppress_text.setVisibility(View.GONE);
                } else {
                    // Entering edit mode: the row no longer opens its details when tapped, and
                    // shows the delete button and the drag handle.
                    favorite_view.setClickable(false);

                    delete_btn.setVisibility(View.VISIBLE);
                    suppress_view.setVisibility(View.VISIBLE);

                    // Deleting takes two taps: the first tap on the delete button shows the
                    // confirmation text, and a tap on that text does the removal. Tapping the
                    // button again hides the text and removes its listener.
                    delete_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirmation's visibility is the toggle state, so tapping the
                            // delete button repeatedly shows and hides the confirmation.
                            if (suppress_text.getVisibility() == View.GONE) {

                                suppress_text.setVisibility(View.VISIBLE);

                                suppress_text.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The favorite is found by db_id in the list as it is now,
                                        // so its current position, after any drags, does not
                                        // matter.
                                        Favorites.Favorite fav_to_remove = null;

                                        //Remove the favorite from the list
                                        try {
                                            for (Favorites.Favorite fav : favorites) {
                                                if (fav.db_id == db_id) {
                                                    fav_to_remove = fav;
                                                    break;
                                                }
                                            }

                                            // The favorite leaves the list and its row leaves the
                                            // container in the same step, which keeps list order
                                            // and child order matched for later swaps and toggles.
                                            // Any exception is only logged.
                                            favorites.remove(fav_to_remove);
                                            container.removeDragView(favorite_view);
                                        } catch (Exception e) {
                                            Log.e(FavoritesView.class.getSimpleName(), e.getMessage(), e);
                                        }
                                    }
                                });
                            } else {
                                // Hiding the confirmation also removes its listener, so a hidden
                                // confirmation cannot delete.
                                suppress_text.setVisibility(View.GONE);
                                suppress_text.setOnClickListener(null);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The index tag is set when a row is built and swapped on each drag, so it follows the row's
     * place in its section.
     */
    private void setNoteIndex(View favorite_view, int i) {
        favorite_view.setTag(i);
    }

    /**
     * Returns -1 for an untagged view; a tagged view must hold an Integer, or the cast throws.
     */
    private int getNoteIndex(View favorite_view) {
        Object tag = favorite_view.getTag();
        if (tag == null) {
            return -1;
        }
        return (Integer) tag;
    }

    private int getLastNoteIndex() {
        return favorite_timetables_container.getChildCount() - 1 - first_timetable_index;
    }

    /*
     * Make the IME (in)visible.
     */
    private void setImeVisibility(final View view, boolean visible) {
        if (visible) {
            view.removeCallbacks(toggleImeRunnable);
            toggleImeRunnable = new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(view, 0);
                    }
                }
            };
            view.post(toggleImeRunnable);

        } else {
            view.removeCallbacks(toggleImeRunnable);
            toggleImeRunnable = new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            };
            view.post(toggleImeRunnable);
        }
    }


    private class NoteFocusChangeListener implements View.OnFocusChangeListener {
        final View note;

        public NoteFocusChangeListener(View note) {
            this.note = note;
        }

        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            setImeVisibility(favorite_timetables_container, hasFocus);
            final EditText text = (EditText) v;
            final int tag = getNoteIndex(note);

            if (hasFocus) {
                // allow multiline and auto-correction
                text.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            } else {
                if (text.length() > 0) {
                    // text has been placed in this note - therefore it can be dragged anywhere, including below the last note

                    ((ImageView) note.findViewById(R.id.dragging_icon)).setImageResource(R.drawable.ic_grabber);

                    favorite_timetables_container.setViewDraggable(note, note.findViewById(R.id.dragging));

                    if (tag >= favorite_timetables_count) {
                        // this note was previously a placeholder - we now need another placeholder
                        ++favorite_timetables_count;
                    }

                    text.setHint("HINT");
                } else {
                    // text has been cleared from this note - remove the following note
                    if (tag >= favorite_timetables_count && tag < getLastNoteIndex()) {
                        final View noteToDelete = favorite_timetables_container.getChildAt(first_timetable_index + tag + 1);
                        ObjectAnimator anim = ObjectAnimator.ofFloat(noteToDelete, "alpha", 1.0f, 0.0f);
                        ObjectAnimator translate = ObjectAnimator.ofFloat(noteToDelete, "x", noteToDelete.getLeft(), noteToDelete.getLeft() + 30);
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(anim, translate);
                        set.setDuration(200);
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                favorite_timetables_container.removeView(noteToDelete);
                            }
                        });
                        set.start();
                    }
                }
                text.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }
    }

    /**
     * Pending-request flag for one timetable reader; reload and the handler use it on the same
     * thread, so it needs no locking.
     */
    public class Loading {
        private boolean loading = false;

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public boolean isLoading() {
            return loading;
        }
    }
}
