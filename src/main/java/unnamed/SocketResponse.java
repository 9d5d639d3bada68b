package unnamed;

import org.json.JSONObject;

/**
 * The outcome of a socket request: a success carries the server's reply as its model, an error
 * carries a message and, where there is one, the payload or exception behind it.
 */
public class SocketResponse {
    private final boolean success;
    private final Object model;
    private final String message;

    private SocketResponse(boolean success, Object model, String message) {
        this.success = success;
        this.model = model;
        this.message = message;
    }

    public static SocketResponse success(Object model) {
        return new SocketResponse(true, model, null);
    }

    /**
     * The model is the action's payload or the Throwable; the message is the text itself, the
     * payload's "error" field or the Throwable's message.
     */
    public static SocketResponse error(String action, Object error) {
        String message;
        if (error instanceof Throwable) {
            message = ((Throwable) error).getMessage();
        } else if (error instanceof JSONObject) {
            message = ((JSONObject) error).optString("error", action);
        } else {
            message = String.valueOf(error);
        }
        return new SocketResponse(false, error, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getModel() {
        return model;
    }

    public String getMessage() {
        return message;
    }
}
