/*
 * Tests whether a map point lies inside China against an outline that is parsed once from a raw
 * resource and then cached. If the file cannot be opened or parsed as an array, an empty outline
 * is cached and every point reports outside.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.mivitra.avedriver.R;

import org.json.JSONArray;

import java.io.InputStream;
import java.util.Scanner;

public class GeoUtils {

    /**
     * China's outline as {latitude, longitude} corners, read once from res/raw/china_outline.json.
     */
    private static double[][] chinaOutline;

    /**
     * Whether the point lies inside China's (coarse) outline.
     */
    public static boolean contains(Context context, LatLng point) {
        double[][] outline = getChinaOutline(context);
        boolean inside = false;
        // Ray casting: count the edges crossed by a ray going east from the point.
        for (int i = 0, j = outline.length - 1; i < outline.length; j = i++) {
            double latI = outline[i][0], lngI = outline[i][1];
            double latJ = outline[j][0], lngJ = outline[j][1];
            // An edge counts only if it straddles the point's latitude, which skips flat edges and
            // their zero divisor; it must also cross east of the point. Example: the square with
            // corners at 0 and 10, and the point (5,5). The edges at longitude 0 and 10 straddle,
            // only 10 lies east, so there is one crossing and the point is inside.
            if ((latI > point.latitude) != (latJ > point.latitude)
                    && point.longitude < (lngJ - lngI) * (point.latitude - latI) / (latJ - latI) + lngI) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static synchronized double[][] getChinaOutline(Context context) {
        if (chinaOutline == null) {
            double[][] outline = new double[0][];
            try (InputStream in = context.getResources().openRawResource(R.raw.china_outline);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                JSONArray corners = new JSONArray(scanner.next());
                outline = new double[corners.length()][];
                for (int i = 0; i < corners.length(); i++) {
                    JSONArray corner = corners.getJSONArray(i);
                    outline[i] = new double[]{corner.getDouble(0), corner.getDouble(1)};
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            chinaOutline = outline;
        }
        return chinaOutline;
    }
}
