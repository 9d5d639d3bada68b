/*
 * Checks that signing in fills the local driver.db with the fleet settings returned by the server,
 * read back through FleetInfoStore's static getters. The host starts and signs in, then the test
 * opens the database itself and joins many values into single strings so one assertion reports
 * every mismatch at once. The finally block stops the host even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.FleetInfoStore.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.mivitra.taxidriver.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FleetInfoStoreTest {

    @Test
    public void signInStoresFleetSettings() throws Exception {
        AppHost host = new AppHost().start();
        try {
            host.signIn("tappcar", "+17805550100", "driver123");
            // Flag 1 is SQLiteDatabase.OPEN_READONLY, so the test cannot alter what the app wrote.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("driver.db").getPath(), null, 1);
            // getStaticKey returns a different key for false and for true.
            assertEquals("+17805550000 km 0.5 1 0 5 pk-fleet pk-qup", getPhone(db) + " " + getUnitDistance(db) + " "
                    + getDriverAppAlert(db) + " " + getGoogleAddress(db) + " " + getMultipleOptions(db) + " "
                    + getArriveValue(db) + " " + getStaticKey(db, false) + " " + getStaticKey(db, true));
            // Sixteen flags in a fixed order: the first seven must be true and the last nine
            // false, and Arrays.toString keeps each position visible.
            boolean[] flags = {isArriveLimited(db), isShowPromo(db), isLicensePlate(db), isStandInQueue(db),
                    isShowEnterCard(db), isEnableTransactionFee(db), isFormat24Hour(db), isSwitchMap(db),
                    isDocumentMenu(db), isEditAvatar(db), isHardwareMeter(db), isHardwareMeterSecond(db),
                    isDriverSettlement(db), isEnableDriverDeduction(db), isMultiGateway(db), isDrvRatingZero(db)};
            assertEquals("[true, true, true, true, true, true, true, false, false, false, false, false, false, false,"
                    + " false, false]", Arrays.toString(flags));
            Gson gson = new Gson();
            // The about block and currency list are serialized with Gson, so field names and order
            // are compared too.
            assertEquals("{\"email\":\"support@fleet.example\",\"phone\":\"+17805550000\",\"website\":\"https://fleet.example\"}"
                    + "[{\"iso\":\"CAD\",\"symbol\":\"$\"}]", gson.toJson(getAbout(db)) + gson.toJson(getCurrencies(db)));
            // Two payment methods are active; credit names its gateway and requires a name, direct
            // invoice requires an email yet is inactive.
            PaymentMethod credit = getPaymentMethod(db, "credit"), invoice = getPaymentMethod(db, "directInvoice");
            assertEquals("2 Stripe true true false", getActivePaymentMethods(db).size() + " " + credit.getGateway() + " "
                    + credit.isRequireName() + " " + invoice.isRequireEmail() + " " + invoice.isActive());
            // Vehicle types are stored as one raw JSON string in the value column of the Driver
            // table under the name vehicleTypes.
            assertEquals("[{\"vehicleType\":\"Sedan\"},{\"vehicleType\":\"Van\"}]",
                    DatabaseUtils.stringForQuery(db, "SELECT value FROM Driver WHERE name = 'vehicleTypes'", null));
            db.close();
        } finally {
            host.stop();
        }
    }
}
