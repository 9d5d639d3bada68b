package unnamed;

import java.io.Serializable;

/**
 * A booking change posted on the bus, by code (2 destination changed, 4 booking edited, 6 no
 * current booking, ...), with the booking or the destination it is about. Also carried by a
 * notification, hence Serializable.
 */
public class BookingEvent implements Serializable {
    private final int type;
    private Booking booking;
    private Destination destination;

    public BookingEvent(int type) {
        this.type = type;
    }

    public BookingEvent(Booking booking, int type) {
        this.booking = booking;
        this.type = type;
    }

    public BookingEvent(Destination destination, int type) {
        this.destination = destination;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Booking getBooking() {
        return booking;
    }

    public Destination getDestination() {
        return destination;
    }
}
