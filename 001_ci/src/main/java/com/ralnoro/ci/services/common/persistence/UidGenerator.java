/*
 * Builds 16-character ids from a random UUID, each character one of the 32 ALPHABET symbols picked
 * by a 5-bit group read from the top of the UUID's high, then low, 64 bits; isValid checks only
 * length and membership.
 */
package com.ralnoro.ci.services.common.persistence;

import java.util.Arrays;
import java.util.UUID;

public class UidGenerator implements IdGenerator {

    private static final char[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
	    'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5' };

    private static char[] SORTED_ALPHABET = ALPHABET.clone();

    static {
	// binarySearch needs sorted input, and the digits sort before the letters.
	Arrays.sort(SORTED_ALPHABET);
    }

    @Override
    public String createId() {
	UUID uuid = UUID.randomUUID();
	StringBuilder sb = new StringBuilder(16);
	long bits = uuid.getMostSignificantBits();
	for (int x = 0; x < 4; x++) {
	    // The cast binds before % 8, so a group value of 29 gives 5, and these first four
	    // characters always come from A to H.
	    sb.append(ALPHABET[(int) ((bits << (x * 5)) >>> 59) % 8]);
	}
	for (int x = 4; x < 12; x++) {
	    sb.append(ALPHABET[(int) ((bits << (x * 5)) >>> 59)]);
	}
	bits = uuid.getLeastSignificantBits();
	for (int x = 0; x < 4; x++) {
	    sb.append(ALPHABET[(int) ((bits << (x * 5)) >>> 59)]);
	}
	return sb.toString();
    }

    @Override
    public String createId(Class<?> entityType) {
	return createId();
    }

    @Override
    public Boolean isValid(String uuid) {
	if (uuid == null || uuid.length() != 16) {
	    return false;
	}
	for (char c : uuid.toCharArray()) {
	    if (Arrays.binarySearch(SORTED_ALPHABET, c) < 0) {
		return false;
	    }
	}
	return true;
    }
}
