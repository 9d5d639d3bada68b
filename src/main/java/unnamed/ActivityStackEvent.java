package unnamed;

import java.util.List;

/**
 * Asks the screens of the listed classes to close.
 */
public class ActivityStackEvent {
    private final List<Class> activities;

    public ActivityStackEvent(List<Class> activities) {
        this.activities = activities;
    }

    public List<Class> getActivities() {
        return activities;
    }
}
