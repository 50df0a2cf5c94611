package ch.t_l.tlLive;

import android.content.Context;
import android.util.Log;

import ch.t_l.tlLive.push.PushUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * List of favorites kept in step with the database: add, remove and move write the database and
 * the in-memory list, and add and remove also resend the list to the push server.
 */
public class Favorites extends ArrayList<Favorites.Favorite> {
    private static final long serialVersionUID = 3650679859751147726L;
    private static final String TAG = Favorites.class.getCanonicalName();
    
    private Context context = null;
    private DataReader reader = null;
    
    public static class Favorite {
        public long db_id = -1;
        public int order = -1;
        public String section;
        public String label;
        public String details;
        public String line_id          = null;
        public String direction_id     = null;
        public String stop_id          = null;
        public String line_name        = null;
        public String stop_name        = null;
        public String last_stop_name   = null;
        public String wayback          = null;
        public String keyword;
        public Float price             = null;
        public String zones;
        public String validity;
        public String pricing;
        public String push_registered = "1";
        public boolean alert           = false;
    }

    /**
     * Map section enum to appropriate section names for UI
     * 
     * @param context
     * @param enum_name
     * @return the section label, or null for an unknown section
     */
    public static String lookupSectionName(Context context, String enum_name) {
        if (enum_name.equals(context.getString(R.string.favorites_section_timetable)))
            return context.getString(R.string.favorites_section_planner_label);
        if (enum_name.equals(context.getString(R.string.favorites_section_routes)))
            return context.getString(R.string.favorites_section_search_label);
        if (enum_name.equals(context.getString(R.string.favorites_section_tickets)))
            return context.getString(R.string.favorites_section_tickets_label);
        return null;
    }

    /**
     * Constructor. Immediately initializes favorites listing.
     * 
     * @param context
     * @param reader
     */
    public Favorites(Context context, DataReader reader) {
        this.context = context;
        this.reader  = reader;
        // init listing
        Database.readFavorites(this.context, this);
    }

    /**
     * Creates an empty listing sharing the context and reader of the given one
     * 
     * @param favorites
     */
    public Favorites(Favorites favorites) {
        this.context = favorites.getContext();
        this.reader  = favorites.getReader();
    }

    public Context getContext() {
        return this.context;
    }

    public DataReader getReader() {
    	return reader;
    }
    
    @Override
    public boolean add(Favorite fav) {
        // An order of -1 means unset, so the favorite goes to the end: with 3 entries it gets
        // order 3.
        if (fav.order == -1)
            fav.order = this.size();
        // The database row is written before the list add, and sync() runs after it, so the new
        // entry is in the list that gets sent.
        Database.insertFavorite(this.context, fav);
        boolean ret = super.add(fav);
        this.sync();
        return ret;
    }

    /**
     * add favorite from db
     * @param fav
     * @return
     */
    public boolean addFromDB(Favorite fav) {
        // Used while loading from the database: unlike add(), it neither writes back to the
        // database nor syncs.
        if (fav.order == -1)
            fav.order = this.size();
        return super.add(fav);
    }

    @Override
    public boolean remove(Object o) {
        Favorite fav = (Favorite) o;
        // The sort order is read from the database, where all sections share it. An entry not in
        // the list is still deleted from the database.
        Database.deleteFavorite(this.context, fav.db_id, sortOrder(fav));
        boolean ret = super.remove(fav);
        if (ret) {
            this.sync();
            return true;
        }
        return false;
    }

    /**
     * @param fav
     * @param newPosition
     * @param order
     */
    public void move(Favorite fav, int newPosition, int order) {
        // The list position comes from order; the database gets the sort orders of fav and of the
        // favorite whose place it takes. After the removal, order must be between 0 and size - 1.
        // Unlike add and remove, this does not sync.
        Database.updateFavorite(this.context, fav.db_id, sortOrder(fav), sortOrder(get(order)));
        fav.order = order;
        super.remove(fav);
        super.add(order, fav);
    }

    private int sortOrder(Favorite fav) {
        for (Favorite stored : new Favorites(this.context, null))
            if (stored.db_id == fav.db_id)
                return stored.order;
        return fav.order;
    }

    /**
     * save push registration state to database and force sync with server
     * 
     * @param fav
     */
    public void updatePushRegistration(Favorite fav) {
        Database.updateFavoritePushRegistration(this.context, fav.db_id, fav.push_registered);
        this.sync();
    }

    /**
     * send current bookmark array to the server
     */
    public void sync() {
        try {
            String deviceToken = PushUtils.getRegistrationId(this.context);
            // An empty token means the device has no push registration, so nothing is sent.
            if ( deviceToken.equals("")) {
                return;
            }
            String url = TLLiveActivity.get_URL_BASE_PUSH() + "?action=synchBookmarks&token=" + URLEncoder.encode(deviceToken, "utf-8");
            for (Favorite fav: this) {
                // push not enabled or not registered : don't sync
                if ( ! PushUtils.getGcmEnabled(this.context)
                        || fav.push_registered == null
                        || fav.push_registered.equals("0")) {
                    continue;
                }
                // no line : don't sync
                if ( fav.line_id == null || fav.line_id.equals("") ) {
                    continue;
                }
                // entries with a keyword : don't sync
                if ( fav.keyword != null && ! fav.keyword.equals("") ) {
                    continue;
                }
                // schedule params
                url += "&line[]=" + fav.line_id + "&stop[]=" + fav.stop_id + "&dir[]=" + fav.direction_id;
            }
            reader.readPlain(url, TLBaseActivity.MSG_DISCARD, 0);
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported on the Java platform, so this branch is not expected to
            // run.
            Log.w(TAG, "" + e, e);
        }
    }
}
