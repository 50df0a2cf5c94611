/*
 * Declares the page indices and message codes for a four-step planner flow: lines, directions,
 * stops, then timetable. It also declares fields for each step's view, with ticket details
 * alongside.
 */
package ch.t_l.tlLive;

import ch.t_l.tlLive.views.DirectionsView;
import ch.t_l.tlLive.views.LinesView;
import ch.t_l.tlLive.views.StopsView;
import ch.t_l.tlLive.views.TicketsDetailsView;
import ch.t_l.tlLive.views.TimeTableView;

public class TLBaseTTActivity extends TLBaseActivity {

    /**
     * These indices follow the same order as flipper_page in the base activity, where 0 is the
     * root page.
     */
    private static final int FLIPPER_PLANNER_LINES = 0;
    private static final int FLIPPER_PLANNER_DIRECTIONS = 1;
    private static final int FLIPPER_PLANNER_STOPS = 2;
    private static final int FLIPPER_PLANNER_TIMETABLE = 3;
    private static final int MSG_LINES_READ = 1;
    private static final int MSG_DIRECTIONS_READ = 2;
    private static final int MSG_STOPS_READ = 3;
    protected static final int MSG_LINE_STOP_TIMETABLE_READ = 14;

    //--- Views ---

    private LinesView view_lines = null;
    private DirectionsView view_directions = null;
    private StopsView view_stops = null;
    protected TimeTableView view_timetable = null;
    protected TicketsDetailsView view_tickets = null;


}
