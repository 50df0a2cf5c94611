/*
 * Persists the user's favorites (schedule lines, routes and tickets) in one SQLite table, through
 * a private SQLiteOpenHelper that creates or migrates the schema. Every method is static and opens
 * its own database handle from the Context, closing it before returning. The exists-checks are the
 * exception: they reuse a handle passed in and close only one they opened themselves. The
 * sort_order column holds the display order; readFavorites returns rows by it, and deleteFavorite
 * and updateFavorite shift neighbouring rows so positions that start without gaps or duplicates
 * stay that way.
 */
package ch.t_l.tlLive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database {
	/**
	 * Every handle from DBOpenHelper opens this same database file.
	 */
	private static final String DATABASE_NAME = "tllive";
	
	private static class DBOpenHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
		 * next open.
		 */
		private static final int DATABASE_VERSION = 6;
	    /**
	     * The full current schema, used only for fresh installs; a column added through onUpgrade
	     * must also appear here, or new and upgraded installs end up with different tables.
	     */
	    private static final String TABLE_CREATE =
	                "CREATE TABLE favorites (sort_order INTEGER, " +
	                "line_id TEXT, direction_id TEXT, stop_id TEXT, line_name TEXT, stop_name TEXT, last_stop_name TEXT, " +
	                "wayback TEXT, ticket_label TEXT, ticket_details TEXT, " +
	                "ticket_zones TEXT, ticket_price FLOAT, ticket_keyword TEXT, "+
	                "ticket_validity TEXT, ticket_pricing TEXT,section TEXT,push_registered TEXT);";
	    /**
	     * onUpgrade executes only entries 0 to 7, the ALTER statements; it sets section with its
	     * own statements instead.
	     */
	    private static final String[] TABLE_UPDATE_3_4 = new String[]
	                {"ALTER TABLE favorites ADD COLUMN ticket_label TEXT",
	                "ALTER TABLE favorites ADD COLUMN ticket_details TEXT",
	                "ALTER TABLE favorites ADD COLUMN ticket_zones TEXT",
	                "ALTER TABLE favorites ADD COLUMN ticket_price FLOAT",
	                "ALTER TABLE favorites ADD COLUMN ticket_keyword TEXT",
	                "ALTER TABLE favorites ADD COLUMN ticket_validity TEXT",
	                "ALTER TABLE favorites ADD COLUMN ticket_pricing TEXT",
	                "ALTER TABLE favorites ADD COLUMN section TEXT",
	                "UPDATE favorites SET section = 'ROUTE' WHERE line_id IS NULL AND keyword IS NULL",
	                "UPDATE favorites SET section = 'TICKET' WHERE keyword IS NOT NULL",
	                "UPDATE favorites SET section = 'SCHEDULE' WHERE line_id IS NOT NULL"
	                };
	    
	    DBOpenHelper(Context context) {
	        super(context, DATABASE_NAME, /*factory*/ null, DATABASE_VERSION);
	    }
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        db.execSQL(TABLE_CREATE);
	    }
	    
	    /**
	     * Versions below 3 lose all favorites, because the table is dropped and recreated. From 3
	     * upward the steps add up rather than exclude each other: upgrading from 3 adds the ticket
	     * columns and section numbers, then wayback (at 4 or below) and push_registered (at 5 or
	     * below), while upgrading from 5 adds only push_registered.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	if (oldVersion < 3) {
		        db.execSQL("DROP TABLE IF EXISTS favorites");
		        onCreate(db);
	    	}
	    	else {
	    		if (oldVersion == 3) {
	    			db.execSQL(TABLE_UPDATE_3_4[0]);
	    			db.execSQL(TABLE_UPDATE_3_4[1]);
	    			db.execSQL(TABLE_UPDATE_3_4[2]);
	    			db.execSQL(TABLE_UPDATE_3_4[3]);
	    			db.execSQL(TABLE_UPDATE_3_4[4]);
	    			db.execSQL(TABLE_UPDATE_3_4[5]);
	    			db.execSQL(TABLE_UPDATE_3_4[6]);
	    			db.execSQL(TABLE_UPDATE_3_4[7]);
	    			// Sections become '1' for rows with a line and '2' for rows without a line or
	    			// ticket keyword. ticket_keyword was just added, so it is null on every
	    			// existing row, and the '3' update matches nothing here.
	    			db.execSQL("UPDATE favorites SET section = '1' WHERE line_id IS NOT NULL");
	    			db.execSQL("UPDATE favorites SET section = '2' WHERE line_id IS NULL AND ticket_keyword IS NULL");
	    			db.execSQL("UPDATE favorites SET section = '3' WHERE ticket_keyword IS NOT NULL");
	    		}
	    		// columns added in later schema versions
	    		if(oldVersion <= 4) {
	    			db.execSQL("ALTER TABLE favorites ADD COLUMN wayback TEXT");
	    		}
	    		if(oldVersion <= 5) {
	    			// Existing rows take the default '1' for push_registered.
	    			db.execSQL("ALTER TABLE favorites ADD COLUMN push_registered TEXT DEFAULT '1'");
	    		}
	    	}
	    }
	}
	
	/**
	 * Appends rows through addFromDB in sort_order order; oid is SQLite's implicit rowid, kept as
	 * db_id for the later delete and update calls.
	 */
	public static void readFavorites(Context context, Favorites favorites){
		SQLiteDatabase db = null;
		db = new DBOpenHelper(context).getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select oid, line_id, direction_id, stop_id, line_name, stop_name, last_stop_name, "
				+ "wayback, push_registered, ticket_label, ticket_details, ticket_zones, ticket_price, ticket_keyword, ticket_validity, ticket_pricing, "
				+ "section, sort_order from favorites order by sort_order", null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {			
			Favorites.Favorite favorite	= new Favorites.Favorite();
			favorite.db_id				= cursor.getLong(0);
			favorite.line_id			= cursor.getString(1);
			favorite.direction_id		= cursor.getString(2);
			favorite.stop_id			= cursor.getString(3);
			favorite.line_name			= cursor.getString(4);
			favorite.stop_name			= cursor.getString(5);
			favorite.last_stop_name		= cursor.getString(6);
			favorite.wayback		    = cursor.getString(7);
			favorite.push_registered    = cursor.getString(8);
			favorite.label			    = cursor.getString(9);
			favorite.details			= cursor.getString(10);
			favorite.zones			    = cursor.getString(11);
			favorite.price			    = cursor.getFloat(12);
			favorite.keyword			= cursor.getString(13);
			favorite.validity			= cursor.getString(14);
			favorite.pricing			= cursor.getString(15);
			favorite.section            = cursor.getString(16);
			favorite.order				= cursor.getInt(17);
			favorites.addFromDB(favorite);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Returns -1 without inserting when a matching favorite exists. Which check runs depends on
	 * the fields set: a non-empty line_id checks line, stop and direction; a null line_id with a
	 * stop_name checks the route pair; a non-empty keyword checks the ticket. db.insert also
	 * returns -1 when an insert fails. The open handle is passed to the checks so they don't open
	 * a second one.
	 */
	public static long insertFavorite(Context context, Favorites.Favorite favorite){
		SQLiteDatabase db = null;
		db = new DBOpenHelper(context).getWritableDatabase();
		
		// don't add favorite if it already exists
		if (((favorite.line_id != null && !favorite.line_id.equals("")) && favoriteLineStopExists(context, db, favorite.line_id, favorite.stop_id, favorite.direction_id))
            || ((favorite.line_id == null && favorite.stop_name != null && !favorite.stop_name.equals("")) && favoriteRouteExists(context, db, favorite.stop_name, favorite.last_stop_name))
			|| ((favorite.keyword != null && !favorite.keyword.equals("")) && favoriteTicketExists(context, db, favorite.keyword))
			) { db.close(); return -1; }
		
		ContentValues values = new ContentValues();
		values.put("line_id",			favorite.line_id);
		values.put("direction_id",		favorite.direction_id);
		values.put("stop_id",			favorite.stop_id);
		values.put("line_name",			favorite.line_name);
		values.put("stop_name",			favorite.stop_name);
		values.put("last_stop_name",	favorite.last_stop_name);
		values.put("wayback",		    favorite.wayback);
		values.put("push_registered",   favorite.push_registered);
		values.put("ticket_label",		favorite.label);
		values.put("ticket_details",	favorite.details);
		values.put("ticket_zones",		favorite.zones);
		values.put("ticket_price",		favorite.price);
		values.put("ticket_keyword",	favorite.keyword);
		values.put("ticket_validity",	favorite.validity);
		values.put("ticket_pricing",	favorite.pricing);
		values.put("section",           favorite.section);
		// sort_order is stored as given; no other row is shifted to make room for it.
		values.put("sort_order",		favorite.order);
		
		long rowId = db.insert("favorites", null, values);
		db.close();
		return rowId;
	}
	
	/**
	 * order must be the deleted row's sort_order, because the rows after it move up one before the
	 * delete; for example, deleting order 3 from rows 0 to 5 turns 4 and 5 into 3 and 4, leaving 0
	 * to 4.
	 */
	public static int deleteFavorite(Context context, long oid, int order){
		SQLiteDatabase db = null;
		db = new DBOpenHelper(context).getWritableDatabase();
		
		db.execSQL("update favorites set sort_order = sort_order - 1 where sort_order > " + order);
		
		int nbrows = db.delete("favorites", "oid = " + oid, null);
		db.close();
		return nbrows;
	}
	
	/**
	 * Moves row oid from position from to position to and shifts the rows between them by one.
	 * From 2 to 5: rows 3 to 5 become 2 to 4, then oid gets 5. From 5 to 2: rows 2 to 4 become 3
	 * to 5, then oid gets 2. Returns -1 for an unchanged position, otherwise the count from the
	 * final update.
	 */
	public static int updateFavorite(Context context, long oid, int from, int to){
		if (from == to) return -1;
		
		int nbrowsAffected = 0;
		SQLiteDatabase db = null;
		db = new DBOpenHelper(context).getWritableDatabase();
		
		if (from < to) {
			// A failed shift is only logged, and the row still gets its new position below.
			try {
				db.execSQL("update favorites set sort_order = sort_order - 1 where sort_order >= " + (from + 1) + " and sort_order <= " + to);
			}
			catch (Exception e) {
				Log.e ( "from < to", e.getMessage(), e );
			}
		}
		else {
			try {
				db.execSQL("update favorites set sort_order = sort_order + 1 where sort_order >= " + to + " and sort_order <= " + (from-1));
			}
			catch (Exception e) {
				Log.e ( "from >= to", e.getMessage(), e );
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("sort_order", to);
		nbrowsAffected += db.update("favorites", values, "oid = " + oid, null);
		
		db.close();
		return nbrowsAffected;
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when no row has that oid.
	 */
	public static int updateFavoritePushRegistration(Context context, long oid,String registered){
		int nbrowsAffected = 0;
		SQLiteDatabase db = null;
		db = new DBOpenHelper(context).getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("push_registered", registered);
		nbrowsAffected += db.update("favorites", values, "oid = " + oid, null);
		
		db.close();
		return nbrowsAffected;
	}
	
	/**
	 * With a null db it opens and closes its own readable handle; otherwise it uses the caller's
	 * handle and leaves it open. String.valueOf turns a null argument into the text "null" before
	 * binding.
	 */
	public static boolean favoriteLineStopExists(Context context, SQLiteDatabase db, String line_id, String stop_id, String direction_id){
		boolean closeDB = false;
		if (db == null) {
			db = new DBOpenHelper(context).getReadableDatabase();
			closeDB = true;
		}
		Cursor cursor = db.rawQuery("select count(*) from favorites where line_id = ? and stop_id = ? and direction_id = ?",
				new String[]{String.valueOf(line_id), String.valueOf(stop_id), String.valueOf(direction_id)});
		cursor.moveToFirst();
		boolean exists = (cursor.getInt(0) > 0);
		cursor.close();
		if (closeDB) db.close();
		return exists;
	}

    /**
     * Routes are favorites with no line_id, matched on their start and destination stop names.
     */
    public static boolean favoriteRouteExists(Context context, SQLiteDatabase db, String startStop, String toStop){
        boolean closeDB = false;
        if (db == null) {
            db = new DBOpenHelper(context).getReadableDatabase();
            closeDB = true;
        }
        Cursor cursor = db.rawQuery("select count(*) from favorites where stop_name = ? and last_stop_name = ? and line_id is null", new String[]{startStop, toStop});
        cursor.moveToFirst();
        boolean exists = (cursor.getInt(0) > 0);
        cursor.close();
        if (closeDB) db.close();
        return exists;
    }

	/**
	 * Tickets are matched on ticket_keyword alone, whatever their section.
	 */
	public static boolean favoriteTicketExists(Context context, SQLiteDatabase db, String keyword){
		boolean closeDB = false;
		if (db == null) {
			db = new DBOpenHelper(context).getReadableDatabase();
			closeDB = true;
		}
		Cursor cursor = db.rawQuery("select count(*) from favorites where ticket_keyword = ?", new String[]{keyword});
		cursor.moveToFirst();
		boolean exists = (cursor.getInt(0) > 0);
		cursor.close();
		if (closeDB) db.close();
		return exists;
	}
}
