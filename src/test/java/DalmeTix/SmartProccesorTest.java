package DalmeTix;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Result;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SMART jobs (table, values, names, temperature history) through SmartProccesor on the source disk of the AHCI
 * stand-in (stubs/native/AHCI.c), then the parsing rules and the name lookup branches.
 */
public class SmartProccesorTest
{
    /**
     * An lspci entry for one AHCI controller, followed by its memory range line.
     */
    private static final String LSPCI = "00:1f.2 SATA controller: Intel Corporation 7 Series/C210 Series Chipset Family 6-port SATA Controller [AHCI mode] (rev 04) (prog-if 01 [AHCI 1.0])\n"
            + "\tMemory at f7d16000 (32-bit, non-prefetchable) [size=2K]\n";

    /**
     * Exposes CreateController so the test can build the controller straight from LSPCI.
     */
    private static final class Recognizer extends DQ77KBRecognizer
    {
        AHCIController Create()
        {
            return (AHCIController) CreateController(AHCI_CONTROLLER_PHRAZE, LSPCI, PortCommutation.SATA);
        }
    }

    /**
     * The source disk (port 0) of a stand-in controller with the given settings: pairs of name (AHCI_STUB_ without
     * the port number) and value.
     */
    private static AHCIDisk Disk(String... settings)
    {
        // Clears settings left from the previous Disk call.
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("AHCI_STUB_"))
            {
                System.clearProperty(name);
            }
        }
        for (int i = 0; i < settings.length; i += 2)
        {
            // The port number is appended: "MODEL" becomes AHCI_STUB_MODEL0.
            System.setProperty("AHCI_STUB_" + settings[i] + "0", settings[i + 1]);
        }
        AHCIDisk disk = new Recognizer().Create().FindSourceDisk();
        assertNotNull(disk);
        return disk;
    }

    private static AHCIDisk Ssd(String model)
    {
        // ROTATION 1 is the ATA rate of a non-rotating medium; Hdd leaves it unset.
        return Disk("MODEL", model, "ROTATION", "1");
    }

    private static AHCIDisk Hdd(String model)
    {
        return Disk("MODEL", model);
    }

    /**
     * A SMART sector (READ DATA or READ THRESHOLDS): attribute records of 12 bytes from byte 2.
     */
    private static byte[] Sector(int[]... records)
    {
        byte[] sector = new byte[512];
        for (int i = 0; i < records.length; i++)
        {
            for (int b = 0; b < records[i].length; b++)
            {
                // Record i starts at byte 2 + 12 * i, e.g. record 2 at byte 26.
                sector[2 + 12 * i + b] = (byte) records[i][b];
            }
        }
        return sector;
    }

    //region -- jobs --

    @Test
    public void ReadsTheSmartTableOfADisk()
    {
        // Each entry reads id:value:worst:raw:threshold, e.g. attribute 5 has value 180, worst
        // 190, raw 12 and threshold 140.
        AHCIDisk disk = Disk("MODEL", "WDC WD10EZEX-00BN5A0",
                "SMART_ATTRS", "1:200:200:0:51,5:180:190:12:140,9:99:99:1234:0,194:112:100:35:0,197:20:20:300:30");

        Result table = SmartProccesor.SmartTable(disk);
        assertTrue(table.OK());
        String[] lines = table.Text().split("\r\n");
        assertTrue(Pattern.matches("ID\\s+Attribute\\s+Value\\s+Worst\\s+Threshold\\s+Raw\\s+Status\\s*", lines[0]), lines[0]);
        // One header line plus the five attributes.
        assertEquals(6, lines.length);
        assertTrue(Pattern.matches("5\\s+Reallocated sectors count\\s+180\\s+190\\s+140\\s+12\\s+OK\\s*", lines[2]), lines[2]);
        assertTrue(Pattern.matches("194\\s+HDA Temperature\\s+112\\s+100\\s+0\\s+35\\s+OK\\s*", lines[4]), lines[4]);
        // Value 20 is below threshold 30, hence Fail; 180 over 140 and 112 over 0 are OK.
        assertTrue(Pattern.matches("197\\s+Current pending sectors\\s+20\\s+20\\s+30\\s+300\\s+Fail\\s*", lines[5]), lines[5]);

        assertEquals(180, SmartProccesor.SmartAttributeValue(disk, 5).Number());
        assertEquals(190, SmartProccesor.SmartAttributeWorst(disk, 5).Number());
        assertEquals(1234, SmartProccesor.SmartAttributeRaw(disk, 9).Number());
        assertEquals(140, SmartProccesor.SmartAttributeThreshold(disk, 5).Number());
        // Attribute 3 is not in the table, so neither its value nor its threshold is OK.
        assertFalse(SmartProccesor.SmartAttributeValue(disk, 3).OK());
        assertFalse(SmartProccesor.SmartAttributeThreshold(disk, 3).OK());

        SmartTableHolder holder = SmartTableHolder.CreateForDisk(disk);
        // The holder's arrays are indexed by attribute id, and ids that are absent hold -1.
        assertEquals(197, holder.SmartAttributesId()[197]);
        assertEquals(300, holder.SmartRawValues()[197]);
        assertEquals(30, holder.SmartThresholds()[197]);
        assertEquals(-1, holder.SmartAttributesId()[3]);
    }

    @Test
    public void NamesAttributesByDriveFamilyAndModel()
    {
        AHCIDisk samsung = Ssd("Samsung SSD 850 EVO 250GB");
        // the JSON entry of the model, then the name map of the family, then the general name
        assertEquals("POR Recovery Count", SmartProccesor.GetSmartAttributeName(samsung, 235));
        assertEquals("SATA PHY error count", SmartProccesor.GetSmartAttributeName(samsung, 234));
        assertEquals("CRC Error Count", SmartProccesor.GetSmartAttributeName(samsung, 199));
        assertEquals("Used reserved block count", SmartProccesor.GetSmartAttributeName(samsung, 179));
        assertEquals("SSD life left", SmartProccesor.GetSmartAttributeName(samsung, 231));

        AHCIDisk apacer = Ssd("Apacer AS340 120GB");
        assertEquals("Lifetime Left", SmartProccesor.GetSmartAttributeName(apacer, 231));
        assertEquals("Vendor specific", SmartProccesor.GetSmartAttributeName(apacer, 251));

        AHCIDisk seagate = Hdd("ST3000DM001-1CH166");
        assertEquals("Runtime bad block", SmartProccesor.GetSmartAttributeName(seagate, 183));
        assertEquals("HDD temperature", SmartProccesor.GetSmartAttributeName(seagate, 231));
        assertEquals("Ultra ATA CRC Error Rate", SmartProccesor.GetSmartAttributeName(seagate, 199));
        // vendor-specific ids of a hard disk
        assertEquals("Vendor specific", SmartProccesor.GetSmartAttributeName(seagate, 185));
        assertEquals("Vendor specific", SmartProccesor.GetSmartAttributeName(seagate, 170));
        // The same id 183 gets another name on this family than on the Seagate.
        assertEquals("SATA downshift count", SmartProccesor.GetSmartAttributeName(Hdd("WDC WD10EZEX-00BN5A0"), 183));
    }

    @Test
    public void ReadsTheSctTemperatureHistory()
    {
        // Four samples, one every 5 minutes.
        AHCIDisk disk = Disk("TEMP_HISTORY", "30,31,32,40", "TEMP_INTERVAL", "5");

        Result history = SmartProccesor.SmartHDATemperatureHistory(disk);
        assertTrue(history.OK());
        byte[] table = history.Bytes();
        assertEquals(512, table.length);
        assertEquals(2, table[0]);  // format version
        assertEquals(5, table[2]);  // sampling period, minutes
        assertEquals(4, table[30]); // history size
        // The samples start at byte 34 of the SCT table.
        assertArrayEquals(new byte[]{30, 31, 32, 40}, Arrays.copyOfRange(table, 34, 38));

        assertFalse(SmartProccesor.SmartHDATemperatureHistory(Disk("SCT", "0")).OK());
    }

    @Test
    public void SmartSwitchedOffIsSwitchedOnForTheReadAndUnsupportedGivesNoTable()
    {
        // SmartSupported() is IDENTIFY word 85 bit 0: SmartProccesor switches SMART on for the read, then off again
        AHCIDisk off = Disk("SMART", "off");
        assertFalse(off.SmartSupported());
        assertTrue(SmartProccesor.SmartTable(off).OK());
        assertTrue(SmartProccesor.SmartAttributeValue(off, 9).OK());
        // A fresh IDENTIFY after the reads still shows SMART off, so it was switched off again.
        assertFalse(new AHCIDisk(off.Channel(), off.Channel().IdentifyDevice(ATADeviceLocation.dlMaster, 5000).DeviceInfo()).SmartSupported());

        // not supported: SmartProccesor switches SMART on, which the disk refuses
        AHCIDisk none = Disk("SMART", "none");
        assertFalse(none.SmartSupported());
        assertFalse(SmartProccesor.SmartTable(none).OK());
        assertFalse(SmartProccesor.SmartAttributeRaw(none, 9).OK());
        assertFalse(SmartProccesor.SmartHDATemperatureHistory(none).OK());
    }

    //endregion

    //region -- parsing rules --

    @Test
    public void TableRecordsAreTwelveBytesAndThresholdsGoByTheDataIds()
    {
        // Layout: id, two flag bytes, value, worst, six raw bytes and one more byte, 12 in all.
        byte[] data = Sector(new int[]{1, 0x0F, 0, 100, 99, 1, 0, 0, 0, 0, 0, 0},
                             new int[]{9, 0x32, 0, 98, 97, 0x34, 0x12, 0, 0, 0, 0, 0},
                             new int[]{241, 0x32, 0, 100, 100, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0xFF});
        // Threshold records are id and threshold, matched to the data records by id and not by
        // slot.
        byte[] thresholds = Sector(new int[]{1, 51}, new int[]{9, 0}, new int[]{241, 7});

        SmartTableHolder holder = SmartProccesor.GetSmartTableHolder(data, thresholds);
        assertEquals(9, holder.SmartAttributesId()[9]);
        assertEquals(98, holder.SmartNormalizedValues()[9]);
        assertEquals(97, holder.SmartWorstValues()[9]);
        // raw: 6 bytes, low byte first; the 12th byte of a record is not part of it
        assertEquals(0x1234, holder.SmartRawValues()[9]);
        assertEquals(0x010203040506L, holder.SmartRawValues()[241]);
        assertEquals(51, holder.SmartThresholds()[1]);
        // A threshold of 0 is stored as 0, while an id that is absent (2) gets -1.
        assertEquals(0, holder.SmartThresholds()[9]);
        assertEquals(7, holder.SmartThresholds()[241]);
        assertEquals(-1, holder.SmartAttributesId()[2]);
        assertEquals(-1, holder.SmartThresholds()[2]);
    }

    @Test
    public void EmptySlotIsSkippedAndAnEmptyTableGivesNothing()
    {
        byte[] data = Sector(new int[]{5, 0, 0, 100, 100},
                             new int[]{0},
                             new int[]{9, 0, 0, 90, 90, 1});
        byte[] thresholds = Sector(new int[]{5, 36}, new int[]{0}, new int[]{9, 11});

        SmartTableHolder holder = SmartProccesor.GetSmartTableHolder(data, thresholds);
        assertEquals(5, holder.SmartAttributesId()[5]);
        assertEquals(9, holder.SmartAttributesId()[9]);
        assertEquals(90, holder.SmartNormalizedValues()[9]);
        assertEquals(1, holder.SmartRawValues()[9]);
        assertEquals(11, holder.SmartThresholds()[9]);

        // All-zero sectors give no holder, and so does data shorter than a sector.
        assertNull(SmartProccesor.GetSmartTableHolder(new byte[512], new byte[512]));
        assertNull(SmartProccesor.GetSmartTableHolder(new byte[0], new byte[512]));
    }

    @Test
    public void RawValueOfAnAttributeIsReadFromItsOwnRecord()
    {
        // raw bytes equal to attribute ids must not be taken for records, and an empty slot is skipped
        AHCIDisk disk = Disk("SMART_ATTRS", "9:99:99:9:0,0:0:0:0:0,12:100:100:12:0,194:35:45:12:0");

        assertEquals(9, SmartProccesor.SmartAttributeRaw(disk, 9).Number());
        assertEquals(12, SmartProccesor.SmartAttributeRaw(disk, 12).Number());
        assertEquals(12, SmartProccesor.SmartAttributeRaw(disk, 194).Number());
        assertEquals(35, SmartProccesor.SmartAttributeValue(disk, 194).Number());
    }

    //endregion

    //region -- name lookup branches --

    @Test
    public void NameFallsBackToTheUnknownAttributeString()
    {
        AHCIDisk disk = Hdd("HGST HUS724040ALA640");
        // Id 14 has no name anywhere, which gives the general fallback.
        assertEquals("Unknown attribute", SmartProccesor.GetSmartAttributeName(disk, 14));
        // a family-only id on another family has no name, and the table leaves it out
        assertNull(SmartProccesor.GetSmartAttributeName(disk, 160));
        assertNull(SmartProccesor.GetSmartAttributeName(Ssd("Samsung SSD 850 EVO 250GB"), 164));
    }

    //endregion
}
