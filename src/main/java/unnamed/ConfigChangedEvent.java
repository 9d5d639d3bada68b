package unnamed;

/**
 * Dispatch changed the fleet's settings, vehicle types or the driver's queue.
 */
public class ConfigChangedEvent {
}
