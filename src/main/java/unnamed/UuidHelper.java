package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UuidHelper {

    /**
     * Retrieves or Generates a UUID, which is associated with this braintree client instance.
     *
     * @param context used to access {@link SharedPreferences}
     * @return the persisted UUID string
     */
    public static String getPersistentUUID(Context context) {
        SharedPreferences preferences = SharedPreferencesHelper.getSharedPreferences(context);
        String uuid = preferences.getString("braintreeUUID", null);
        if (uuid == null) {
            uuid = UuidHelper.getFormattedUUID();
            preferences.edit()
                    .putString("braintreeUUID", uuid)
                    .apply();
        }
        return uuid;
    }

    /**
     * Returns a UUID minus the hyphens
     *
     * @return A 32 character String of a random UUID with no hyphens.
     */
    public static String getFormattedUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
