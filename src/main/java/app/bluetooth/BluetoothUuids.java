package app.bluetooth;

import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Lookup tables made only of static members; the class is abstract, so it is never instantiated.
 * Every UUID here shares the Bluetooth base suffix -0000-1000-8000-00805F9B34FB, so only the first
 * group varies. For example, "0000110A" carries the 16-bit value 0x110A.
 */
public abstract class BluetoothUuids {

    /**
     * The sets are public and not final, so profileIdOf reads whatever they hold when it is
     * called. If one is replaced with null, every lookup that reaches it throws
     * NullPointerException.
     */
    public static HashSet a2dpSourceUuids;
    public static final ParcelUuid a2dpSinkUuid;
    public static final ParcelUuid a2dpSourceUuid;
    public static final ParcelUuid audioSinkRefUuid;
    public static final ParcelUuid audioSourceUuid;
    public static final ParcelUuid audioVideoUuidD;
    public static final ParcelUuid AvrcpControllerUuid;
    public static final ParcelUuid AvrcpTargetUuid;
    public static final ParcelUuid BaseServiceClassUuid;
    public static final ParcelUuid BasicImagingUuid;
    public static final ParcelUuid BasicPrintingRefUuid;
    public static final ParcelUuid basicPrintingUuid;
    public static final ParcelUuid BatteryServiceUuid;
    public static final ParcelUuid BluetoothBaseUuid;
    public static final ParcelUuid DialUpUuid;
    public static final ParcelUuid DirectPrintingUuid;
    public static final ParcelUuid FtpClientUuid;
    public static final ParcelUuid ftpObjectUuid;
    public static final ParcelUuid ftpServerUuid;
    public static final ParcelUuid FtpUuid;
    public static final ParcelUuid GenericObexUuid;
    public static final ParcelUuid GeneralAudioUuid;
    public static final ParcelUuid HandsFreeAudioGatewayUuid;
    public static final ParcelUuid handsFreeUuid;
    public static final ParcelUuid hardCopyControlUuid;
    public static final ParcelUuid hardCopyReplacementUuid;
    public static final ParcelUuid HeadsetAudioGatewayUuid;
    public static final ParcelUuid HearingAidUuid;
    public static final ParcelUuid hfSecondaryUuid;
    public static final ParcelUuid hfUuid;
    public static final ParcelUuid HidDeviceUuid;
    public static final ParcelUuid hidUuid;
    public static HashSet leAudioUuids;
    public static final ParcelUuid leAudioUuid;
    public static final ParcelUuid leBroadcastUuid;
    public static final ParcelUuid lePublicBroadcastUuid;
    public static HashSet messageAccessUuids;
    public static final ParcelUuid MessageAccessUuid;
    public static final ParcelUuid NetworkingUuid;
    public static final ParcelUuid nullUuid;
    public static final ParcelUuid objectPushServerUuid;
    public static final ParcelUuid ObjectPushUuid;
    public static HashSet objectPushUuids;
    public static final ParcelUuid opsUuid;
    public static final ParcelUuid PanUserUuid;
    public static HashSet panUuids;
    public static final ParcelUuid pbapClientUuid;
    public static final ParcelUuid pbapUuid;
    public static final ParcelUuid pbapServerUuid;
    public static final ParcelUuid PhoneBookAccessUuid;
    public static final ParcelUuid pnpUuid;
    public static final ParcelUuid PnpDeviceIdUuid;
    public static final ParcelUuid ReflectedUiUuid;
    public static final ParcelUuid SapSecondaryUuid;
    public static final ParcelUuid SerialPortUuid;
    public static final ParcelUuid SimAccessUuid;
    public static final ParcelUuid SimAccessSecondaryUuid;
    public static HashSet syncUuids;
    public static final ParcelUuid SyncCommandUuid;
    public static final ParcelUuid SyncUuid;
    public static final ParcelUuid UnusedServiceUuidF0;
    public static final ParcelUuid VideoDistributionUuid;
    public static final ParcelUuid vdpUuid;
    public static final ParcelUuid vdpSinkUuid;
    public static final ParcelUuid videoSinkUuid;
    public static final ParcelUuid vdpSourceUuid;
    public static final ParcelUuid videoSourceUuid;
    public static final ParcelUuid SyncPrimaryUuid;
    public static final ParcelUuid SyncSecondaryUuid;
    public static final ParcelUuid SyncTertiaryUuid;
    public static final ParcelUuid volumeControlUuid;
    public static final ParcelUuid objectPushClientUuid;
    public static final ParcelUuid sppUuid;
    public static final ParcelUuid pbapPceUuid;
    public static final ParcelUuid mapServerUuid;
    public static final ParcelUuid mpsUuid;
    public static final ParcelUuid mpsSecondaryUuid;
    public static final ParcelUuid apuUuid;
    public static final ParcelUuid apuSecondaryUuid;
    public static HashSet basicImagingUuids;
    public static HashSet basicPrintingUuids;
    public static HashSet dialUpNetworkUuids;
    public static HashSet ftpUuids;
    public static HashSet handsFreeUuids;
    public static HashSet headsetUuids;
    public static HashSet phoneBookAccessUuids;
    public static HashSet simAccessUuids;
    public static HashSet unmappedUuidSet;
    public static HashSet videoDistributionUuids;

    // Returns the profile id of a service UUID (as named by BluetoothProfileNames.profileName), or -1.
    public static int profileIdOf(Parcelable parcelable) {

        // The sets are tried in order and the first hit wins. No UUID sits in two sets, so the
        // order only starts to matter once a UUID is added to more than one. HashSet.contains
        // accepts null, and ParcelUuid equality only matches another ParcelUuid. So a null
        // argument, or any object that is not a ParcelUuid, matches nothing and ends at -1.
        if (a2dpSourceUuids.contains(parcelable)) {
            return 1;
        }
        if (avrcpUuids.contains(parcelable)) {
            return 2;
        }
        if (basicImagingUuids.contains(parcelable)) {
            return 3;
        }
        if (basicPrintingUuids.contains(parcelable)) {
            return 4;
        }
        if (dialUpNetworkUuids.contains(parcelable)) {
            return 6;
        }
        if (ftpUuids.contains(parcelable)) {
            return 7;
        }
        if (handsFreeUuids.contains(parcelable)) {
            return 10;
        }
        // This set's only member is leAudioUuid (0x184E), so that UUID maps to 22.
        if (leAudioUuids.contains(parcelable)) {
            return 22;
        }
        if (headsetUuids.contains(parcelable)) {
            return 13;
        }
        if (headsetUuids.contains(parcelable)) {
            return 13;
        }
        if (messageAccessUuids.contains(parcelable)) {
            return 15;
        }
        if (objectPushUuids.contains(parcelable)) {
            return 17;
        }
        if (phoneBookAccessUuids.contains(parcelable)) {
            return 18;
        }
        if (panUuids.contains(parcelable)) {
            return 19;
        }
        if (simAccessUuids.contains(parcelable)) {
            return 20;
        }

        if (syncUuids.contains(parcelable)) {
            return 23;
        }
        if (videoDistributionUuids.contains(parcelable)) {
            return 24;
        }

        // Constants that sit in no set also end here, for example BatteryServiceUuid, nullUuid and
        // audioVideoUuidD. Ids 5, 8, 9, 11, 12, 14, 16 and 21 have names in profileName but never
        // come out of this method.
        return -1;
    }
    /**
     * This set is filled in the static block below like the others; declaring it after profileIdOf
     * does not change that.
     */
    public static HashSet avrcpUuids;



    static {

        //Advanced Audio Distribution Profile (A2DP)
        a2dpSinkUuid = ParcelUuid.fromString("0000110D-0000-1000-8000-00805F9B34FB");
        // Each set is built only after the constants it lists have been assigned, and the compiler
        // rejects reading a blank final field any earlier in this block. If a string is malformed,
        // fromString throws IllegalArgumentException, and class initialization fails.
        audioSourceUuid = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
        a2dpSourceUuid  = ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
        a2dpSourceUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{a2dpSourceUuid, audioSourceUuid, a2dpSinkUuid}));

        audioVideoUuidD = ParcelUuid.fromString("0000112C-0000-1000-8000-00805F9B34FB");


        //	Audio/Video Remote Control Profile(AVRCP)
        AvrcpControllerUuid = ParcelUuid.fromString("0000110E-0000-1000-8000-00805F9B34FB");
        AvrcpTargetUuid = ParcelUuid.fromString("0000110C-0000-1000-8000-00805F9B34FB");
        avrcpUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{AvrcpControllerUuid, AvrcpTargetUuid}));

        nullUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

        leAudioUuid =ParcelUuid.fromString("0000184E-0000-1000-8000-00805F9B34FB");
        // Copying singletonList into a HashSet gives a mutable one-element set; the list on its
        // own would be immutable.
        leAudioUuids = new HashSet<Parcelable>(Collections.singletonList(leAudioUuid));

        BasicImagingUuid = ParcelUuid.fromString("00001120-0000-1000-8000-00805F9B34FB");
        leBroadcastUuid = ParcelUuid.fromString("0000184F-0000-1000-8000-00805F9B34FB");
        lePublicBroadcastUuid = ParcelUuid.fromString("00001846-0000-1000-8000-00805F9B34FB");
        volumeControlUuid = ParcelUuid.fromString("00001844-0000-1000-8000-00805F9B34FB");

        BatteryServiceUuid = ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB");

        basicPrintingUuid = ParcelUuid.fromString("00001122-0000-1000-8000-00805F9B34FB");
        PnpDeviceIdUuid = ParcelUuid.fromString("00001001-0000-1000-8000-00805F9B34FB");
        GenericObexUuid = ParcelUuid.fromString("00001128-0000-1000-8000-00805F9B34FB");

        SerialPortUuid = ParcelUuid.fromString("00001109-0000-1000-8000-00805F9B34FB");
        DialUpUuid = ParcelUuid.fromString("00001103-0000-1000-8000-00805F9B34FB");
        dialUpNetworkUuids = new HashSet<Parcelable>(Collections.singletonList(DialUpUuid));

        BasicPrintingRefUuid = ParcelUuid.fromString("00001118-0000-1000-8000-00805F9B34FB");

        videoSourceUuid = ParcelUuid.fromString("00001301-0000-1000-8000-00805F9B34FB");

        videoSinkUuid = ParcelUuid.fromString("00001300-0000-1000-8000-00805F9B34FB");

        VideoDistributionUuid = ParcelUuid.fromString("00001302-0000-1000-8000-00805F9B34FB");

        HeadsetAudioGatewayUuid = ParcelUuid.fromString("00001111-0000-1000-8000-00805F9B34FB");
        HandsFreeAudioGatewayUuid = ParcelUuid.fromString("00001117-0000-1000-8000-00805F9B34FB");

        MessageAccessUuid = ParcelUuid.fromString("00001203-0000-1000-8000-00805F9B34FB");

        ObjectPushUuid = ParcelUuid.fromString("00001202-0000-1000-8000-00805F9B34FB");

        PanUserUuid = ParcelUuid.fromString("00001201-0000-1000-8000-00805F9B34FB");

        PhoneBookAccessUuid = ParcelUuid.fromString("00001204-0000-1000-8000-00805F9B34FB");

        hardCopyReplacementUuid = ParcelUuid.fromString("00001126-0000-1000-8000-00805F9B34FB");

        hardCopyControlUuid = ParcelUuid.fromString("00001127-0000-1000-8000-00805F9B34FB");
        SyncUuid = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");

        SyncCommandUuid = ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");
        handsFreeUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{SyncUuid, SyncCommandUuid}));

        ReflectedUiUuid = ParcelUuid.fromString("00001125-0000-1000-8000-00805F9B34FB");

        DirectPrintingUuid = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");

        handsFreeUuid = ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");

        headsetUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{DirectPrintingUuid, handsFreeUuid}));

        GeneralAudioUuid = ParcelUuid.fromString("00001124-0000-1000-8000-00805F9B34FB");

        FtpUuid = ParcelUuid.fromString("0000111A-0000-1000-8000-00805F9B34FB");
        ftpServerUuid = ParcelUuid.fromString("0000111C-0000-1000-8000-00805F9B34FB");
        FtpClientUuid = ParcelUuid.fromString("0000111D-0000-1000-8000-00805F9B34FB");
        ftpObjectUuid = ParcelUuid.fromString("0000111B-0000-1000-8000-00805F9B34FB");
        basicImagingUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{FtpUuid, ftpObjectUuid, ftpServerUuid, FtpClientUuid}));

        pnpUuid = ParcelUuid.fromString("00001110-0000-1000-8000-00805F9B34FB");

        SimAccessUuid = ParcelUuid.fromString("00001104-0000-1000-8000-00805F9B34FB");
        SimAccessSecondaryUuid = ParcelUuid.fromString("00001107-0000-1000-8000-00805F9B34FB");
        syncUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{SimAccessUuid, SimAccessSecondaryUuid}));

        NetworkingUuid = ParcelUuid.fromString("00001102-0000-1000-8000-00805F9B34FB");

        SyncSecondaryUuid = ParcelUuid.fromString("00001134-0000-1000-8000-00805F9B34FB");
        SyncPrimaryUuid = ParcelUuid.fromString("00001132-0000-1000-8000-00805F9B34FB");
        SyncTertiaryUuid = ParcelUuid.fromString("00001133-0000-1000-8000-00805F9B34FB");
        messageAccessUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{SyncPrimaryUuid, SyncTertiaryUuid, SyncSecondaryUuid}));

        objectPushServerUuid = ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB");
        SapSecondaryUuid = ParcelUuid.fromString("00001106-0000-1000-8000-00805F9B34FB");
        ftpUuids = new HashSet<Parcelable>(Collections.singletonList(SapSecondaryUuid));

        opsUuid = ParcelUuid.fromString("00001105-0000-1000-8000-00805F9B34FB");
        objectPushUuids = new HashSet<Parcelable>(Collections.singletonList(opsUuid));

        objectPushClientUuid = ParcelUuid.fromString("00001115-0000-1000-8000-00805F9B34FB");
        panUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{HandsFreeAudioGatewayUuid, objectPushClientUuid, objectPushServerUuid}));

        pbapUuid = ParcelUuid.fromString("00001130-0000-1000-8000-00805F9B34FB");
        pbapClientUuid = ParcelUuid.fromString("0000112E-0000-1000-8000-00805F9B34FB");
        pbapServerUuid = ParcelUuid.fromString("0000112F-0000-1000-8000-00805F9B34FB");
        phoneBookAccessUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{pbapUuid, pbapServerUuid, pbapClientUuid}));

        BluetoothBaseUuid = ParcelUuid.fromString("00001200-0000-1000-8000-00805F9B34FB");

        hidUuid = ParcelUuid.fromString("00001123-0000-1000-8000-00805F9B34FB");

        audioSinkRefUuid = ParcelUuid.fromString("00001002-0000-1000-8000-00805F9B34FB");

        UnusedServiceUuidF0 = ParcelUuid.fromString("00001119-0000-1000-8000-00805F9B34FB");

        HidDeviceUuid = ParcelUuid.fromString("00001121-0000-1000-8000-00805F9B34FB");

        HearingAidUuid = ParcelUuid.fromString("0000112D-0000-1000-8000-00805F9B34FB");
        simAccessUuids = new HashSet<Parcelable>(Collections.singletonList(HearingAidUuid));

        sppUuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // profileIdOf never consults this set, so sppUuid (0x1101) still yields -1.
        unmappedUuidSet = new HashSet<Parcelable>(Collections.singletonList(sppUuid));

        BaseServiceClassUuid = ParcelUuid.fromString("00001000-0000-1000-8000-00805F9B34FB");

        mpsUuid = ParcelUuid.fromString("0000112A-0000-1000-8000-00805F9B34FB");
        mpsSecondaryUuid = ParcelUuid.fromString("0000112B-0000-1000-8000-00805F9B34FB");

        hfUuid = ParcelUuid.fromString("00001206-0000-1000-8000-00805F9B34FB");
        hfSecondaryUuid = ParcelUuid.fromString("00001205-0000-1000-8000-00805F9B34FB");

        pbapPceUuid = ParcelUuid.fromString("0000110F-0000-1000-8000-00805F9B34FB");
        // BasicPrintingRefUuid is listed twice. The HashSet keeps one copy, so the set holds 5
        // UUIDs, not 6.
        basicPrintingUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{BasicPrintingRefUuid, BasicPrintingRefUuid, BasicImagingUuid, HidDeviceUuid, basicPrintingUuid, hidUuid}));

        mapServerUuid = ParcelUuid.fromString("00001129-0000-1000-8000-00805F9B34FB");

        vdpSourceUuid = ParcelUuid.fromString("00001305-0000-1000-8000-00805F9B34FB");

        vdpSinkUuid = ParcelUuid.fromString("00001304-0000-1000-8000-00805F9B34FB");

        vdpUuid = ParcelUuid.fromString("00001303-0000-1000-8000-00805F9B34FB");
        videoDistributionUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{vdpUuid, vdpSinkUuid, vdpSourceUuid}));

        apuUuid = ParcelUuid.fromString("00001113-0000-1000-8000-00805F9B34FB");
        apuSecondaryUuid = ParcelUuid.fromString("00001114-0000-1000-8000-00805F9B34FB");

    }

    }
