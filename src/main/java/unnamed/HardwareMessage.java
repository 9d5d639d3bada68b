package unnamed;

/**
 * A reply of the Pulsar meter, paired with the command (its first three characters) it answers.
 */
public class HardwareMessage {
    private final String reply;
    private final String command;

    public HardwareMessage(String reply, String command) {
        this.reply = reply;
        this.command = command;
    }

    public String getReply() {
        return reply;
    }

    public String getCommand() {
        return command;
    }
}
