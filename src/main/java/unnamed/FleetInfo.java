/*
 * Holds one fleet, filled in one of two ways: the two-argument constructor makes the name-and-code
 * entry the pickers use, while Gson fills in the settings dispatch sends. Gson uses the
 * no-argument constructor, so fields whose keys are absent keep their Java defaults or
 * initializers. As a result, arrive, passenger and both lists start non-null, while about and the
 * strings stay null. The nested Arrive, Passenger and About classes mirror the matching JSON
 * sub-objects.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A fleet: in the fleet pickers its shown name and code, and from dispatch (getDriverInfo,
 * changeSettingPayment) its settings, parsed with Gson (field names are the JSON keys).
 */
public class FleetInfo {
    private String fleetId;
    private String name;
    private String unitDistance;
    private String phone;
    private double driverAppAlert;
    private String maskedPhoneNumber;
    private String publicKey;
    private String publicKeyQUp;
    private int googleAddress;
    private int multipleOptions;
    /**
     * Starts non-null so the arrive setting can be read even when the JSON has no arrive key; an
     * explicit null in the JSON still replaces it.
     */
    private Arrive arrive = new Arrive();
    private boolean carHailing;
    private boolean standInQueue;
    private boolean hardwareMeter;
    private boolean licensePlate;
    private boolean editAvatar;
    private boolean format24Hour;
    private boolean showEnterCard;
    private boolean driverSettlement;
    private boolean enableTransactionFee;
    private boolean driverDeposit;
    private boolean switchMap;
    private boolean showPromo;
    private boolean documentMenu;
    private boolean multiGateway;
    private Passenger passenger = new Passenger();
    private About about;
    /**
     * Both lists start empty rather than null, so a reply without these keys still yields lists
     * that can be iterated.
     */
    private List<PaymentMethod> paymentClearanceHouses = new ArrayList<>();
    /**
     * The currencies the fleet takes, each an ISO code and a symbol.
     */
    private List<Currency> currency = new ArrayList<>();

    /**
     * Gson creates instances through this constructor, which is what lets the field initializers
     * above take effect.
     */
    public FleetInfo() {
    }

    /**
     * Entry for the pickers: only the name and code are set, and every setting keeps its default
     * of false, zero, null or the initial objects.
     */
    public FleetInfo(String showName, String fleetId) {
        this.name = showName;
        this.fleetId = fleetId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public String getName() {
        return name;
    }

    /**
     * The name the pickers show: the fleet's name.
     */
    public String getShowName() {
        return name;
    }

    public String getUnitDistance() {
        return unitDistance;
    }

    public String getPhone() {
        return phone;
    }

    public double getDriverAppAlert() {
        return driverAppAlert;
    }

    public String getMaskedPhoneNumber() {
        return maskedPhoneNumber;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPublicKeyQUp() {
        return publicKeyQUp;
    }

    public int getGoogleAddress() {
        return googleAddress;
    }

    public int getMultipleOptions() {
        return multipleOptions;
    }

    public Arrive getArrive() {
        return arrive;
    }

    public boolean isCarHailing() {
        return carHailing;
    }

    public boolean isStandInQueue() {
        return standInQueue;
    }

    public boolean isHardwareMeter() {
        return hardwareMeter;
    }

    public boolean isLicensePlate() {
        return licensePlate;
    }

    public boolean isEditAvatar() {
        return editAvatar;
    }

    public boolean isFormat24Hour() {
        return format24Hour;
    }

    public boolean isShowEnterCard() {
        return showEnterCard;
    }

    public boolean isDriverSettlement() {
        return driverSettlement;
    }

    public boolean isEnableTransactionFee() {
        return enableTransactionFee;
    }

    public boolean isDriverDeposit() {
        return driverDeposit;
    }

    public boolean isSwitchMap() {
        return switchMap;
    }

    public boolean isShowPromo() {
        return showPromo;
    }

    public boolean isDocumentMenu() {
        return documentMenu;
    }

    public boolean isMultiGateway() {
        return multiGateway;
    }

    public Passenger getPassenger() {
        return passenger;
    }

    public About getAbout() {
        return about;
    }

    /**
     * Returns the held list itself, so a caller that changes it changes this fleet's list;
     * getCurrency below does the same.
     */
    public List<PaymentMethod> getPaymentClearanceHouses() {
        return paymentClearanceHouses;
    }

    public List<Currency> getCurrency() {
        return currency;
    }

    /**
     * The arrive alert: minutes, and whether it is limited.
     */
    public static class Arrive {
        private int value;
        /**
         * Defaults to limited when the arrive object has no isLimited key; the Java field name is
         * the JSON key.
         */
        private boolean isLimited = true;

        public int getValue() {
            return value;
        }

        public boolean isLimited() {
            return isLimited;
        }
    }

    /**
     * The fleet's passenger settings.
     */
    public static class Passenger {
        private int drvRating;

        public int getDrvRating() {
            return drvRating;
        }
    }

    /**
     * The fleet's about details (contacts); FleetInfoStore keeps them as JSON text.
     */
    public static class About {
        private String email;
        private String phone;
        private String website;
    }
}
