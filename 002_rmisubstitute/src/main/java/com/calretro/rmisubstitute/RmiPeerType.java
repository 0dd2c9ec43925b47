package com.calretro.rmisubstitute;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This is an enumeration used to encapsulate the various connection types between peer devices, each with a
 * single character code.
 * </p>
 * 
 */
public enum RmiPeerType {
    BACKUP_SOURCE('S'),
    BACKUP_TARGET('B'),
    CHILD('C'),
    HUB('H'),
    PARENT('P');

    private static Map<RmiPeerType, RmiPeerType> PEER_TYPE_INVERTER;
    private static Map<Character, RmiPeerType> CHAR_RPT_MAP;

    public static final Set<RmiPeerType> PCB;
    public static final Set<RmiPeerType> HB;
    public static final Set<RmiPeerType> H;
    public static final Set<RmiPeerType> B;
    public static final Set<RmiPeerType> C;
    public static final Set<RmiPeerType> PC;
    static {
        PEER_TYPE_INVERTER = new HashMap<RmiPeerType, RmiPeerType>();
        PEER_TYPE_INVERTER.put(CHILD, PARENT);
        PEER_TYPE_INVERTER.put(HUB, PARENT);
        PEER_TYPE_INVERTER.put(PARENT, CHILD);

        PEER_TYPE_INVERTER.put(BACKUP_TARGET, BACKUP_SOURCE);
        PEER_TYPE_INVERTER.put(BACKUP_SOURCE, BACKUP_TARGET);

        CHAR_RPT_MAP = new HashMap<Character, RmiPeerType>();
        CHAR_RPT_MAP.put(BACKUP_SOURCE.code, BACKUP_SOURCE);
        CHAR_RPT_MAP.put(BACKUP_TARGET.code, BACKUP_TARGET);
        CHAR_RPT_MAP.put(CHILD.code, CHILD);
        CHAR_RPT_MAP.put(HUB.code, HUB);
        CHAR_RPT_MAP.put(PARENT.code, PARENT);

        PCB = Collections.unmodifiableSet(new HashSet<RmiPeerType>(Arrays.asList(new RmiPeerType[] {
                PARENT, CHILD, BACKUP_TARGET
        })));

        HB = Collections.unmodifiableSet(new HashSet<RmiPeerType>(Arrays.asList(new RmiPeerType[] {
                HUB, BACKUP_TARGET
        })));

        H = Collections.unmodifiableSet(new HashSet<RmiPeerType>(Arrays.asList(new RmiPeerType[] {
                HUB
        })));

        B = Collections.unmodifiableSet(new HashSet<RmiPeerType>(Arrays.asList(new RmiPeerType[] {
                BACKUP_TARGET
        })));

        C = Collections.unmodifiableSet(new HashSet<RmiPeerType>(Arrays.asList(new RmiPeerType[] {
                CHILD
        })));

        PC = Collections.unmodifiableSet(new HashSet<RmiPeerType>(Arrays.asList(new RmiPeerType[] {
                PARENT, CHILD
        })));
    }

    /**
     * Return the character code for the opposite of a connection type input.
     * For {@link RmiPeerType#HUB} and {@link RmiPeerType#CHILD}, {@link RmiPeerType#PARENT} is returned
     * For {@link RmiPeerType#PARENT}, {@link RmiPeerType#CHILD} is returned
     * For {@link RmiPeerType#BACKUP_SOURCE} the {@link RmiPeerType#BACKUP_TARGET} is returned
     * For {@link RmiPeerType#BACKUP_TARGET} the {@link RmiPeerType#BACKUP_SOURCE} is returned
     * 
     * @param myType
     *            The type for which the inverse is to be obtained
     * @return the character code of the inverse of myType
     */
    public static Character getInvertedPeerType(RmiPeerType myType) {
        return PEER_TYPE_INVERTER.get(myType).code;
    }

    public static Character getInvertedPeerType(Character peerChar) {
        return getInvertedPeerType(forCode(peerChar));
    }

    public static String setToString(Set<RmiPeerType> toConvert) {
        StringBuilder sb = new StringBuilder(toConvert.size());
        for (RmiPeerType rpt : toConvert) {
            sb.append(rpt.getCode());
        }

        return sb.toString();
    }
    public static Set<RmiPeerType> stringToSet(String toConvert){
        Set<RmiPeerType> retVal=new HashSet<RmiPeerType>();
        char[] charAry = toConvert.toCharArray();
        for (char cChar : charAry){
            retVal.add(forCode(cChar));
        }
        
        return retVal;
    }

    public static RmiPeerType forCode(Character peerTypeChar) {
        return CHAR_RPT_MAP.get(peerTypeChar);
    }

    RmiPeerType(char c) {
        code = c;
    }

    public char getCode() {
        return code;
    }

    private char code;
}
