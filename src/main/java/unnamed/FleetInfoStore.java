/*
 * Reads and writes the locally stored fleet configuration in SQLite. The FleetInfo table is used
 * as a single-row record, and the Currencies and PaymentMethod tables hold lists. saveFleet writes
 * the whole record and replaces both lists. Each getter queries one column or table, reads only
 * from the first row, closes its cursor and returns a fixed default when no row exists. FleetInfo
 * flags are stored as the text "true"/"false", while PaymentMethod flags are stored as 1/0.
 * updateFleetSettings rewrites a subset of FleetInfo and then closes the database. The other
 * methods leave the database open for the caller.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

class FleetInfoStore {
    /**
     * Retrieve the fleet's phone number
     */
    static String getPhone(SQLiteDatabase db) {
        // Only the first row is read. When FleetInfo is empty, the initial null is returned
        // unchanged.
        Cursor cursor = db.rawQuery("SELECT phone FROM FleetInfo", null);
        String number = null;
        if (cursor.moveToFirst()) number = cursor.getString(0);
        cursor.close();

        return number;
    }

    /**
     * Retrieve the distance unit used by the fleet
     */
    static String getUnitDistance(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT unitDistance FROM FleetInfo", null);
        // The default here is the empty string rather than null, so an empty FleetInfo table reads
        // differently from getPhone's result.
        String unit = "";
        if (cursor.moveToFirst()) unit = cursor.getString(0);
        cursor.close();

        return unit;
    }

    /**
     * Retrieve the fleet's driver app alert value
     */
    static double getDriverAppAlert(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT driverAppAlert FROM FleetInfo", null);
        // Falls back to 0.0 when no row exists. The value is written by saveFleet from
        // getDriverAppAlert().
        double distance = 0.0;
        if (cursor.moveToFirst()) distance = cursor.getDouble(0);
        cursor.close();

        return distance;
    }

    /**
     * Retrieve whether the Map Switching is enabled for this fleet
     */
    static boolean isSwitchMap(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT switchMap FROM FleetInfo", null);
        boolean isSwitchMap = false;
        // The comparison is with the exact text "true", which saveFleet writes. Any other stored
        // value, a null column or an empty table all yield false.
        if (cursor.moveToFirst()) isSwitchMap = "true".equals(cursor.getString(0));
        cursor.close();

        return isSwitchMap;
    }

    /**
     * Retrieve whether the Promo is enabled for this fleet
     */
    static boolean isShowPromo(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT showPromo FROM FleetInfo", null);
        boolean isShowPromo = false;
        // Same text-flag rule as isSwitchMap. The column is filled only by saveFleet.
        if (cursor.moveToFirst()) isShowPromo = "true".equals(cursor.getString(0));
        cursor.close();

        return isShowPromo;
    }

    /**
     * Retrieve whether the document menu is enabled for this fleet
     */
    static boolean isDocumentMenu(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT documentMenu FROM FleetInfo", null);
        boolean isDocumentMenu = false;
        // Same text-flag rule as isSwitchMap. The column is filled only by saveFleet.
        if (cursor.moveToFirst()) isDocumentMenu = "true".equals(cursor.getString(0));
        cursor.close();

        return isDocumentMenu;
    }

    /**
     * Retrieve whether the stored driver rating setting is zero
     *
     * @return true if the drvRating value is 0
     */
    static boolean isDrvRatingZero(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT drvRating FROM FleetInfo", null);

        // Starts false so that an empty table is not reported as a zero rating.
        boolean drvRatingZero = false;
        if (cursor.moveToFirst()) {
            // drvRating is stored as a number taken from getPassenger().getDrvRating() in
            // saveFleet, so it is read with getInt rather than compared as text. For example, a
            // stored 0 gives true and a stored 5 gives false.
            drvRatingZero = (cursor.getInt(0) == 0);
        }
        cursor.close();
        return drvRatingZero;
    }


    /**
     * Retrieve EditAvatar
     */
    static boolean isEditAvatar(SQLiteDatabase db) {
        boolean editAvatar = false;

        Cursor cursor = db.rawQuery("SELECT editAvatar FROM FleetInfo", null);
        if (cursor.moveToFirst()) {
            // Index 0 is the only selected column. The stored text is compared with "true" as
            // written by saveFleet.
            editAvatar = cursor.getString(0).equals("true");
        }

        cursor.close();

        return editAvatar;
    }

    /**
     * Retrieve whether the fleet allows to show license plate or not
     */
    static boolean isLicensePlate(SQLiteDatabase db) {

        Cursor cursor = db.rawQuery("SELECT licensePlate FROM FleetInfo", null);

        boolean showLicensePlate = false;

        if (cursor.moveToFirst()) {
            // The column is looked up by name. With one selected column this resolves to the same
            // index 0 used by the other getters.
            showLicensePlate = cursor.getString(cursor.getColumnIndex("licensePlate")).equals("true");
        }
        cursor.close();
        return showLicensePlate;
    }

    /**
     * Retrieve whether stand in queue is enabled for this fleet
     */
    static boolean isStandInQueue(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT standInQueue FROM FleetInfo", null);
        boolean isStandInQueue = false;
        // standInQueue is written by both saveFleet and updateFleetSettings, so this reflects
        // whichever of the two ran last.
        if (cursor.moveToFirst()) isStandInQueue = "true".equals(cursor.getString(0));
        cursor.close();

        return isStandInQueue;
    }

    /**
     * Retrieve the fleets preference for displaying google addresses
     */

    static int getGoogleAddress(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT googleAddress FROM FleetInfo", null);
        int googleAddress = 0;
        // Kept as an integer, not a text flag. It falls back to 0 when no row exists, and both
        // save paths write it.
        if (cursor.moveToFirst()) googleAddress = cursor.getInt(0);
        cursor.close();

        return googleAddress;
    }

    /**
     * Retrieve whether the fleet allows to show hardware meter or not
     */
    static boolean isHardwareMeter(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT hardwareMeter FROM FleetInfo", null);
        boolean isHardwareMeter = false;
        // hardwareMeter is also written by updateFleetSettings, so its value may differ from the
        // last full saveFleet.
        if (cursor.moveToFirst()) isHardwareMeter = "true".equals(cursor.getString(0));
        cursor.close();

        return isHardwareMeter;
    }

    /**
     * Retrieve whether the fleet allows to show the enter card option or not
     */
    static boolean isShowEnterCard(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT showEnterCard FROM FleetInfo", null);
        boolean isShowEnterCard = false;
        // showEnterCard is written as text by both saveFleet and updateFleetSettings.
        if (cursor.moveToFirst()) isShowEnterCard = "true".equals(cursor.getString(0));
        cursor.close();

        return isShowEnterCard;
    }

    /**
     * Retrieve whether the fleet allows to show driver settlements or not
     *
     * @param db is SQLLite database
     * @return true if feature is turned on
     */
    static boolean isDriverSettlement(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT driverSettlement FROM FleetInfo", null);
        boolean isDriverSettlement = false;
        // The column is filled only by saveFleet, from isDriverSettlement().
        if (cursor.moveToFirst()) isDriverSettlement = "true".equals(cursor.getString(0));
        cursor.close();

        return isDriverSettlement;
    }

    /**
     * Retrieve whether the fleet has the transaction fee enabled or not
     *
     * @param db is SQLLite database
     * @return true if feature is turned on
     */
    static boolean isEnableTransactionFee(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT enableTransactionFee FROM FleetInfo", null);
        boolean isEnableTransactionFee = false;
        // The column is filled only by saveFleet, from isEnableTransactionFee().
        if (cursor.moveToFirst()) isEnableTransactionFee = "true".equals(cursor.getString(0));
        cursor.close();

        return isEnableTransactionFee;
    }


    /**
     * Determines whether driver deduction option is allowed
     *
     * @param db is SQLLite database
     * @return true if option is allowed
     */
    static boolean isEnableDriverDeduction(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT enableDriverDeduc FROM FleetInfo", null);
        boolean enableDriverDeduction = false;
        // saveFleet fills enableDriverDeduc from FleetInfo.isDriverDeposit(), so this returns that
        // value.
        if (cursor.moveToFirst()) enableDriverDeduction = "true".equals(cursor.getString(0));
        cursor.close();

        return enableDriverDeduction;
    }

    /**
     * Retrieve whether the fleet allows to show hardware meter or not
     * <p>
     * <p> Reads the same column as {@link #isHardwareMeter(SQLiteDatabase)}</p>
     *
     * @param db SQLLITE Object
     * @return TRUE if it is enabled
     */
    static boolean isHardwareMeterSecond(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT hardwareMeter FROM FleetInfo", null);
        boolean isHardwareMeter = false;
        if (cursor.moveToFirst()) isHardwareMeter = "true".equals(cursor.getString(0));
        cursor.close();

        return isHardwareMeter;
    }

    /**
     * Retrieve the fleets multiple options selection
     */
    static int getMultipleOptions(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT multipleOptions FROM FleetInfo", null);

        int multipleOptions = 0;
        // Falls back to 0 when no row exists. The value is written by both saveFleet and
        // updateFleetSettings.
        if (cursor.moveToFirst()) multipleOptions = cursor.getInt(0);

        cursor.close();

        return multipleOptions;
    }

    /**
     * Update the fleet's settings fields and close the database
     */
    static void updateFleetSettings(SQLiteDatabase db, boolean carHailing, boolean licensePlate,
                                    boolean standInQueue, boolean hardwareMeter, int multipleOptions,
                                    int arrive_alert, boolean isLimited, int googleAddress, boolean format24Hour, boolean showEnterCard) {
        // Writes only these ten columns and leaves every other FleetInfo column as saveFleet
        // stored it.
        ContentValues values = new ContentValues();
        values.put("carHailing", carHailing ? "true" : "false");
        values.put("licensePlate", licensePlate ? "true" : "false");
        values.put("standInQueue", standInQueue ? "true" : "false");
        values.put("hardwareMeter", hardwareMeter ? "true" : "false");
        values.put("format24Hour", format24Hour ? "true" : "false");
        // Integer columns are put as numbers, while each boolean becomes the text "true"/"false",
        // so the text-comparing getters keep working.
        values.put("multipleOptions", multipleOptions);
        values.put("A_isLimited", isLimited ? "true" : "false");
        // arrive_alert lands in A_value, which getArriveValue reads back.
        values.put("A_value", arrive_alert);
        values.put("googleAddress", googleAddress);
        values.put("showEnterCard",showEnterCard?"true":"false");

        // Change fleet settings
        db.update("FleetInfo", values, null, null);

        // The null where clause in the update touches every row. When the table is empty, nothing
        // is inserted, unlike saveFleet. The database is closed here, so this call must come after
        // any other use of the same db object by the caller.
        db.close();
    }

    /**
     * Retrieve the Currency
     */
    static List<Currency> getCurrencies(SQLiteDatabase db) {
        // Stays null when Currencies has no rows, so callers get null rather than an empty list.
        List<Currency> currencies = null;

        Cursor cursor = db.rawQuery("SELECT C_iso,C_symbol FROM Currencies", null);
        if (cursor.moveToFirst()) {
            currencies = new ArrayList<>();

            // Walks every row from the first. Each row becomes a new Currency with its ISO code
            // and symbol, matched to columns by name.
            while (!cursor.isAfterLast()) {
                Currency currency = new Currency();
                currency.setIso(cursor.getString(cursor.getColumnIndex("C_iso")));
                currency.setSymbol(cursor.getString(cursor.getColumnIndex("C_symbol")));
                currencies.add(currency);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return currencies;
    }

    /** retrieves Arrive alert value
     * */
    static int getArriveValue(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT A_value FROM FleetInfo", null);
        int value = 0;
        if (cursor.moveToFirst()) {
            // A_value is written as an integer by both save paths. An empty table gives 0.
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    /**retrieves Arrive alert is limited
     * */
    static boolean isArriveLimited(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT A_isLimited FROM FleetInfo", null);
        // Unlike the other flags, this defaults to true. An empty table therefore reads as
        // limited, while a stored value other than "true" reads as not limited.
        boolean isLimited = true;
        if (cursor.moveToFirst()) isLimited = "true".equals(cursor.getString(0));
        cursor.close();
        return isLimited;
    }

    /**
     * Reads the 24-hour time flag with the same exact "true" text rule. The flag is written by
     * both save paths.
     */
    static boolean isFormat24Hour(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT format24Hour FROM FleetInfo",null);
        boolean format = false;
        if(cursor.moveToFirst()) format = "true".equals(cursor.getString(0));
        cursor.close();
        return format;
    }

    /**
     * multiGateway is filled only by saveFleet, from isMultiGateway().
     */
    static boolean isMultiGateway(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT multiGateway FROM FleetInfo",null);
        boolean isMultiGateway = false;
        if(cursor.moveToFirst()) isMultiGateway = "true".equals(cursor.getString(0));
        cursor.close();
        return isMultiGateway;
    }

    /**Save fleet info on database
     * */

    static void saveFleet(SQLiteDatabase db, FleetInfo fleetInfo) {
        // Builds the full FleetInfo row. Every flag is converted to the text "true"/"false" so
        // that the getters above can compare it with "true".
        ContentValues values = new ContentValues();

        values.put("fleetId", fleetInfo.getFleetId());
        values.put("unitDistance", fleetInfo.getUnitDistance());
        values.put("name", fleetInfo.getName());
        values.put("phone", fleetInfo.getPhone());
        values.put("driverAppAlert", fleetInfo.getDriverAppAlert());
        values.put("maskedPhoneNumber", fleetInfo.getMaskedPhoneNumber());
        values.put("staticKey", fleetInfo.getPublicKey());
        values.put("staticKeyQUp", fleetInfo.getPublicKeyQUp());
        values.put("googleAddress", fleetInfo.getGoogleAddress());
        values.put("multipleOptions", fleetInfo.getMultipleOptions());
        // getArrive() and getPassenger() are dereferenced directly, so both must be non-null
        // before saving.
        values.put("A_value", fleetInfo.getArrive().getValue());
        values.put("carHailing", fleetInfo.isCarHailing() ? "true" : "false");
        values.put("standInQueue", fleetInfo.isStandInQueue() ? "true" : "false");
        values.put("hardwareMeter", fleetInfo.isHardwareMeter() ? "true" : "false");
        values.put("licensePlate", fleetInfo.isLicensePlate() ? "true" : "false");
        values.put("editAvatar", fleetInfo.isEditAvatar() ? "true" : "false");
        values.put("A_isLimited", fleetInfo.getArrive().isLimited() ? "true" : "false");
        values.put("format24Hour", fleetInfo.isFormat24Hour() ? "true" : "false");
        values.put("showEnterCard", fleetInfo.isShowEnterCard() ? "true" : "false");
        values.put("driverSettlement", fleetInfo.isDriverSettlement() ? "true" : "false");
        values.put("enableTransactionFee", fleetInfo.isEnableTransactionFee() ? "true" : "false");
        values.put("enableDriverDeduc", fleetInfo.isDriverDeposit() ? "true" : "false");
        values.put("switchMap", fleetInfo.isSwitchMap() ? "true" : "false");
        values.put("showPromo", fleetInfo.isShowPromo() ? "true" : "false");
        values.put("documentMenu", fleetInfo.isDocumentMenu() ? "true" : "false");
        values.put("multiGateway", fleetInfo.isMultiGateway() ? "true" : "false");

        values.put("drvRating", fleetInfo.getPassenger().getDrvRating());
        // The About object is stored as Gson JSON text in one column. getAbout parses it back into
        // FleetInfo.About.
        values.put("aboutSetting", new Gson().toJson(fleetInfo.getAbout()));

        // This acts as an upsert for a single-row table. The first save finds no row and inserts,
        // and later saves overwrite the existing row in place.
        if (db.update("FleetInfo", values, null, null) == 0) {
            db.insert("FleetInfo", null, values);
        }

        // The where clause "1" matches every row, so the payment methods always mirror the list
        // being saved. Nothing from an earlier save survives.
        // getPaymentClearanceHouses() must not return null, and every entry is written whether
        // active or not.
        savePaymentMethods(db, fleetInfo.getPaymentClearanceHouses());

        // Currencies are replaced wholesale rather than merged. getCurrency() is iterated
        // directly, so it must not be null.
        db.delete("Currencies", "1", null);
        for (Currency currency : fleetInfo.getCurrency()) {
            ContentValues currencyValues = new ContentValues();
            currencyValues.put("C_symbol", currency.getSymbol());
            currencyValues.put("C_iso", currency.getIso());
            db.insert("Currencies", null, currencyValues);
        }
    }

    /**
     * Returns null when FleetInfo has no row or aboutSetting is null or empty. Otherwise it
     * returns the object Gson decodes from the JSON written by saveFleet.
     */
    static FleetInfo.About getAbout(SQLiteDatabase db) {
        FleetInfo.About about = null;
        Cursor cursor = db.rawQuery("SELECT aboutSetting FROM FleetInfo", null);
        if (cursor.moveToFirst()) {
            String aboutSetting = cursor.getString(0);
            // Guarding against empty text keeps Gson from being asked to parse a blank column.
            if (!TextUtils.isEmpty(aboutSetting)) {
                about = new Gson().fromJson(aboutSetting, FleetInfo.About.class);
            }
        }
        cursor.close();

        return about;
    }


    /**
     * Save the fleets payment methods
     */
    static void savePaymentMethods(SQLiteDatabase db, List<PaymentMethod> paymentMethods) {
        // Clears the table first so the stored rows are exactly the list passed in.
        db.delete("PaymentMethod", "1", null);

        // One ContentValues is reused across iterations. Each pass puts the same five keys, so
        // every insert carries only the current method's values.
        ContentValues values = new ContentValues();
        for (PaymentMethod paymentMethod : paymentMethods) {
            values.put("P_type", paymentMethod.getType());
            // Flags in this table are integers 1/0, not text. That is why the readers below filter
            // and test with numbers.
            values.put("P_isActive", paymentMethod.isActive() ? 1 : 0);
            values.put("p_require_email", paymentMethod.isRequireEmail() ? 1 : 0);
            values.put("p_require_name", paymentMethod.isRequireName() ? 1 : 0);
            values.put("P_gateway", paymentMethod.getGateway());
            db.insert("PaymentMethod", null, values);
        }
    }

    /**
     * Retrieve the list of payment methods active for this fleet
     *
     * @return a list of active payment modules
     */
    static List<PaymentMethod> getActivePaymentMethods(SQLiteDatabase db) {
        List<PaymentMethod> methods = null;
        // The filter on P_isActive = 1 matches the value savePaymentMethods writes for active
        // methods.
        Cursor cursor = db.rawQuery("SELECT * FROM PaymentMethod WHERE P_isActive = 1", null);
        if (cursor.moveToFirst()) {
            // The list is created only when at least one active row exists, so the result is null
            // when no method is active.
            methods = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                PaymentMethod method = new PaymentMethod();
                method.setType(cursor.getString(cursor.getColumnIndex("P_type")));
                method.setGateway(cursor.getString(cursor.getColumnIndex("P_gateway")));
                method.setRequireEmail(cursor.getInt(cursor.getColumnIndex("p_require_email")) > 0);
                method.setRequireName(cursor.getDouble(cursor.getColumnIndex("p_require_name")) > 0);
                // Every row here already passed the P_isActive = 1 filter, so the flag is set
                // directly instead of being read.
                method.setActive(true);

                methods.add(method);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return methods;
    }

    /**
     * Retrieve a payment method item from the database
     */
    static PaymentMethod getPaymentMethod(SQLiteDatabase db, String key) {
        // The key is passed as a bound argument. If several rows share a type, only the first
        // returned row is used.
        Cursor cursor = db.rawQuery("SELECT * FROM PaymentMethod WHERE P_type = ?", new String[]{String.valueOf(key)});
        if (cursor.moveToFirst()) {
            PaymentMethod method = new PaymentMethod();
            method.setType(cursor.getString(cursor.getColumnIndex("P_type")));
            method.setGateway(cursor.getString(cursor.getColumnIndex("P_gateway")));

            // Any positive stored value counts as true. savePaymentMethods writes 1 or 0.
            method.setActive(cursor.getInt(cursor.getColumnIndex("P_isActive")) > 0);
            method.setRequireEmail(cursor.getInt(cursor.getColumnIndex("p_require_email")) > 0);
            method.setRequireName(cursor.getDouble(cursor.getColumnIndex("p_require_name")) > 0);
            // The cursor is closed on this early-return path as well as on the not-found path
            // below.
            cursor.close();
            return method;
        }
        cursor.close();
        return null;
    }

    /**
     * Retrieve the applications static key
     *
     */
    static String getStaticKey(SQLiteDatabase db, boolean isQUp) {
        // Only one of two fixed column names is spliced into the SQL. saveFleet fills staticKey
        // from getPublicKey() and staticKeyQUp from getPublicKeyQUp().
        String sql = "SELECT " + (isQUp ? "staticKeyQUp" : "staticKey") + " FROM FleetInfo";
        Cursor cursor = db.rawQuery(sql, null);

        String key = null;
        // Returns null when FleetInfo has no row.
        if (cursor.moveToFirst()) key = cursor.getString(0);
        cursor.close();

        return key;
    }
}
