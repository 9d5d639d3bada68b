package unnamed;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A message to the driver's inbox from the fleet, {"title": .., "content": ..}.
 */
public class InboxMessage implements Serializable {
    private String title;
    private String content;

    /**
     * Null unless the value is a JSON object.
     */
    public static InboxMessage get(Object json) {
        if (!(json instanceof JSONObject)) {
            return null;
        }
        InboxMessage message = new InboxMessage();
        message.title = ((JSONObject) json).optString("title");
        message.content = ((JSONObject) json).optString("content");
        return message;
    }

    public String getTitle() {
        return title;
    }
}
