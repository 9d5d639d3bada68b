package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A place of a booking (pickup, destination or extra destination), from the server's
 * {"address": ..}.
 */
public class Destination implements Serializable {
    private String bookId;
    private String address;

    /**
     * Null unless the value is a JSON object.
     */
    public static Destination get(Object json) {
        if (!(json instanceof JSONObject)) {
            return null;
        }
        JSONObject obj = (JSONObject) json;
        Destination destination = new Destination();
        destination.address = obj.optString("address");
        return destination;
    }

    /**
     * The places of a JSON array, in order; empty for anything else.
     */
    public static List<Destination> getList(Object json) {
        List<Destination> list = new ArrayList<>();
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                Destination destination = get(array.opt(i));
                if (destination != null) {
                    list.add(destination);
                }
            }
        }
        return list;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getAddress() {
        return address;
    }
}
