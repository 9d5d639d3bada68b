package unnamed;

import java.io.Serializable;

/**
 * What a tapped notification opens on the main screen, under the "event" extra: a type
 * (1 home, 2 inbox, 4 my trips, 9 receipt) and what it is about (a booking, an inbox message,
 * a booking event or a flag).
 */
public class NotificationEvent implements Serializable {
    private final int type;
    private final Serializable data;

    public NotificationEvent(int type) {
        this(type, null);
    }

    public NotificationEvent(int type, Serializable data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }
}
