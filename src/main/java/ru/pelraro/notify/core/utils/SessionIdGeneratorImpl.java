/*
 * Produces session identifiers from sixteen bytes of a fresh SecureRandom, turned into text by
 * Utils.bytesToHexString.
 */
package ru.pelraro.notify.core.utils;

import java.security.SecureRandom;

import javax.inject.Inject;

public class SessionIdGeneratorImpl implements SessionIdGenerator {
    private static final int DEFAULT_SESSION_ID_LENGTH = 16;

    @Inject
    public SessionIdGeneratorImpl() {
    }

    @Override
    public String generateId() {
        // Runs before every SecureRandom is created, on each call.
        PRNGFixes.apply();

        SecureRandom random = new SecureRandom();
        byte[] idBytes = new byte[DEFAULT_SESSION_ID_LENGTH];
        random.nextBytes(idBytes);
        return Utils.bytesToHexString(idBytes);
    }
}
