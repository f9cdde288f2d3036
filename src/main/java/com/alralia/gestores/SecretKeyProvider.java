package com.alralia.gestores;

import android.content.Context;

import com.psapp_gaia.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the secretKey the web service checks: the lowercase hex SHA-256 of R.string.SECRET_KEY
 * (General) or of R.string.SECRET_KEY followed by the installation id (EspecificaCentro), e.g.
 * SECRET_KEY + "1" for installation 1. The digest depends only on whether an id is given.
 */
public class SecretKeyProvider {
    public enum KeyScope {
        EspecificaCentro,
        General
    }

    private final Context context;

    public SecretKeyProvider(KeyScope scope, Context context) {
        this.context = context;
    }

    public String getSecretKey() {
        return sha256(context.getString(R.string.SECRET_KEY));
    }

    public String getSecretKey(int installationId) {
        return sha256(context.getString(R.string.SECRET_KEY) + installationId);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
