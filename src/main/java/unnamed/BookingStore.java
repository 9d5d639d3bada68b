/*
 * Keeps the driver app's state in one SQLite database, reached through a single shared instance.
 * The Driver table maps names to text, and objects go into it as Gson JSON. Each booking is one
 * Gson JSON row keyed by bookId, with a separate cancel column. Chat lines and track points are
 * rows tied to a bookId, and Receipt is built up field by field in one row. Methods that read a
 * booking, change it and write it back are synchronized on the instance, and deleting a booking
 * also deletes its chat and track rows.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's data in one SQLite database: the driver, the operation, the revisions and the
 * vehicle types as Gson JSON in Driver; the fleet's settings in FleetInfo, PaymentMethod and
 * Currencies (read and written by {@link FleetInfoStore}); the bookings as Gson JSON in Booking,
 * with their chat messages and track points; the rating and pickup place of the trip being
 * finished in Receipt.
 */
public class BookingStore {
    static final String DATABASE_NAME = "driver.db";

    /**
     * One per process; getInstance swaps it for a new one, with a new helper, when it is called
     * with a different application context.
     */
    private static BookingStore instance;

    private final Context context;
    private final DatabaseHelper helper;
    private final Gson gson = new Gson();

    private BookingStore(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
    }

    public static synchronized BookingStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing application contexts rather than the caller's context lets the app's
        // activities and services share one store.
        if (instance == null || instance.context != appContext) {
            instance = new BookingStore(appContext);
        }
        return instance;
    }

    /**
     * Forgets everything stored: driver, fleet settings, bookings, messages, track and receipt.
     */
    public void reset(Context context) {
        // Deletes rows, not tables: every table in DatabaseHelper.TABLES keeps its schema, so the
        // store is usable again at once.
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String table : DatabaseHelper.TABLES) {
            db.delete(table, null, null);
        }
    }

    // Driver

    public void addDriverInfo(UserInfo userInfo) {
        putValue("userInfo", gson.toJson(userInfo));
    }

    public UserInfo getUserInfo() {
        String json = getValue("userInfo");
        // Null when nothing was ever stored under this name; getFullPhone and getUserId pass that
        // null on.
        return json == null ? null : gson.fromJson(json, UserInfo.class);
    }

    /**
     * The driver's phone with its dialling code, null when no driver is stored.
     */
    public String getFullPhone() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.getPhone();
    }

    public String getUserId() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.getUserId();
    }

    public void addOperation(Operation operation) {
        putValue("operation", gson.toJson(operation));
    }

    public synchronized void updateStatusDriver(String status) {
        String json = getValue("operation");
        // Reads, changes and writes back under the instance lock, so two calls of this method
        // cannot interleave; with no stored operation, a fresh Operation is started and only its
        // status is set.
        Operation operation = json == null ? new Operation() : gson.fromJson(json, Operation.class);
        operation.setStatus(status);
        addOperation(operation);
    }

    public void updateStatusDriver(int status) {
        // Stored as text, so status 3 is kept as "3".
        updateStatusDriver(String.valueOf(status));
    }

    public void setJoinQueue(boolean joinQueue) {
        // Stored as the text "true" or "false".
        putValue("joinQueue", String.valueOf(joinQueue));
    }

    public void addRVSSetting(RvsSetting rvsSetting) {
        putValue("rvsSetting", gson.toJson(rvsSetting));
    }

    public RvsSetting getRVSSetting() {
        String json = getValue("rvsSetting");
        return json == null ? null : gson.fromJson(json, RvsSetting.class);
    }

    public void addVehicleType(List<VehicleType> vehicleTypes) {
        putValue("vehicleTypes", gson.toJson(vehicleTypes));
    }

    /**
     * name is the Driver table's primary key, so CONFLICT_REPLACE makes this an upsert: storing
     * "operation" twice leaves one row holding the second value.
     */
    private void putValue(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        helper.getWritableDatabase().insertWithOnConflict("Driver", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String getValue(String name) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT value FROM Driver WHERE name = ?", new String[]{name});
        String value = null;
        // At most one row can match since name is the key; a missing row leaves value null.
        if (cursor.moveToFirst()) value = cursor.getString(0);
        cursor.close();
        return value;
    }

    // Fleet settings

    public void addFleetInfo(FleetInfo fleetInfo) {
        // Fleet rows are written by FleetInfoStore on the helper's shared database.
        FleetInfoStore.saveFleet(helper.getWritableDatabase(), fleetInfo);
    }

    public void addPaymentMethods(List<PaymentMethod> paymentMethods) {
        FleetInfoStore.savePaymentMethods(helper.getWritableDatabase(), paymentMethods);
    }

    /**
     * The fleet's active payment methods, null when none is stored.
     */
    public List<PaymentMethod> getListPaymentMethod() {
        return FleetInfoStore.getActivePaymentMethods(helper.getReadableDatabase());
    }

    public boolean getHardwareMeter() {
        return FleetInfoStore.isHardwareMeter(helper.getReadableDatabase());
    }

    public boolean isSwitchMap() {
        return FleetInfoStore.isSwitchMap(helper.getReadableDatabase());
    }

    public boolean isFormat24Hour() {
        return FleetInfoStore.isFormat24Hour(helper.getReadableDatabase());
    }

    public void updateConfigDrv(boolean carHailing, boolean licensePlate, boolean standInQueue, boolean hardwareMeter,
                                int multipleOptions, int arriveValue, boolean arriveIsLimited, int googleAddress,
                                boolean format24Hour, boolean showEnterCard) {
        // updateFleetSettings closes the database it is given, so it gets a connection of its own
        // rather than the helper's shared one.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(helper.getWritableDatabase().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        FleetInfoStore.updateFleetSettings(db, carHailing, licensePlate, standInQueue, hardwareMeter, multipleOptions,
                arriveValue, arriveIsLimited, googleAddress, format24Hour, showEnterCard);
    }

    // Bookings

    public void addBook(Booking booking) {
        // CONFLICT_REPLACE deletes an existing row with this bookId before inserting, so that
        // row's cancel column, which is not in values, comes back null; updateBook keeps it.
        ContentValues values = new ContentValues();
        values.put("bookId", booking.getBookId());
        values.put("data", gson.toJson(booking));
        helper.getWritableDatabase().insertWithOnConflict("Booking", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addListBooking(List<Booking> bookings) {
        // Each booking is its own insert, so a later entry with the same id as an earlier one
        // replaces it.
        for (Booking booking : bookings) {
            addBook(booking);
        }
    }

    public void updateBook(Booking booking) {
        ContentValues values = new ContentValues();
        values.put("data", gson.toJson(booking));
        // Changes only data, and only in an existing row: a booking that was never added is not
        // created, and the cancel column is left as it was.
        helper.getWritableDatabase().update("Booking", values, "bookId = ?", new String[]{booking.getBookId()});
    }

    public boolean hasBook(String bookId) {
        // Loads and parses the whole booking just to test that the row exists.
        return getBooking(bookId) != null;
    }

    /**
     * The stored booking with this id, null when there is none (or the id is null).
     */
    public Booking getBooking(String bookId) {
        // SQLite bind arguments may not be null, so a null id is answered here instead of reaching
        // rawQuery.
        if (bookId == null) {
            return null;
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT data FROM Booking WHERE bookId = ?", new String[]{bookId});
        Booking booking = null;
        // Gson rebuilds the booking from its stored JSON, including fields set after parsing, such
        // as assignedJob.
        if (cursor.moveToFirst()) booking = gson.fromJson(cursor.getString(0), Booking.class);
        cursor.close();
        return booking;
    }

    /**
     * Every stored booking; empty when there is none.
     */
    public List<Booking> getBook() {
        List<Booking> bookings = new ArrayList<>();
        // There is no ORDER BY, so callers get the rows in whatever order SQLite returns them.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT data FROM Booking", null);
        while (cursor.moveToNext()) {
            bookings.add(gson.fromJson(cursor.getString(0), Booking.class));
        }
        cursor.close();
        return bookings;
    }

    public boolean isNotEmpty() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "Booking") > 0;
    }

    /**
     * Removes the booking with its messages and track.
     */
    public void deleteBook(String bookId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] args = new String[]{bookId};
        // Chat and track rows carry the bookId as a plain column and are matched the same way, so
        // a booking's messages and points go with it.
        db.delete("Booking", "bookId = ?", args);
        db.delete("ChatMessage", "bookId = ?", args);
        db.delete("Tracking", "bookId = ?", args);
    }

    /**
     * Removes every booking with their messages and tracks.
     */
    public void clearBook() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("Booking", null, null);
        db.delete("ChatMessage", null, null);
        db.delete("Tracking", null, null);
    }

    /**
     * Writes the status inside data and the cancel code in its own column in one update; this is
     * the only writer of cancel, which addBook would clear again.
     */
    public synchronized void updateStatusAndCancel(String bookId, int status, int cancel) {
        Booking booking = getBooking(bookId);
        if (booking != null) {
            booking.setStatus(status);
            ContentValues values = new ContentValues();
            values.put("data", gson.toJson(booking));
            values.put("cancel", cancel);
            helper.getWritableDatabase().update("Booking", values, "bookId = ?", new String[]{bookId});
        }
    }

    public synchronized void updateDestination(String bookId, Destination destination) {
        // The same read, change and write pattern as updateNote; a booking that is not stored is
        // ignored.
        Booking booking = getBooking(bookId);
        if (booking != null) {
            booking.setDestination(destination);
            updateBook(booking);
        }
    }

    /**
     * Puts the destination in place of the booking's first extra destination.
     */
    public synchronized void updateExDestination(String bookId, Destination destination) {
        Booking booking = getBooking(bookId);
        if (booking != null) {
            // A null list is replaced by a new one. With extras [A, B] and destination D the
            // result is [D, B]; with no extras it is [D].
            List<Destination> extras = booking.getExtraDestination() == null ? new ArrayList<Destination>() : booking.getExtraDestination();
            if (extras.isEmpty()) extras.add(destination);
            else extras.set(0, destination);
            booking.setExtraDestination(extras);
            updateBook(booking);
        }
    }

    public synchronized void updateNote(String bookId, String note) {
        Booking booking = getBooking(bookId);
        if (booking != null) {
            booking.setNote(note);
            updateBook(booking);
        }
    }

    public void addTrackingLocation(double lat, double lng, String bookId) {
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("latitude", lat);
        values.put("longitude", lng);
        values.put("time", System.currentTimeMillis());
        // A plain insert: Tracking has no key, so each call adds a point stamped with the device
        // clock, in milliseconds, at the time it is stored.
        helper.getWritableDatabase().insert("Tracking", null, values);
    }

    // Receipt: the trip being finished, one row

    public void updateLike(boolean like) {
        ContentValues values = new ContentValues();
        values.put("isLike", like ? 1 : 0);
        updateReceipt(values);
    }

    public void updateStar(int stars) {
        ContentValues values = new ContentValues();
        values.put("stars", stars);
        updateReceipt(values);
    }

    public void updatePickUpLocation(double lat, double lng) {
        ContentValues values = new ContentValues();
        values.put("pickUpLat", lat);
        values.put("pickUpLng", lng);
        updateReceipt(values);
    }

    public void clearReceipt() {
        // Emptying the table lets the next update insert a fresh row, so the next trip's receipt
        // starts with all columns null.
        helper.getWritableDatabase().delete("Receipt", null, null);
    }

    private synchronized void updateReceipt(ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // An update with no where clause touches every Receipt row and inserts only when there are
        // none, so the table stays at one row. From empty, updateStar(5) inserts (null, 5, null,
        // null); updateLike(true) then makes it (1, 5, null, null).
        if (db.update("Receipt", values, null, null) == 0) {
            db.insert("Receipt", null, values);
        }
    }

    // Chat, kept per booking

    /**
     * The booking's messages in the order they were stored.
     */
    public ArrayList<ChatMessage> getMessages(String bookId) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT id, isSender, message, time, status FROM ChatMessage WHERE bookId = ? ORDER BY rowid", new String[]{bookId});
        while (cursor.moveToNext()) {
            // Column positions follow the SELECT list; isSender is stored as 1 or 0.
            messages.add(new ChatMessage(bookId, cursor.getString(0), cursor.getInt(1) == 1, cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4)));
        }
        cursor.close();
        return messages;
    }

    /**
     * Both entry points store the same way; whether the line is the driver's comes from
     * message.isSender(), not from which method was called.
     */
    public void addMessageSend(ChatMessage message, String bookId) {
        addMessage(message, bookId);
    }

    public void addMessageReceiver(ChatMessage message, String bookId) {
        addMessage(message, bookId);
    }

    private void addMessage(ChatMessage message, String bookId) {
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("bookId", bookId);
        values.put("isSender", message.isSender() ? 1 : 0);
        values.put("message", message.getMessage());
        values.put("time", message.getTime());
        values.put("status", message.getStatus());
        // id is ChatMessage's primary key, so storing a message again, for example with a new
        // status, replaces its row.
        helper.getWritableDatabase().insertWithOnConflict("ChatMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateMessageStatus(String id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matched by message id alone, across every booking.
        helper.getWritableDatabase().update("ChatMessage", values, "id = ?", new String[]{id});
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * reset clears these tables in this order, and a table is cleared only if it is listed
         * here.
         */
        static final String[] TABLES = {"Driver", "FleetInfo", "PaymentMethod", "Currencies", "Booking", "ChatMessage",
                "Tracking", "Receipt"};

        DatabaseHelper(Context context) {
            // Schema version 1: onCreate runs only when driver.db does not yet exist.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Driver (name TEXT PRIMARY KEY, value TEXT)");
            // Columns as FleetInfoStore writes and reads them: flags are the text "true"/"false".
            db.execSQL("CREATE TABLE FleetInfo (fleetId TEXT, unitDistance TEXT, name TEXT, phone TEXT,"
                    + " driverAppAlert REAL, maskedPhoneNumber TEXT, staticKey TEXT, staticKeyQUp TEXT,"
                    + " googleAddress INTEGER, multipleOptions INTEGER, A_value INTEGER, A_isLimited TEXT,"
                    + " carHailing TEXT, standInQueue TEXT, hardwareMeter TEXT, licensePlate TEXT, editAvatar TEXT,"
                    + " format24Hour TEXT, showEnterCard TEXT, driverSettlement TEXT, enableTransactionFee TEXT,"
                    + " enableDriverDeduc TEXT, switchMap TEXT, showPromo TEXT, documentMenu TEXT, multiGateway TEXT,"
                    + " drvRating INTEGER, aboutSetting TEXT)");
            db.execSQL("CREATE TABLE PaymentMethod (P_type TEXT, P_gateway TEXT, P_isActive INTEGER,"
                    + " p_require_email INTEGER, p_require_name INTEGER)");
            db.execSQL("CREATE TABLE Currencies (C_iso TEXT, C_symbol TEXT)");
            // cancel is written only by updateStatusAndCancel.
            db.execSQL("CREATE TABLE Booking (bookId TEXT PRIMARY KEY, data TEXT, cancel INTEGER)");
            db.execSQL("CREATE TABLE ChatMessage (id TEXT PRIMARY KEY, bookId TEXT, isSender INTEGER, message TEXT,"
                    + " time TEXT, status INTEGER)");
            // No key, so duplicate points are kept.
            db.execSQL("CREATE TABLE Tracking (bookId TEXT, latitude REAL, longitude REAL, time INTEGER)");
            // No key either; updateReceipt keeps this table to one row.
            db.execSQL("CREATE TABLE Receipt (isLike INTEGER, stars INTEGER, pickUpLat REAL, pickUpLng REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
