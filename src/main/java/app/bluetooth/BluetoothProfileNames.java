/*
 * Holds sixteen fixed sets of integer codes and a lookup that turns a Bluetooth profile id into a
 * display name. The sets are filled once by the static initializer when the class is first used.
 * profileName is a plain switch with no shared state, and its ids are the numbers
 * BluetoothUuids.profileIdOf returns, so an id from there can be passed straight in.
 */
package app.bluetooth;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Abstract with only static members, so it is used through the class name rather than through
 * instances.
 */
public abstract class BluetoothProfileNames {


    /**
     * Raw HashSet fields filled with boxed Integer values, so contains matches only an Integer
     * argument; a Long or Short holding the same number is not equal and gives false. Being public
     * and not final, any caller can replace or change a set.
     */
    public static HashSet codesGroupA;
    public static HashSet codesGroupB;
    public static HashSet codesGroupC;
    public static HashSet codesGroupD;
    public static HashSet codesGroupE ;
    public static HashSet codesGroupF ;
    public static HashSet codesGroupG ;
    public static HashSet codesGroupH ;
    public static HashSet codesGroupI ;
    public static HashSet codesGroupJ;
    public static HashSet codesGroupL;
    public static HashSet codesGroupK;
    public static HashSet codesGroupM;
    public static HashSet codesGroupN;
    public static HashSet codesGroupO;
    public static HashSet codesGroupP;

    static {
        Integer[] numbers= {0x70, 0x71, 0x73};
        codesGroupA = new HashSet<>(Arrays.asList(numbers));

        Integer[] numbers1= {0x72, 0x74};
        codesGroupB = new HashSet<>(Arrays.asList(numbers1));

        Integer[] numbers2= {0x80, 0x81, 0x82, 0x83};
        codesGroupC = new HashSet<>(Arrays.asList(numbers2));

        // 0x7e appears twice in this array; the HashSet keeps one copy, so codesGroupD holds five
        // codes, not six.
        Integer[] numbers3= {0x7e, 0x7e, 0x86, 0x87, 0x88, 0x89};
        codesGroupD = new HashSet<>(Arrays.asList(numbers3));

        Integer[] numbers4= {0x69};
        codesGroupE = new HashSet<>(Arrays.asList(numbers4));

        Integer[] numbers5= {0x6C};
        codesGroupF = new HashSet<>(Arrays.asList(numbers5));

        Integer[] numbers6= {0x84, 0x85};
        codesGroupG = new HashSet<>(Arrays.asList(numbers6));

        Integer[] numbers7= {0x6E, 0x78};
        codesGroupH = new HashSet<>(Arrays.asList(numbers7));

        Integer[] numbers8= {0xA4, 0xA5, 0xA6};
        codesGroupI = new HashSet<>(Arrays.asList(numbers8));

        Integer[] numbers9= {0x6B};
        codesGroupJ = new HashSet<>(Arrays.asList(numbers9));

        Integer[] numbers10= {0x96, 0x95, 0x94};
        codesGroupL = new HashSet<>(Arrays.asList(numbers10));

        Integer[] numbers11= {0x7D, 0x7B, 0x7C};
        codesGroupK = new HashSet<>(Arrays.asList(numbers11));

        Integer[] numbers12= {0x93};
        codesGroupM = new HashSet<>(Arrays.asList(numbers12));

        Integer[] numbers13= {0x67};
        codesGroupN = new HashSet<>(Arrays.asList(numbers13));

        Integer[] numbers14= {0x6A, 0x6D};
        codesGroupO = new HashSet<>(Arrays.asList(numbers14));

        Integer[] numbers16= {0xA1, 0xA2, 0xA3};
        codesGroupP = new HashSet<>(Arrays.asList(numbers16));
    }

    /**
     * Gives null for -1, the value profileIdOf returns when no set matches, and a fixed name for
     * ids 1 to 24; any other id, such as 0 or 25, falls to the default and gets "Wrong Profile
     * Name" instead of null, so callers must handle both. Example: profileIdOf(headsetUuid)
     * returns 13, and profileName(13) returns "Headset (HSP)".
     */
    public static String profileName(int profileId) {
        switch (profileId) {
            case -1:
                return null;

            case 1:
                return "Advanced Audio Distribution (A2DP)";

            case 2:
                return "Audio/Video Remote Control (AVRCP)";

            case 3:
                return "Basic Imaging (BIP)";

            case 4:
                return "Basic Printing";

            // Ids 5, 8, 9, 11, 12, 14, 16 and 21 have names here but profileIdOf never returns
            // them, so they are reached only when a caller supplies the id some other way.
            case 5:
                return "Device Identification (DI)";

            case 6:
                return "Dial-Up Network (DUN)";


            case 7:
                return "File Transfer (FTP)";


            case 8:
                return "Generic Audio/Video Distribution (GAVDP)";

            case 9:
                return "Generic Object (GOEP)";

            case 10:
                return "Hands-Free (HFP)";

            case 11:
                return "Hard Copy Cable Replacement (HCRP)";


            case 12:
                return "Health Device (HDP)";


            case 13:
                return "Headset (HSP)";


            case 14:
                return "Human Interface Device (HID)";


            case 15:
                return "Message Access (MAP)";


            case 16:
                return "Multi Specification (MPS)";


            case 17:
                return "Object Push (OPP)";


            case 18:
                return "Phone Book Access (PBAP)";
                

            case 19:
                return "Personal Area Network (PAN)";


            case 20:
                return "SIM Access (SAP)";


            case 21:
                return "Service Discovery Application (SDAP)";
                
            case 22:
                return "Low Energy Audio (LEAudio)";
                
            case 23:
                return "Synchronization (SYNC)";
                
            case 24:
                return "Video Distribution (VDP)";
                

            default:
                return "Wrong Profile Name";
        }
    }
}
