package unnamed;

/**
 * A booking of the driver's trips changed; isContinue tells what happened to it (4: note edited).
 */
public class TripEvent {
    private final Booking booking;
    private int isContinue;

    public TripEvent(Booking booking) {
        this.booking = booking;
    }

    public Booking getBooking() {
        return booking;
    }

    public int getIsContinue() {
        return isContinue;
    }

    public void setIsContinue(int isContinue) {
        this.isContinue = isContinue;
    }
}
