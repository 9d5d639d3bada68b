package unnamed;

/**
 * The driver's inbox received a message.
 */
public class InboxUpdatedEvent {
}
