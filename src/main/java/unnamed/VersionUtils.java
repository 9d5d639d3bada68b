package unnamed;

public class VersionUtils {

    /**
     * Whether version is older than required, comparing the dotted numbers part by part; a
     * missing part counts as 0. ("4.6.2200", "4.6.2100") gives true.
     */
    public static boolean isOlderVersion(String required, String version) {
        String[] requiredParts = required.split("\\.");
        String[] versionParts = version.split("\\.");
        for (int i = 0; i < Math.max(requiredParts.length, versionParts.length); i++) {
            int requiredPart = i < requiredParts.length ? Integer.parseInt(requiredParts[i].trim()) : 0;
            int versionPart = i < versionParts.length ? Integer.parseInt(versionParts[i].trim()) : 0;
            if (versionPart != requiredPart) {
                return versionPart < requiredPart;
            }
        }
        return false;
    }
}
