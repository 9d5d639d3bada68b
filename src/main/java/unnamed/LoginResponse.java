/*
 * Turns the register reply's JSON into the signed-in driver, their operation and the server
 * settings in one Gson call.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The register reply with returnCode 1 (Gson field names are the JSON keys).
 */
public class LoginResponse {
    private UserInfo userInfo;
    private RvsSetting rvsSetting;
    private String currentRev;
    private String imagesUrl;
    private String tokenMapProvider;
    private boolean isDriver;
    private Operation operation;

    /**
     * Gson returns null for null or empty text and throws JsonSyntaxException for malformed text;
     * absent keys leave fields null or false.
     */
    public static LoginResponse get(String json) {
        return new Gson().fromJson(json, LoginResponse.class);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public RvsSetting getRvsSetting() {
        return rvsSetting;
    }

    public String getCurrentRev() {
        return currentRev;
    }

    public String getImagesUrl() {
        return imagesUrl;
    }

    public String getTokenMapProvider() {
        return tokenMapProvider;
    }

    public boolean isDriver() {
        return isDriver;
    }

    public Operation getOperation() {
        return operation;
    }
}
