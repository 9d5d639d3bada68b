package unnamed;

/**
 * The signed-in driver, as the server's login and driver-info replies carry it (Gson field names
 * are the JSON keys), completed on the device with the credentials and device token.
 */
public class UserInfo {
    private String userId;
    private String fleetId;
    /** Dialling code and number, e.g. "+17805550100": the phone the server knows. */
    private String phone;
    /** The dialling code the driver picked, e.g. "+1". */
    private String phoneFormat;
    private String userName;
    private String password;
    private String deviceToken;
    private boolean agreement;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneFormat() {
        return phoneFormat;
    }

    public void setPhoneFormat(String phoneFormat) {
        this.phoneFormat = phoneFormat;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isAgreement() {
        return agreement;
    }
}
