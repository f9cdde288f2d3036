// Part of the stand-in for the sports centres' web service API (see StubServer): the secretKey
// the real service expects, lowercase hex SHA-256 of the shared secret (R.string.SECRET_KEY),
// joined with the installation id for the centre scope.
package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecretKeys {
    public static final String SECRET = "gaia-stub-secret-2026";

    private SecretKeys() {}

    /** The key of one centre (SecretKeyProvider.getSecretKey(int)). */
    public static String centre(int installationId) {
        return sha256(SECRET + installationId);
    }

    /** The general key (SecretKeyProvider.getSecretKey()). */
    public static String general() {
        return sha256(SECRET);
    }

    /** True when given is the centre key of installationId, or the general key when it is null. */
    public static boolean matches(String given, Integer installationId) {
        String expected = installationId == null ? general() : centre(installationId);
        return expected.equals(given);
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
