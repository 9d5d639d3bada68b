/*
 * Builds bookings from dispatch's JSON, either one object or an array, and drops any entry without
 * a book id. BookingHandler and BookingStore then change them through the setters. BookingStore
 * saves all fields as Gson JSON, so a change to a loaded booking lasts only once that booking is
 * written back. Equality and hash rest on bookId alone, so a parsed copy and a stored copy of one
 * booking count as the same.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A booking as dispatch sends it: {"bookId", "status", "offerInterval", "bookFrom", "psgUserId",
 * "psgFleetId", "psgPhone", "psgName", "request": {"pickup", "destination", "extraDestination",
 * "pickUpTime", "vehicleTypeRequest", "note"}}. An empty pickUpTime means "now". Bookings are
 * equal by book id.
 */
public class Booking implements Serializable {
    private String bookId;
    private int status;
    private String offerInterval;
    private String bookFrom;
    private String psgUserId;
    private String psgFleetId;
    private String psgPhone;
    private String psgName;
    private Destination pickup;
    private Destination destination;
    /**
     * Starts empty so a booking with no request object still has a list; get replaces it with
     * whatever Destination.getList returns when a request is present.
     */
    private List<Destination> extraDestination = new ArrayList<>();
    private String pickUpTime;
    private String vehicleType;
    private String note;
    /**
     * Neither flag has a getter, but both are stored because BookingStore writes the booking whole
     * with Gson, as onAccepted does after setting them.
     */
    private boolean assignedJob;
    private int updateStatus;

    /**
     * Null when the object has no book id.
     */
    public static Booking get(JSONObject json) {
        // optString gives an empty string for a missing key, so an absent bookId, an empty bookId
        // and a null object all give null.
        if (json == null || json.optString("bookId").isEmpty()) {
            return null;
        }
        Booking book = new Booking();
        book.bookId = json.optString("bookId");
        book.status = json.optInt("status");
        // Falls back to the text "0" when dispatch leaves the key out; the other strings fall back
        // to empty.
        book.offerInterval = json.optString("offerInterval", "0");
        book.bookFrom = json.optString("bookFrom");
        book.psgUserId = json.optString("psgUserId");
        book.psgFleetId = json.optString("psgFleetId");
        book.psgPhone = json.optString("psgPhone");
        book.psgName = json.optString("psgName");
        JSONObject request = json.optJSONObject("request");
        // Without a request object, pickup, destination, pickUpTime, vehicleType and note stay
        // null and extraDestination stays the empty list.
        if (request != null) {
            book.pickup = Destination.get(request.opt("pickup"));
            book.destination = Destination.get(request.opt("destination"));
            book.extraDestination = Destination.getList(request.opt("extraDestination"));
            book.pickUpTime = request.optString("pickUpTime");
            book.vehicleType = request.optString("vehicleTypeRequest");
            book.note = request.optString("note");
        }
        return book;
    }

    /**
     * The bookings of a JSON array (the getMyTrips reply); empty for anything else.
     */
    public static List<Booking> getList(Object json) {
        List<Booking> list = new ArrayList<>();
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and get gives null
                // for one without a book id; both are skipped, so [{"bookId":"A"}, 5, {}] yields
                // one booking.
                Booking book = get(array.optJSONObject(i));
                if (book != null) {
                    list.add(book);
                }
            }
        }
        return list;
    }

    public String getBookId() {
        return bookId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOfferInterval() {
        return offerInterval;
    }

    public void setOfferInterval(String offerInterval) {
        this.offerInterval = offerInterval;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public String getPsgUserId() {
        return psgUserId;
    }

    public String getPsgFleetId() {
        return psgFleetId;
    }

    public String getPsgPhone() {
        return psgPhone;
    }

    public String getPsgName() {
        return psgName;
    }

    public Destination getPickup() {
        return pickup;
    }

    public void setPickup(Destination pickup) {
        this.pickup = pickup;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public List<Destination> getExtraDestination() {
        return extraDestination;
    }

    /**
     * Replaces the list reference; BookingStore.updateExDestination passes back the list it
     * edited, or a new one when the stored one was null.
     */
    public void setExtraDestination(List<Destination> extraDestination) {
        this.extraDestination = extraDestination;
    }

    public String getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setAssignedJob(boolean assignedJob) {
        this.assignedJob = assignedJob;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Booking)) return false;
        // A booking without an id equals only itself, even when compared with another booking that
        // has no id.
        return bookId != null && bookId.equals(((Booking) o).bookId);
    }

    @Override
    public int hashCode() {
        return bookId != null ? bookId.hashCode() : 0;
    }
}
