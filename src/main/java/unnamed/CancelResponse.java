package unnamed;

import com.google.gson.Gson;

/**
 * The cancelResult event: the outcome of the driver's cancel (1 kept with the cancel status,
 * 2 deleted), the booking, and whether the driver is still on shift.
 */
public class CancelResponse {
    private int returnCode;
    private String bookId;
    private boolean onShift = true;

    public static CancelResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), CancelResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isOnShift() {
        return onShift;
    }
}
