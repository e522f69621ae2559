/*
 * Defines Android ParcelUuid constants for Bluetooth service UUIDs and groups some of them into
 * one HashSet per profile, so that a UUID reported by a device can be mapped to a profile id.
 * Every constant and set is assigned once in the static initializer, which finishes before
 * profileIdOf can run, so the method sees fully built sets. profileIdOf tests its argument against
 * the sets one after another and returns the id of the first that contains it;
 * BluetoothProfileNames.profileName then turns that id into text. Constants left out of the
 * checked sets, such as BatteryServiceUuid, map to -1.
 */
package app.bluetooth;

import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Abstract with only static members, so it serves as a holder used through the class name.
 */
public abstract class BluetoothUuids {

    /**
     * The HashSet fields are raw, public and not final, and each is filled with ParcelUuid
     * elements; any code can add to, remove from or replace a set, and that directly changes what
     * profileIdOf returns.
     */
    public static HashSet a2dpUuids;
    /**
     * Final constants: each is assigned exactly once in the static initializer, and the compiler
     * rejects reading one there before its assignment, which is why every set is built after the
     * constants it lists.
     */
    public static final ParcelUuid advancedAudioDistributionUuid;
    public static final ParcelUuid a2dpSourceUuid;
    public static final ParcelUuid publicBrowseRootUuid;
    public static final ParcelUuid audioSinkUuid;
    public static final ParcelUuid audioVideoUuidD;
    public static final ParcelUuid AvrcpControllerUuid;
    public static final ParcelUuid AvrcpTargetUuid;
    public static final ParcelUuid serviceDiscoveryServerUuid;
    public static final ParcelUuid directPrintingReferenceObjectsUuid;
    public static final ParcelUuid directPrintingUuid;
    public static final ParcelUuid basicPrintingUuid;
    public static final ParcelUuid BatteryServiceUuid;
    public static final ParcelUuid pnpInformationUuid;
    public static final ParcelUuid DialUpUuid;
    public static final ParcelUuid headsetUuid;
    public static final ParcelUuid imagingReferencedObjectsUuid;
    public static final ParcelUuid imagingResponderUuid;
    public static final ParcelUuid imagingAutomaticArchiveUuid;
    public static final ParcelUuid basicImagingUuid;
    public static final ParcelUuid commonIsdnAccessUuid;
    public static final ParcelUuid hidUuid;
    public static final ParcelUuid groupNetworkUuid;
    public static final ParcelUuid headsetAudioGatewayUuid;
    public static final ParcelUuid hcrScanUuid;
    public static final ParcelUuid hcrPrintUuid;
    public static final ParcelUuid faxUuid;
    public static final ParcelUuid simAccessUuid;
    public static final ParcelUuid upnpUuid;
    public static final ParcelUuid upnpIpUuid;
    public static final ParcelUuid reflectedUiUuid;
    public static final ParcelUuid printingStatusUuid;
    public static HashSet leAudioUuids;
    public static final ParcelUuid leAudioUuid;
    public static final ParcelUuid leBroadcastUuid;
    public static final ParcelUuid coordinatedSetUuid;
    public static HashSet messageAccessUuids;
    public static final ParcelUuid genericAudioUuid;
    public static final ParcelUuid lanAccessUuid;
    public static final ParcelUuid nullUuid;
    public static final ParcelUuid napUuid;
    public static final ParcelUuid genericFileTransferUuid;
    public static HashSet objectPushUuids;
    public static final ParcelUuid opsUuid;
    public static final ParcelUuid genericNetworkingUuid;
    public static HashSet panUuids;
    public static final ParcelUuid pbapClientUuid;
    public static final ParcelUuid pbapUuid;
    public static final ParcelUuid pbapServerUuid;
    public static final ParcelUuid genericTelephonyUuid;
    public static final ParcelUuid intercomUuid;
    public static final ParcelUuid browseGroupDescriptorUuid;
    public static final ParcelUuid hardcopyCableReplacementUuid;
    public static final ParcelUuid fileTransferUuid;
    public static final ParcelUuid cordlessTelephonyUuid;
    public static final ParcelUuid irmcSyncUuid;
    public static final ParcelUuid irmcSyncCommandUuid;
    public static HashSet syncUuids;
    public static final ParcelUuid handsFreeAudioGatewayUuid;
    public static final ParcelUuid handsFreeUuid;
    public static final ParcelUuid referencePrintingUuid;
    public static final ParcelUuid esdpUpnpL2capUuid;
    public static final ParcelUuid videoSourceUuid;
    public static final ParcelUuid vdpSinkUuid;
    public static final ParcelUuid esdpUpnpIpPanUuid;
    public static final ParcelUuid videoDistributionUuid;
    public static final ParcelUuid esdpUpnpIpLapUuid;
    public static final ParcelUuid messageAccessServerUuid;
    public static final ParcelUuid messageAccessProfileUuid;
    public static final ParcelUuid messageNotificationServerUuid;
    public static final ParcelUuid volumeControlUuid;
    public static final ParcelUuid panuUuid;
    public static final ParcelUuid sppUuid;
    public static final ParcelUuid avRemoteControlControllerUuid;
    public static final ParcelUuid videoConferencingGatewayUuid;
    public static final ParcelUuid udiMtUuid;
    public static final ParcelUuid udiTaUuid;
    public static final ParcelUuid wapUuid;
    public static final ParcelUuid wapClientUuid;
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

        // Each check calls HashSet.contains, which matches by hashCode and equals, so an equal
        // ParcelUuid built elsewhere matches the constant here; null matches no set and ends at
        // -1. The sets share no UUID, so the order of checks changes only how many lookups run,
        // not the result. Example: a ParcelUuid parsed from 0000111F-0000-1000-8000-00805F9B34FB
        // misses the A2DP, AVRCP, imaging, printing, dial-up and FTP sets, is found in
        // handsFreeUuids and returns 10.
        if (a2dpUuids.contains(parcelable)) {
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
        // leAudioUuids holds only leAudioUuid, so leBroadcastUuid, coordinatedSetUuid and
        // volumeControlUuid fall through every check and return -1.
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

        // Reached for null and for any UUID in none of the checked sets, including sppUuid, since
        // unmappedUuidSet is never tested here; profileName turns this -1 into null.
        return -1;
    }
    /**
     * Declared after profileIdOf yet usable in it, because method bodies may name fields declared
     * later and the static initializer assigns this set before any call can run.
     */
    public static HashSet avrcpUuids;



    static {

        //Advanced Audio Distribution Profile (A2DP)
        advancedAudioDistributionUuid = ParcelUuid.fromString("0000110D-0000-1000-8000-00805F9B34FB");
        // Every UUID here is the Bluetooth base UUID with a 16-bit short id in the first group, so
        // only those four hex digits differ between constants; ParcelUuid.fromString parses the
        // whole 128-bit text, and a malformed string would throw IllegalArgumentException and
        // leave the class unusable because its initializer failed.
        audioSinkUuid = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
        a2dpSourceUuid  = ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
        // Each set copies its array through Arrays.asList into a new HashSet, so its size is the
        // count of distinct UUIDs; a2dpUuids holds three, and any of them maps to id 1.
        a2dpUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{a2dpSourceUuid, audioSinkUuid, advancedAudioDistributionUuid}));

        audioVideoUuidD = ParcelUuid.fromString("0000112C-0000-1000-8000-00805F9B34FB");


        //	Audio/Video Remote Control Profile(AVRCP)
        AvrcpControllerUuid = ParcelUuid.fromString("0000110E-0000-1000-8000-00805F9B34FB");
        AvrcpTargetUuid = ParcelUuid.fromString("0000110C-0000-1000-8000-00805F9B34FB");
        // Only these two constants form the AVRCP set for id 2; avRemoteControlControllerUuid,
        // assigned further down, is not added and maps to -1.
        avrcpUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{AvrcpControllerUuid, AvrcpTargetUuid}));

        nullUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

        leAudioUuid =ParcelUuid.fromString("0000184E-0000-1000-8000-00805F9B34FB");
        // singletonList gives a fixed one-element list that the HashSet copies, so the set itself
        // can still be changed even though the list cannot.
        leAudioUuids = new HashSet<Parcelable>(Collections.singletonList(leAudioUuid));

        directPrintingReferenceObjectsUuid = ParcelUuid.fromString("00001120-0000-1000-8000-00805F9B34FB");
        leBroadcastUuid = ParcelUuid.fromString("0000184F-0000-1000-8000-00805F9B34FB");
        coordinatedSetUuid = ParcelUuid.fromString("00001846-0000-1000-8000-00805F9B34FB");
        volumeControlUuid = ParcelUuid.fromString("00001844-0000-1000-8000-00805F9B34FB");

        BatteryServiceUuid = ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB");

        basicPrintingUuid = ParcelUuid.fromString("00001122-0000-1000-8000-00805F9B34FB");
        browseGroupDescriptorUuid = ParcelUuid.fromString("00001001-0000-1000-8000-00805F9B34FB");
        commonIsdnAccessUuid = ParcelUuid.fromString("00001128-0000-1000-8000-00805F9B34FB");

        cordlessTelephonyUuid = ParcelUuid.fromString("00001109-0000-1000-8000-00805F9B34FB");
        DialUpUuid = ParcelUuid.fromString("00001103-0000-1000-8000-00805F9B34FB");
        dialUpNetworkUuids = new HashSet<Parcelable>(Collections.singletonList(DialUpUuid));

        directPrintingUuid = ParcelUuid.fromString("00001118-0000-1000-8000-00805F9B34FB");

        esdpUpnpIpLapUuid = ParcelUuid.fromString("00001301-0000-1000-8000-00805F9B34FB");

        esdpUpnpIpPanUuid = ParcelUuid.fromString("00001300-0000-1000-8000-00805F9B34FB");

        esdpUpnpL2capUuid = ParcelUuid.fromString("00001302-0000-1000-8000-00805F9B34FB");

        faxUuid = ParcelUuid.fromString("00001111-0000-1000-8000-00805F9B34FB");
        groupNetworkUuid = ParcelUuid.fromString("00001117-0000-1000-8000-00805F9B34FB");

        genericAudioUuid = ParcelUuid.fromString("00001203-0000-1000-8000-00805F9B34FB");

        genericFileTransferUuid = ParcelUuid.fromString("00001202-0000-1000-8000-00805F9B34FB");

        genericNetworkingUuid = ParcelUuid.fromString("00001201-0000-1000-8000-00805F9B34FB");

        genericTelephonyUuid = ParcelUuid.fromString("00001204-0000-1000-8000-00805F9B34FB");

        hcrPrintUuid = ParcelUuid.fromString("00001126-0000-1000-8000-00805F9B34FB");

        hcrScanUuid = ParcelUuid.fromString("00001127-0000-1000-8000-00805F9B34FB");
        handsFreeUuid = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");

        handsFreeAudioGatewayUuid = ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");
        // Both the hands-free unit and its audio gateway map to id 10, so the returned id does not
        // tell the two roles apart.
        handsFreeUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{handsFreeUuid, handsFreeAudioGatewayUuid}));

        hardcopyCableReplacementUuid = ParcelUuid.fromString("00001125-0000-1000-8000-00805F9B34FB");

        headsetUuid = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");

        headsetAudioGatewayUuid = ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");

        // Built only after both of its constants above are assigned; either member maps to id 13.
        headsetUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{headsetUuid, headsetAudioGatewayUuid}));

        hidUuid = ParcelUuid.fromString("00001124-0000-1000-8000-00805F9B34FB");

        basicImagingUuid = ParcelUuid.fromString("0000111A-0000-1000-8000-00805F9B34FB");
        imagingAutomaticArchiveUuid = ParcelUuid.fromString("0000111C-0000-1000-8000-00805F9B34FB");
        imagingReferencedObjectsUuid = ParcelUuid.fromString("0000111D-0000-1000-8000-00805F9B34FB");
        imagingResponderUuid = ParcelUuid.fromString("0000111B-0000-1000-8000-00805F9B34FB");
        // All four imaging UUIDs map to id 3 through this set.
        basicImagingUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{basicImagingUuid, imagingResponderUuid, imagingAutomaticArchiveUuid, imagingReferencedObjectsUuid}));

        intercomUuid = ParcelUuid.fromString("00001110-0000-1000-8000-00805F9B34FB");

        irmcSyncUuid = ParcelUuid.fromString("00001104-0000-1000-8000-00805F9B34FB");
        irmcSyncCommandUuid = ParcelUuid.fromString("00001107-0000-1000-8000-00805F9B34FB");
        // Both IrMC sync constants map to id 23.
        syncUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{irmcSyncUuid, irmcSyncCommandUuid}));

        lanAccessUuid = ParcelUuid.fromString("00001102-0000-1000-8000-00805F9B34FB");

        messageAccessProfileUuid = ParcelUuid.fromString("00001134-0000-1000-8000-00805F9B34FB");
        messageAccessServerUuid = ParcelUuid.fromString("00001132-0000-1000-8000-00805F9B34FB");
        messageNotificationServerUuid = ParcelUuid.fromString("00001133-0000-1000-8000-00805F9B34FB");
        // The three message access UUIDs map to id 15.
        messageAccessUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{messageAccessServerUuid, messageNotificationServerUuid, messageAccessProfileUuid}));

        napUuid = ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB");
        fileTransferUuid = ParcelUuid.fromString("00001106-0000-1000-8000-00805F9B34FB");
        ftpUuids = new HashSet<Parcelable>(Collections.singletonList(fileTransferUuid));

        opsUuid = ParcelUuid.fromString("00001105-0000-1000-8000-00805F9B34FB");
        objectPushUuids = new HashSet<Parcelable>(Collections.singletonList(opsUuid));

        panuUuid = ParcelUuid.fromString("00001115-0000-1000-8000-00805F9B34FB");
        // Uses groupNetworkUuid, assigned much earlier, and napUuid just above; moving this line
        // above either assignment fails to compile because the fields are final. All three map to
        // id 19.
        panUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{groupNetworkUuid, panuUuid, napUuid}));

        pbapUuid = ParcelUuid.fromString("00001130-0000-1000-8000-00805F9B34FB");
        pbapClientUuid = ParcelUuid.fromString("0000112E-0000-1000-8000-00805F9B34FB");
        pbapServerUuid = ParcelUuid.fromString("0000112F-0000-1000-8000-00805F9B34FB");
        // The three phone book UUIDs map to id 18.
        phoneBookAccessUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{pbapUuid, pbapServerUuid, pbapClientUuid}));

        pnpInformationUuid = ParcelUuid.fromString("00001200-0000-1000-8000-00805F9B34FB");

        printingStatusUuid = ParcelUuid.fromString("00001123-0000-1000-8000-00805F9B34FB");

        publicBrowseRootUuid = ParcelUuid.fromString("00001002-0000-1000-8000-00805F9B34FB");

        referencePrintingUuid = ParcelUuid.fromString("00001119-0000-1000-8000-00805F9B34FB");

        reflectedUiUuid = ParcelUuid.fromString("00001121-0000-1000-8000-00805F9B34FB");

        simAccessUuid = ParcelUuid.fromString("0000112D-0000-1000-8000-00805F9B34FB");
        simAccessUuids = new HashSet<Parcelable>(Collections.singletonList(simAccessUuid));

        sppUuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // sppUuid goes into unmappedUuidSet, which profileIdOf never consults, so it returns -1.
        unmappedUuidSet = new HashSet<Parcelable>(Collections.singletonList(sppUuid));

        serviceDiscoveryServerUuid = ParcelUuid.fromString("00001000-0000-1000-8000-00805F9B34FB");

        udiMtUuid = ParcelUuid.fromString("0000112A-0000-1000-8000-00805F9B34FB");
        udiTaUuid = ParcelUuid.fromString("0000112B-0000-1000-8000-00805F9B34FB");

        upnpIpUuid = ParcelUuid.fromString("00001206-0000-1000-8000-00805F9B34FB");
        upnpUuid = ParcelUuid.fromString("00001205-0000-1000-8000-00805F9B34FB");

        avRemoteControlControllerUuid = ParcelUuid.fromString("0000110F-0000-1000-8000-00805F9B34FB");
        // directPrintingUuid is listed twice. The HashSet keeps one copy, so the set holds 5
        // UUIDs, not 6.
        basicPrintingUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{directPrintingUuid, directPrintingUuid, directPrintingReferenceObjectsUuid, reflectedUiUuid, basicPrintingUuid, printingStatusUuid}));

        // Belongs to no set, so profileIdOf returns -1 for it.
        videoConferencingGatewayUuid = ParcelUuid.fromString("00001129-0000-1000-8000-00805F9B34FB");

        videoDistributionUuid = ParcelUuid.fromString("00001305-0000-1000-8000-00805F9B34FB");

        vdpSinkUuid = ParcelUuid.fromString("00001304-0000-1000-8000-00805F9B34FB");

        videoSourceUuid = ParcelUuid.fromString("00001303-0000-1000-8000-00805F9B34FB");
        // Built after its three constants above; each maps to id 24.
        videoDistributionUuids = new HashSet<Parcelable>(Arrays.asList(new ParcelUuid[]{videoSourceUuid, vdpSinkUuid, videoDistributionUuid}));

        // The WAP constants close the block and join no set, so profileIdOf returns -1 for both.
        wapUuid = ParcelUuid.fromString("00001113-0000-1000-8000-00805F9B34FB");
        wapClientUuid = ParcelUuid.fromString("00001114-0000-1000-8000-00805F9B34FB");

    }

    }
