package unnamed;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The date to the minute, as pick-up times are kept: seconds and milliseconds dropped.
     */
    public static Date formatDatePickUpTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The time of day in the fleet's clock format: "14:05" for a 24-hour fleet, else "2:05 PM".
     */
    public static String formatDate(Date date, Context context) {
        boolean format24Hour = BookingStore.getInstance(context).isFormat24Hour();
        return new SimpleDateFormat(format24Hour ? "HH:mm" : "h:mm a", Locale.US).format(date);
    }
}
