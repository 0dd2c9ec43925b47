package com.calretro.rmisubstitute.param.checkintegrity;

public enum OwnerStatus {
    UNKNOWN(0),
    OWNER(1),
    STAGED(2),
    NONE(3);

    int legacyValue;

    OwnerStatus(final int legacyValue) {
        this.legacyValue = legacyValue;
    }

    public int getLegacyValue() {
        return legacyValue;
    }

    /**
     * Converts the incoming legacy value to our enumerator value.
     * 
     * @param legacyValue - legacy value to convert.
     * @return - Corresponding value. Returns UNKNOWN if there is an invalid input value.
     */
    public static OwnerStatus fromLegacy(final int legacyValue) {
        for (OwnerStatus e : OwnerStatus.values()) {
            if (legacyValue == e.legacyValue) {
                return e;
            }
        }
        return UNKNOWN;
    }
}
