package unnamed;

/**
 * A payment result from dispatch: type 1 while the card input screen shows, 2 otherwise.
 */
public class PaymentEvent {
    private final Object model;
    private final int type;

    public PaymentEvent(Object model, int type) {
        this.model = model;
        this.type = type;
    }

    public Object getModel() {
        return model;
    }

    public int getType() {
        return type;
    }
}
