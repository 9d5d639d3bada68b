package unnamed;

/**
 * A chat line of a booking. Status: 2 sending, 1 delivered (own) or received, 0 failed. Messages
 * are equal by id, so an ack or a timeout finds the listed message it is about.
 */
public class ChatMessage {
    private String bookId;
    private String id;
    private boolean isSender;
    private String message;
    private String time;
    private int status;

    public ChatMessage(String bookId, String id, boolean isSender, String message, String time, int status) {
        this.bookId = bookId;
        this.id = id;
        this.isSender = isSender;
        this.message = message;
        this.time = time;
        this.status = status;
    }

    public String getBookId() {
        return bookId;
    }

    public String getId() {
        return id;
    }

    public boolean isSender() {
        return isSender;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMessage)) return false;
        return id != null && id.equals(((ChatMessage) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
