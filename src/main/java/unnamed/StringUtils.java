package unnamed;

import android.text.TextUtils;

public class StringUtils {

    /**
     * Upper-cases the first letter: "arrived" gives "Arrived". Null and "" come back as they are.
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
