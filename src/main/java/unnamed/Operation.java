package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's operating state from dispatch: the status ("bookIn", "bookOff", ... or an int
 * form such as 2, off shift), whether new jobs are ignored, and the bookings in progress. Also
 * posted on the bus when the status changes.
 */
public class Operation {
    private String status;
    private boolean isIgnoreJob;
    private List<String> currentBook = new ArrayList<>();

    public Operation() {
    }

    public Operation(int status) {
        this.status = String.valueOf(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIsIgnoreJob(boolean isIgnoreJob) {
        this.isIgnoreJob = isIgnoreJob;
    }

    public List<String> getCurrentBook() {
        return currentBook;
    }
}
