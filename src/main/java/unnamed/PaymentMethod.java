/*
 * One payment method of the fleet: its type, its gateway, whether it is active and whether an
 * email and a name are required. Gson or the setters fill it.
 */
package unnamed;

/**
 * A payment method of the fleet (Gson field names are the JSON keys).
 */
public class PaymentMethod {
    private String type;
    private String gateway;
    /**
     * Gson matches the JSON key isActive, while the accessors follow bean naming as isActive and
     * setActive.
     */
    private boolean isActive;
    private boolean requireEmail;
    private boolean requireName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isRequireEmail() {
        return requireEmail;
    }

    public void setRequireEmail(boolean requireEmail) {
        this.requireEmail = requireEmail;
    }

    public boolean isRequireName() {
        return requireName;
    }

    public void setRequireName(boolean requireName) {
        this.requireName = requireName;
    }
}
