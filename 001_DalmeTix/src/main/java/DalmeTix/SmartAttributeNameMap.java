/*
 * Translates a SMART attribute key string into a readable English description through one static
 * lookup table. The table is filled once in the class's static initializer and afterwards is only
 * read by the single public method Get. Get checks its argument, looks the key up by exact string
 * match, and returns the text from Strings.Get when the key is absent. Keys join a fixed prefix
 * with an attribute number, sometimes adding a drive-kind marker or a suffix naming a drive
 * family, so callers must build the exact variant they want. No fallback from a suffixed key to
 * its plain number is attempted.
 */
package DalmeTix;

import Common.Strings;

import com.google.common.base.Preconditions;

import java.util.HashMap;

/**
 * Holds no instance state; everything is static, so callers use SmartAttributeNameMap.Get directly
 * and never need an instance.
 */
public class SmartAttributeNameMap {
    //Статическая информация
    //Smart
    private static final HashMap<String, String> __AttributesMap;
    static {
        // Filled before any call to Get can run, because the static initializer completes before
        // the class's static methods are used. HashMap keeps one value per key, so a later put
        // with an existing key would silently replace the earlier description.
        __AttributesMap = new HashMap<String, String>();

        // This entry uses a word rather than a number after the prefix, so it is reached only by
        // passing exactly SMARTAttribute_VendorSpecific.
        __AttributesMap.put("SMARTAttribute_VendorSpecific", "Vendor specific");
        // Plain entries are keyed by the prefix plus the decimal attribute number with no padding.
        // Attribute 1 is SMARTAttribute_1, not SMARTAttribute_001, and a padded key would miss and
        // get the unknown-attribute text.
        __AttributesMap.put("SMARTAttribute_1", "Read error rate");
        __AttributesMap.put("SMARTAttribute_2", "Throughput performance");
        __AttributesMap.put("SMARTAttribute_3", "Spin up time");
        __AttributesMap.put("SMARTAttribute_4", "Number of spin-up times");
        __AttributesMap.put("SMARTAttribute_5", "Reallocated sectors count");
        __AttributesMap.put("SMARTAttribute_6", "Read channel margin");
        __AttributesMap.put("SMARTAttribute_7", "Seek error rate");
        __AttributesMap.put("SMARTAttribute_8", "Seek performance");
        __AttributesMap.put("SMARTAttribute_9", "Power-on time");
        __AttributesMap.put("SMARTAttribute_10", "Spin-up retries");
        __AttributesMap.put("SMARTAttribute_11", "Calibration retries");
        __AttributesMap.put("SMARTAttribute_12", "Power Cycles");
        __AttributesMap.put("SMARTAttribute_13", "Soft read error rate");
        __AttributesMap.put("SMARTAttribute_18", "Head Health Self Assessment");
        __AttributesMap.put("SMARTAttribute_99", "Average FHC (all heads)");
        __AttributesMap.put("SMARTAttribute_100", "Minimum FHC");
        __AttributesMap.put("SMARTAttribute_101", "Maximum FHC");
        // A number may have only suffixed keys, as here. The bare SMARTAttribute_148 is then not
        // in the table, and Get returns the unknown-attribute text for it.
        __AttributesMap.put("SMARTAttribute_148_SsdKingston", "Vendor unique");
        __AttributesMap.put("SMARTAttribute_149_SsdKingston", "Vendor unique");
        __AttributesMap.put("SMARTAttribute_167_SsdKingston", "Vendor unique");
        __AttributesMap.put("SMARTAttribute_169_SsdKingston", "Vendor unique");
        // Number 184 has this plain key and two suffixed variants further down with different
        // wording, so the text shown depends entirely on which exact key the caller passes.
        __AttributesMap.put("SMARTAttribute_184", "End to End Error");
        __AttributesMap.put("SMARTAttribute_187", "Reported Uncorrectable");
        __AttributesMap.put("SMARTAttribute_188", "Command Time Out");
        __AttributesMap.put("SMARTAttribute_189", "High Fly Writes");
        __AttributesMap.put("SMARTAttribute_190", "Airflow Temperature");
        __AttributesMap.put("SMARTAttribute_191", "G-Sensor trigger rate");
        __AttributesMap.put("SMARTAttribute_192", "Power-off retract count");
        __AttributesMap.put("SMARTAttribute_193", "Load/unload cycle count");
        __AttributesMap.put("SMARTAttribute_194", "HDA Temperature");
        __AttributesMap.put("SMARTAttribute_195", "Hardware ECC recovered");
        __AttributesMap.put("SMARTAttribute_196", "Reallocate event count");
        __AttributesMap.put("SMARTAttribute_197", "Current pending sectors");
        __AttributesMap.put("SMARTAttribute_198", "Offline scan UNC sectors");
        __AttributesMap.put("SMARTAttribute_199", "Ultra ATA CRC Error Rate");
        __AttributesMap.put("SMARTAttribute_200", "Write error rate at preamp");
        __AttributesMap.put("SMARTAttribute_201", "Off Track Read Errors");
        __AttributesMap.put("SMARTAttribute_202", "DAM Read Errors");
        __AttributesMap.put("SMARTAttribute_203", "ECC Read Errors");
        __AttributesMap.put("SMARTAttribute_204", "Soft ECC Corrections");
        __AttributesMap.put("SMARTAttribute_205", "Thermal Aspirates");
        __AttributesMap.put("SMARTAttribute_207", "High Current Spin-Up");
        __AttributesMap.put("SMARTAttribute_208", "Spin Buzz");
        __AttributesMap.put("SMARTAttribute_209", "Off Line Seek Performance");
        __AttributesMap.put("SMARTAttribute_210", "Vibration during Write");
        __AttributesMap.put("SMARTAttribute_211", "Vibration during Read");
        __AttributesMap.put("SMARTAttribute_212", "Shock during Write");
        __AttributesMap.put("SMARTAttribute_220", "Disk shift");
        __AttributesMap.put("SMARTAttribute_221", "G-Sensor shock conuter");
        __AttributesMap.put("SMARTAttribute_222", "Loaded hours");
        __AttributesMap.put("SMARTAttribute_223", "Load retry count");
        __AttributesMap.put("SMARTAttribute_224", "Load friction");
        __AttributesMap.put("SMARTAttribute_225", "Load cycle count");
        __AttributesMap.put("SMARTAttribute_226", "Load-in time");
        __AttributesMap.put("SMARTAttribute_227", "Torque amplification");
        __AttributesMap.put("SMARTAttribute_229", "Fly height measurement");
        __AttributesMap.put("SMARTAttribute_230", "GMR head amplitude");
        __AttributesMap.put("SMARTAttribute_254", "Free fall event");

        // From here most numbers carry several suffixed keys with differing meanings. For number
        // 160 the three suffixes give three different descriptions, and the caller's chosen suffix
        // alone decides which one is returned. The bare SMARTAttribute_160 has no entry.
        __AttributesMap.put("SMARTAttribute_160_SsdTranscend", "Uncorrectable sectors during read/write operations");
        __AttributesMap.put("SMARTAttribute_160_SsdIntenso", "Uncorrectable sectors count when read/write");
        __AttributesMap.put("SMARTAttribute_160_SsdKingston", "Reported UECC (uncorrectable) errors");
        __AttributesMap.put("SMARTAttribute_161_SsdTranscend", "Number of valid spare blocks");
        __AttributesMap.put("SMARTAttribute_161_SsdIntenso", "Number of valid spare blocks");
        __AttributesMap.put("SMARTAttribute_161_SsdSiliconPower", "Number of valid spare blocks");
        __AttributesMap.put("SMARTAttribute_161_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_161_SsdKingston", "Available reserved space");
        __AttributesMap.put("SMARTAttribute_163_SsdTranscend", "Number of initial invalid blocks");
        __AttributesMap.put("SMARTAttribute_163_SsdIntenso", "Number of initial invalid blocks");
        __AttributesMap.put("SMARTAttribute_163_SsdSiliconPower", "Number of initial invalid blocks");


        __AttributesMap.put("SMARTAttribute_164_SsdTranscend", "Total erase count");
        __AttributesMap.put("SMARTAttribute_164_SsdIntenso", "Total erase count");
        __AttributesMap.put("SMARTAttribute_164_SsdApacer", "Total erase count");
        __AttributesMap.put("SMARTAttribute_164_SsdSiliconPower", "Total erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdSandisk", "Total write/erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdWd", "Block erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdTranscend", "Maximum erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdIntenso", "Maximum erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdApacer", "Maximum erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdSiliconPower", "Maximum erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdSandisk", "Minimum write/erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdTranscend", "Minimum erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdIntenso", "Minimum erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdApacer", "Minimum erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdSiliconPower", "Minimum erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdWd", "Minimum PE cycles");
        __AttributesMap.put("SMARTAttribute_167_SsdSandisk", "Minimum bad block/die");
        __AttributesMap.put("SMARTAttribute_167_SsdTranscend", "Average erase count");
        __AttributesMap.put("SMARTAttribute_167_SsdIntenso", "Average erase count");
        __AttributesMap.put("SMARTAttribute_167_SsdApacer", "Average erase count");
        __AttributesMap.put("SMARTAttribute_167_SsdSiliconPower", "Average erase count");
        __AttributesMap.put("SMARTAttribute_167_SsdToshiba", "SSD protect mode");
        __AttributesMap.put("SMARTAttribute_167_SsdHP", "SSD protect mode");
        __AttributesMap.put("SMARTAttribute_167_SsdWd", "Maximum bad blocks per die");
        __AttributesMap.put("SMARTAttribute_168_SsdSandisk", "Maximum erase count");
        // Both a plain and suffixed keys exist for 168. SMARTAttribute_168 gives SATA PHY error
        // count, while each suffixed variant returns its own, different description.
        __AttributesMap.put("SMARTAttribute_168", "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_168_SsdSiliconPower", "Max erase count of spec");
        __AttributesMap.put("SMARTAttribute_169_SsdSandisk", "Total bad block");
        __AttributesMap.put("SMARTAttribute_169_SsdIntenso", "Remain life");
        __AttributesMap.put("SMARTAttribute_169_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_169_SsdSiliconPower", "Remain life");
        __AttributesMap.put("SMARTAttribute_169_SsdToshiba", "Total bad sectors count");
        __AttributesMap.put("SMARTAttribute_169_SsdWd", "Total bad blocks");
        __AttributesMap.put("SMARTAttribute_169_SsdHP", "Bad block count");
        __AttributesMap.put("SMARTAttribute_169_SsdTranscend", "Remain life");
        __AttributesMap.put("SMARTAttribute_170_SsdIntel", "Available reserved space");
        __AttributesMap.put("SMARTAttribute_170_SsdKingston", "Bad block count");
        __AttributesMap.put("SMARTAttribute_170_SsdSandisk", "Grown bad block");
        // Some keys put a drive-kind marker before the number instead of a suffix after it.
        // SMARTAttribute_SSD_171 is listed but SMARTAttribute_171 is not, so the marker form must
        // be used to reach this description.
        __AttributesMap.put("SMARTAttribute_SSD_171", "Program fail count");
        __AttributesMap.put("SMARTAttribute_SSD_172", "Erase fail count");
        __AttributesMap.put("SMARTAttribute_173_SsdSandisk", "Average erase count");
        __AttributesMap.put("SMARTAttribute_173_SsdKingston", "Erase count");
        __AttributesMap.put("SMARTAttribute_173_SsdCrucial", "Average block-erase count");
        __AttributesMap.put("SMARTAttribute_173_SsdToshiba", "Erase count");
        __AttributesMap.put("SMARTAttribute_SSD_174", "Unexpected power loss count");
        __AttributesMap.put("SMARTAttribute_SSD_175", "Program fail count");
        __AttributesMap.put("SMARTAttribute_175_SsdKingston", "Bad cluster table count");
        __AttributesMap.put("SMARTAttribute_175_SsdSiliconPower", "Program fail count in worst die");
        __AttributesMap.put("SMARTAttribute_176_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_176_SsdSiliconPower", "Erase fail count in worst die");
        __AttributesMap.put("SMARTAttribute_176_SsdIntenso", "Erase fail count in worst die");
        __AttributesMap.put("SMARTAttribute_177", "Wear leveling count");
        __AttributesMap.put("SMARTAttribute_177_SsdApacer", "Vendor specific");
        // One key joins three numbers. A lookup for any single number among them, such as
        // SMARTAttribute_178, does not reach this description, because only the exact joined
        // string matches.
        __AttributesMap.put("SMARTAttribute_178_179_180", "Used reserved block count");
        __AttributesMap.put("SMARTAttribute_178_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_SSD_181", "Program fail count");
        __AttributesMap.put("SMARTAttribute_SSD_182", "Erase fail count");
        __AttributesMap.put("SMARTAttribute_183_SsdSamsung", "Runtime bad count");
        __AttributesMap.put("SMARTAttribute_183_SsdIntel", "SATA downshift count");
        __AttributesMap.put("SMARTAttribute_183_Wdm", "SATA downshift count");
        __AttributesMap.put("SMARTAttribute_183_SsdCrucial", "SATA interfase downshift");
        __AttributesMap.put("SMARTAttribute_183_SeagateSt3", "Runtime bad block");
        __AttributesMap.put("SMARTAttribute_183_WD100", "Runtime bad block");
        __AttributesMap.put("SMARTAttribute_183_SeagatePost2010", "Runtime bad block");
        __AttributesMap.put("SMARTAttribute_184_SsdKingston", "Reported I/O error count");
        __AttributesMap.put("SMARTAttribute_184_SsdIntel", "End-to-End error detection count");
        __AttributesMap.put("SMARTAttribute_196_SsdSiliconPower", "Reallocation event count");
        __AttributesMap.put("SMARTAttribute_197_SsdSiliconPower", "Current pending sector count");
        __AttributesMap.put("SMARTAttribute_206", "Flying height");
        __AttributesMap.put("SMARTAttribute_212_SsdSandisk", "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_218_SsdKingston", "CRC error count");
        __AttributesMap.put("SMARTAttribute_228", "Timed workload timer");
        // Number 231 exists only in the two marker forms, which give different descriptions. The
        // caller must know the drive kind before building the key, or it gets the
        // unknown-attribute text.
        __AttributesMap.put("SMARTAttribute_SSD_231", "SSD life left");
        __AttributesMap.put("SMARTAttribute_HDD_231", "HDD temperature");
        __AttributesMap.put("SMARTAttribute_232", "Available reserved space");
        __AttributesMap.put("SMARTAttribute_233", "Media wearout indicator");
        __AttributesMap.put("SMARTAttribute_233_SsdKingston", "Lifetime writes to flash");


        __AttributesMap.put("SMARTAttribute_234_SsdSandisk", "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_234_SsdIntel", "Thermal throttle status");
        __AttributesMap.put("SMARTAttribute_234_SsdSamsung", "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_235_SsdSamsung", "Power recovery count");
        __AttributesMap.put("SMARTAttribute_235_SsdKingston", "Power fail backup health");
        // Numbers 241 and 242 have both plain and suffixed keys with different wording. The plain
        // description is returned unless the caller appends the suffix.
        __AttributesMap.put("SMARTAttribute_240", "Head flying hours");
        __AttributesMap.put("SMARTAttribute_241", "Total LBAs written");
        __AttributesMap.put("SMARTAttribute_242", "Total LBAs read");
        __AttributesMap.put("SMARTAttribute_241_SsdKingston", "Host write");
        __AttributesMap.put("SMARTAttribute_242_SsdKingston", "Host read");
        __AttributesMap.put("SMARTAttribute_243_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_244_SsdKingston", "Avg erase count");
        __AttributesMap.put("SMARTAttribute_244_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_244_SsdSandisk", "Temperature throttle status");
        __AttributesMap.put("SMARTAttribute_244_SsdWd", "Temperature throttle status");
        __AttributesMap.put("SMARTAttribute_245_SsdKingston", "Max erase count");
        __AttributesMap.put("SMARTAttribute_245_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_245_SsdSiliconPower", "Flash write sector count");
        __AttributesMap.put("SMARTAttribute_245_SsdHP", "Bit error count");
        __AttributesMap.put("SMARTAttribute_245_SsdIntenso", "Flash write sector count");
        __AttributesMap.put("SMARTAttribute_245_SsdTranscend", "Flash write sector count");
        __AttributesMap.put("SMARTAttribute_246_SsdCrucial", "Cumulative host sectors written");
        __AttributesMap.put("SMARTAttribute_246_SsdKingston", "Total erase count");
        __AttributesMap.put("SMARTAttribute_246_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_247_SsdCrucial", "Host program NAND pages count");
        __AttributesMap.put("SMARTAttribute_248_SsdCrucial", "FTL program NAND pages count");
        __AttributesMap.put("SMARTAttribute_248_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_249_SsdCrucial", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_249_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_250_SsdCrucial", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_250_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_251_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_252_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_253_SsdApacer", "Vendor specific");
        __AttributesMap.put("SMARTAttribute_254_SsdApacer", "Vendor specific");
    }

    /* Get description of SMART attribute */
    public static String Get(String attributeKey) {
        // Guava's checkArgument throws IllegalArgumentException for a null or empty key, so such
        // input fails before the map is consulted. A key made only of spaces passes the check and
        // simply misses in the lookup.
        Preconditions.checkArgument(attributeKey != null && !attributeKey.isEmpty());

        // Matching is exact and case-sensitive, with no trimming. SMARTAttribute_5 returns
        // Reallocated sectors count, while smartattribute_5 or SMARTAttribute_5 with a trailing
        // space is not found and falls through.
        if (__AttributesMap.containsKey(attributeKey))
            return __AttributesMap.get(attributeKey);

        // Any key not in the table ends up here, including a suffixed key whose suffix has no
        // entry for that number. It receives whatever Strings.Get returns for
        // Smart_UnknownAttribute, so callers can tell an unknown key from a known one only by
        // comparing against that text.
        return Strings.Get("Smart_UnknownAttribute");
    }
}
