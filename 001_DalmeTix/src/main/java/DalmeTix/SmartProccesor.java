/*
 * Turns the SMART data and threshold buffers read from a drive into single attribute values or a
 * printable table, and resolves attribute names. The public methods wrap each read in Execute,
 * which turns SMART on for the call when it is off. They then pass the bytes to private parsers
 * that walk 30 twelve-byte slots starting at byte 2. Names come from GetSmartAttributeName, which
 * picks a lookup by attribute id, drive family and SSD flag. Every lookup first tries model-regex
 * entries from a bundled JSON resource, cached in a static map on first use, and otherwise falls
 * back to SmartAttributeNameMap keys.
 */
package DalmeTix;

import DalmeTix.Enums.DriveFamily;

import Common.AtolaLogger;
import Common.Helper;
import Common.Result;
import Common.SmartAttributeInfo;
import Common.SmartJsonReader;
import Common.Strings;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.PatternSyntaxException;

public class SmartProccesor
{
	/**
	 * Used both as a model substring that selects the family-specific name for attribute 183 on
	 * hard drives and as the key suffix when such a drive has no family.
	 */
	private static final String WD100_SMART_183 = "WD100";
	/**
	 * Cache of JSON name entries keyed by attribute id, filled by GetAttributesDataFromJson on the
	 * first name lookup and shared by all later lookups.
	 */
	private static HashMap<Integer, List<SmartAttributeInfo>> AttributesInfoFromJson = null;
	/**
	 * Obtained once when the class loads, from the context class loader; every load of the cache
	 * reads from this same stream object.
	 */
	private static final InputStream jsonStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("resources/smartAttributes.json");
	/**
	 * Parses both buffers into five 256-entry arrays indexed by attribute id. Buffers must hold
	 * all 30 slots, at least 362 bytes (2 + 30 * 12), or indexing throws; only zero-length buffers
	 * return null early. Also returns null when every slot is empty.
	 */
	public static SmartTableHolder GetSmartTableHolder(byte[] smartFeature, byte[] smartThreshold)
	{
		Preconditions.checkNotNull(smartFeature);
		Preconditions.checkNotNull(smartThreshold);
		if (smartFeature.length <= 0 || smartThreshold.length <= 0) {
			return null;
		}
		final byte MAX_COUNT = 30;
		final byte ONE_ATTRIBUTE_SIZE = 12;
		// Slot k starts at byte 2 + 12 * k; slot 1, for example, starts at byte 14.
		int w = 2;
		int[] smartAttributesIds = new int[256];
		long[] smartRawValues = new long[256];
		long[] smartNormalizedValues = new long[256];
		long[] smartWorstValues = new long[256];
		long[] smartThresholds = new long[256];

		boolean smartReaded = false;
		// -1 marks ids absent from the data; SmartTable uses the id array's -1 to skip them.
		for (int i = 0; i < 256; i++) {
			smartAttributesIds[i] = -1;
			smartRawValues[i] = -1;
			smartNormalizedValues[i] = -1;
			smartWorstValues[i] = -1;
			smartThresholds[i] = -1;
		}
		int attrId;
		long attrValue, attrWorst, attrRaw;
		// First pass reads the data buffer. Inside a slot the id is at offset 0, value at 3, worst
		// at 4 and the raw value at 5 to 10. The increments of w add up to 12, so w lands on the
		// next slot; for slot 1 that means value byte 17, worst 18, raw 19 to 24.
		for (int i = 1; i <= MAX_COUNT; i++) {
			attrId = smartFeature[w] & 0xFF;
			if (attrId > 0) {
				w += 3;
				attrValue = Helper.ConvertByteParamsToLong(new byte[]{smartFeature[w]});
				w++;
				attrWorst = Helper.ConvertByteParamsToLong(new byte[]{smartFeature[w]});
				w++;
				byte[] val = new byte[6];
				for (int j = 0; j < 6; j++) {
					val[j] = smartFeature[w + j];
				}
				attrRaw = Helper.ConvertToLong(val);
				w += 7;
				smartReaded = true;
				smartAttributesIds[attrId] = attrId;
				smartRawValues[attrId] = attrRaw;
				smartNormalizedValues[attrId] = attrValue;
				smartWorstValues[attrId] = attrWorst;
				// Placeholder; the second pass writes the real threshold for the same slot.
				smartThresholds[attrId] = 0l;
			}
			else {
				w += ONE_ATTRIBUTE_SIZE; // an empty slot
			}
		}
		// Second pass takes ids from the data buffer but reads each threshold from byte 1 of the
		// same slot in the threshold buffer, so both buffers must list attributes in the same slot
		// order. For an id in slot 1 the threshold is threshold-buffer byte 15.
		w = 2;
		for (int i = 1; i <= MAX_COUNT; i++) {
			if(smartFeature[w]==0) { w += ONE_ATTRIBUTE_SIZE; continue; } // an empty slot
			attrId = smartFeature[w] & 0xFF;
			w++;
			smartThresholds[attrId] = Helper.ConvertByteParamsToLong(new byte[]{smartThreshold[w]});
			w += ONE_ATTRIBUTE_SIZE - 1;
		}
		SmartTableHolder ret = new SmartTableHolder();
		ret.SetSmartAttributesId(smartAttributesIds);
		ret.SetSmartNormalizedValues(smartNormalizedValues);
		ret.SetSmartRawValues(smartRawValues);
		ret.SetSmartThresholds(smartThresholds);
		ret.SetSmartWorstValues(smartWorstValues);
		return (smartReaded)
				? ret
				: null;
	}

	/**
	 * Renders the parsed table as fixed-width text: a header row, then one row per present id in
	 * ascending order from 1 to 255, each ending in CRLF. Rows whose name resolves to null or
	 * empty are left out. Fails only when GetSmartTableHolder returns null.
	 */
	private static Result SmartTable(ATADisk device, byte[] smartFeature, byte[] smartThreshold)
	{
		Preconditions.checkNotNull(smartFeature);
		Preconditions.checkNotNull(smartThreshold);
		SmartTableHolder tableHolder = GetSmartTableHolder(smartFeature, smartThreshold);
		StringBuilder stringResult = new StringBuilder();
		Result result;
		if (tableHolder == null) {
			result = new Result(false);
		}
		else {
			String tableFormater = "%-3s %-35s %-5s %-5s %-9s %-11s %s %s";
			// Same columns as the header except the raw column, which is padded to 15 characters
			// instead of 11.
			String rowFormater = "%-3s %-35s %-5s %-5s %-9s %-15s %s %s";
			String smartTableHeader = String.format(tableFormater, 
													Strings.Get("SMARTAttributeNumber"), 
													Strings.Get("SMARTAttributeName"), 
													Strings.Get("SMARTAttributeValue"), 
													Strings.Get("SMARTAttributeWorst"), 
													Strings.Get("SMARTAttributeThreshold"), 
													Strings.Get("SMARTAttributeRAW"), 
													Strings.Get("SMARTAttributeStatus"), 
													"\r\n");
			stringResult.append(smartTableHeader);
			// Starts at 1 because id 0 marks an empty slot and is never stored.
			for (int i = 1; i < 256; i++) {
				if (tableHolder.SmartAttributesId()[i] != -1) {
					String name = SmartProccesor.GetSmartAttributeName(device, tableHolder.SmartAttributesId()[i]);
					if (name == null || name.isEmpty()) {
						continue;
					}
					// OK when the normalized value is at least the threshold; with threshold 36,
					// value 100 gives OK and value 30 gives Fail.
					String status = (tableHolder.SmartNormalizedValues()[i] >= tableHolder.SmartThresholds()[i])
									? Strings.Get("SMARTAttributeStatusOK")
									: Strings.Get("SMARTAttributeStatusFail");

					stringResult.append(String.format(rowFormater,tableHolder.SmartAttributesId()[i],
																name, tableHolder.SmartNormalizedValues()[i],
																tableHolder.SmartWorstValues()[i],
																tableHolder.SmartThresholds()[i],
																tableHolder.SmartRawValues()[i],
																status,
																"\r\n"));
				}
			}
			result = new Result(true);
			result.SetTextResult(stringResult.toString());
		}
		return result;
	}

	/**
	 * The value, worst and raw lookups share GetResultForAttributeParametr and differ only in the
	 * slot field they read; the id is narrowed from long to int.
	 */
	private static Result SmartAttributeValue(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);
		return GetResultForAttributeParametr(smartBytes,(int) attributeId, AttributeType.VALUE);
	}

	private static Result SmartAttributeWorst(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);
		return GetResultForAttributeParametr(smartBytes,(int) attributeId, AttributeType.WORST);
	}

	private static Result SmartAttributeRaw(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);
		return GetResultForAttributeParametr(smartBytes, (int)attributeId, AttributeType.RAW);
	}

	/**
	 * Searches the threshold buffer slot by slot and returns byte 1 of the slot whose id matches.
	 * It stops at the first empty slot, so an id stored after an empty slot yields Result(false),
	 * as does an id that is absent.
	 */
	private static Result SmartAttributeThreshold(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);
		Result result = new Result(true);
		int attrId = 0;
		final byte MAX_COUNT = 30;
		final byte ONE_ATTRIBUTE_SIZE = 12;
		int w = 2; // skip 2 bytes
		for (int i = 1; i <= MAX_COUNT; i++) {
			if(smartBytes[w]==0)break;
			attrId = smartBytes[w] & 0xFF;
			if (attrId == attributeId) {
				w++; // skip attribute ID
				result = new Result(true);
				result.SetNumberResult(Helper.ConvertByteParamsToLong(new byte[]{smartBytes[w]}));
				return result;
			}

			else {
				w += (ONE_ATTRIBUTE_SIZE); // skip attribute
			}
		}
		result = new Result(false);
		return result;
	}

	/**
	 * Chooses a name from the id, the drive family and whether the drive is an SSD. Cases that
	 * check a family list and end in break return null when the family is not listed, and
	 * SmartTable then drops the row. Ids without a case get the general name. For example, id 165
	 * on an SsdWd drive gets its family-specific name, but on an SsdIntel drive it gets null.
	 */
	public static String GetSmartAttributeName(ATADisk device, int attributeId)
	{
		Preconditions.checkNotNull(device);
		DriveFamily family = device.Family();
		switch (attributeId) {
			case 148:
			case 149:
				return family == DriveFamily.SsdKingston
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetGeneralResourseName(device, attributeId);
			case 160:
			case 161:
			case 163:
			case 164:
				if( family == DriveFamily.SsdTranscend ||
					family == DriveFamily.SsdApacer ||
					family == DriveFamily.SsdSiliconPower ||
					family == DriveFamily.SsdIntenso ||
					family == DriveFamily.SsdKingston){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 165:
			case 166:
				if( family == DriveFamily.SsdSandisk ||
					family == DriveFamily.SsdTranscend ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer ||
					family == DriveFamily.SsdSiliconPower ||
					family == DriveFamily.SsdWd ||
					family == DriveFamily.SsdIntenso){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 167:
				if( family == DriveFamily.SsdSandisk ||
					family == DriveFamily.SsdTranscend ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer ||
					family == DriveFamily.SsdSiliconPower ||
					family == DriveFamily.SsdToshiba ||
					family == DriveFamily.SsdWd ||
					family == DriveFamily.SsdIntenso ||
					family == DriveFamily.SsdHP){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 168:
				return (family == DriveFamily.SsdSandisk ||
						family == DriveFamily.SsdSiliconPower)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetGeneralResourseName(device, attributeId);
			case 169:
				if( family == DriveFamily.SsdSandisk ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer ||
					family == DriveFamily.SsdSiliconPower ||
					family == DriveFamily.SsdToshiba ||
					family == DriveFamily.SsdWd ||
					family == DriveFamily.SsdIntenso ||
					family == DriveFamily.SsdHP ||
					family == DriveFamily.SsdTranscend){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 170:
				return (!device.IsSSD())
						? GetVendorSpecificResourseName(device, attributeId)
						: (family == DriveFamily.SsdIntel ||
						   family == DriveFamily.SsdKingston ||
						   family == DriveFamily.SsdSandisk)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetVendorSpecificResourseName(device, attributeId);
			case 231:
				return (device.IsSSD())
						? GetResourseNameForSsd(device, attributeId)
						: SmartAttributeNameMap.Get("SMARTAttribute_HDD_"+attributeId);
			case 234:
				return (!device.IsSSD())
						? GetVendorSpecificResourseName(device, attributeId)
						: (family == DriveFamily.SsdSamsung ||
						   family == DriveFamily.SsdIntel ||
						   family == DriveFamily.SsdSandisk)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetVendorSpecificResourseName(device, attributeId);
			case 171:
			case 172:
				if (device.IsSSD()) {
					return GetResourseNameForSsd(device, attributeId);
				}
				// non-SSD drives fall through and get the vendor-specific name
			case 173:
				return (!device.IsSSD())
						? GetVendorSpecificResourseName(device, attributeId)
						: (family == DriveFamily.SsdSandisk ||
						  family == DriveFamily.SsdKingston ||
						  family == DriveFamily.SsdCrucial ||
						  family == DriveFamily.SsdToshiba)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetVendorSpecificResourseName(device, attributeId);
			case 174:
			case 181:
			case 182:
				return (device.IsSSD())
						? GetResourseNameForSsd(device, attributeId)
						: GetVendorSpecificResourseName(device, attributeId);
			
			case 250:
				return (family == DriveFamily.SsdApacer ||
						family == DriveFamily.SsdCrucial)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetVendorSpecificResourseName(device, attributeId);
			case 244:
				if( family == DriveFamily.SsdSandisk ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer ||
				    family == DriveFamily.SsdWd){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 212:
				if( family == DriveFamily.SsdSandisk ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 218:
				if( family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 175:
				return (!device.IsSSD())
						? GetVendorSpecificResourseName(device, attributeId)
						: (family == DriveFamily.SsdKingston ||
						   family == DriveFamily.SsdSiliconPower)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetResourseNameForSsd(device, attributeId);
			// Hard drives get the family-specific name for the two Seagate families, Wdm, or a
			// model containing WD100. SSDs get it for Samsung, Intel and Crucial. All other drives
			// get the vendor-specific name.
			case 183:
				return (!device.IsSSD())
						? (family == DriveFamily.SeagateSt3 ||
						family == DriveFamily.SeagatePost2010 ||
						family == DriveFamily.Wdm || device.Model().contains(WD100_SMART_183))
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetVendorSpecificResourseName(device, attributeId)
						: (family == DriveFamily.SsdSamsung ||
						   family == DriveFamily.SsdIntel ||
						   family == DriveFamily.SsdCrucial)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetVendorSpecificResourseName(device, attributeId);
			case 184:
				return (family == DriveFamily.SsdKingston ||
						family == DriveFamily.SsdIntel)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetGeneralResourseName(device, attributeId);
			case 245:
				if( family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer ||
					family == DriveFamily.SsdSiliconPower ||
					family == DriveFamily.SsdIntenso ||
					family == DriveFamily.SsdHP ||
					family == DriveFamily.SsdTranscend){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 185:
			case 186:
				return GetVendorSpecificResourseName(device, attributeId);
			case 235:
				{
				return (!device.IsSSD())
						? GetVendorSpecificResourseName(device, attributeId)
						: (family == DriveFamily.SsdKingston || family==DriveFamily.SsdSamsung)
						? GetResourseNameForSsdWithFamily(device,attributeId,family)
						:GetVendorSpecificResourseName(device, attributeId);
				}
			case 176:
				return (family == DriveFamily.SsdApacer ||
						family == DriveFamily.SsdSiliconPower ||
						family == DriveFamily.SsdIntenso)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetGeneralResourseName(device, attributeId);
			case 178:
			case 179:
			case 180:
				// All three ids share one name regardless of drive.
				return SmartAttributeNameMap.Get("SMARTAttribute_178_179_180");
			case 196:
			case 197:
				return (family == DriveFamily.SsdSiliconPower)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetGeneralResourseName(device, attributeId);

				case 233:
				return (family == DriveFamily.SsdKingston)
						? GetResourseNameForSsdWithFamily(device, attributeId, family)
						: GetGeneralResourseName(device, attributeId);
			case 246:
				if( family == DriveFamily.SsdCrucial ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdApacer){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;

			case 247:
			case 248:
				if( family == DriveFamily.SsdCrucial ||
					family == DriveFamily.SsdApacer){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 249:
				if( family == DriveFamily.SsdIntel ||
					family == DriveFamily.SsdCrucial ||
					family == DriveFamily.SsdApacer){
					return GetResourseNameForSsdWithFamily(device, attributeId, family);
				}
				break;
			case 243:
			case 251:
			case 252:
			case 253:
			case 254:
				// Id 243 on Wdm drives is vendor-specific. Otherwise Apacer drives get
				// family-specific names for every id in this group, and all other drives get the
				// general name.
				return (family==DriveFamily.Wdm && attributeId==243)
						? GetVendorSpecificResourseName(device, attributeId)
						: (family==DriveFamily.SsdApacer)
						? GetResourseNameForSsdWithFamily(device,attributeId, family)
						: GetGeneralResourseName(device, attributeId);

			default:
				return GetGeneralResourseName(device, attributeId);
		}
		return null;
	}

	/**
	 * Falls back to the shared vendor-specific label when no JSON entry matches the model.
	 */
	private static String GetVendorSpecificResourseName(ATADisk device, int attributeId)
	{
		String name = SmartProccesor.GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) {
			return name;
		}
		return SmartAttributeNameMap.Get("SMARTAttribute_VendorSpecific");
	}

	/**
	 * The key is built from the family's string form; for example, a Sandisk SSD with id 168 gives
	 * SMARTAttribute_168_ followed by that form. A null family concatenates as "null", except for
	 * id 183, which uses the WD100 suffix.
	 */
	private static String GetResourseNameForSsdWithFamily(ATADisk device, int attributeId, DriveFamily family)
	{
		String name = GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) {
			return name;
		}
		if (family== null && attributeId == 183) {
			return SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId + "_" + WD100_SMART_183);
		}
		return SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId + "_" + family);
	}

	private static String GetGeneralResourseName(ATADisk device, int attributeId)
	{
		String name = GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) {
			return name;
		}
		return SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId);
	}

	private static String GetResourseNameForSsd(ATADisk device, int attributeId)
	{
		String name = GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) {
			return name;
		}
		return SmartAttributeNameMap.Get("SMARTAttribute_SSD_" + attributeId);
	}

	/**
	 * Returns the name of the first JSON entry, in list order, with a model pattern that matches
	 * the whole model string, since String.matches anchors both ends. Malformed patterns are
	 * skipped rather than failing the lookup. Underscores in the stored name become spaces, so
	 * Power_On_Hours becomes Power On Hours. Returns null when the id has no entries or no pattern
	 * matches.
	 */
	private static String GetResourseNameFromJson(ATADisk device,int attributeId)
	{
		String model = device.Model();
		GetAttributesDataFromJson();
		List<SmartAttributeInfo> attributesInfo = AttributesInfoFromJson.get(attributeId);
		if (attributesInfo == null) return null;

		for (SmartAttributeInfo attributeInfo : attributesInfo) 
		{
			for (String modelPattern : attributeInfo.getDeviceInfo().getModels()) 
			{
				boolean matched;
				try {matched = model.matches(modelPattern);} 
				catch (PatternSyntaxException e) {continue;}
				if (matched) 
				{
					return attributeInfo.getName().replaceAll("_", " ");
				}
			}
		}
		return null;
	}

	private static void GetAttributesDataFromJson()
	{
		// Reloads whenever the cache is null or empty, so an empty parse result is read again on
		// the next lookup.
		if (AttributesInfoFromJson == null || AttributesInfoFromJson.isEmpty()) 
		{	
			SmartJsonReader reader = new SmartJsonReader(jsonStream);
			AttributesInfoFromJson = reader.GetSmartData();
			reader.Close();
		}
	}

	private static enum AttributeType
	{
		VALUE,
		WORST,
		RAW;

		private AttributeType(){}
	}

	/**
	 * Scans the 30 data-buffer slots for the id and returns the value (slot byte 3), worst (byte
	 * 4) or raw (bytes 5 to 10), or -1 when the id is absent. After a match w stays on that slot,
	 * so later iterations read the same slot again and the result does not change.
	 */
	private static long GetAttributeDataById(byte[] smartBuffer, long attributeId, AttributeType attributeType)
	{
		final byte MAX_COUNT = 30;
		final byte ONE_ATTRIBUTE_SIZE = 12;
		int w = 2; // skip 2 bytes
		long result = -1l;
		int attrId = 0;
		for (int i = 1; i <= MAX_COUNT; i++) 
		{
			attrId = smartBuffer[w] & 0xFF; 
			if (attrId > 0) 
			{
				if (attrId == attributeId) 
				{
					switch (attributeType) 
					{
						case VALUE:
							{
							result = Helper.ConvertByteParamsToLong(new byte[]{smartBuffer[w + 3]});
							break;
							}
						case WORST:
							{
							result = Helper.ConvertByteParamsToLong(new byte[]{smartBuffer[w + 4]});
							break;
							}
						case RAW:
							{
							byte[] val = new byte[6];
							for (int j = 0; j < 6; j++) {
								val[j] = smartBuffer[w + 5 + j];
							}
							result = Helper.ConvertToLong(val);
							break;
							}
						default:{
							break;
						}
					}
				}
				else
				{
					w += ONE_ATTRIBUTE_SIZE;
				}
			}
			else
			{
				w += ONE_ATTRIBUTE_SIZE; // an empty slot
			}
		}
		return result;
	}

	/**
	 * Maps the -1 not-found value to Result(false); any non-negative value becomes the number
	 * result.
	 */
	private static Result GetResultForAttributeParametr(byte[] smartBytes, long attributeId, AttributeType type)
	{
		Result result = null;
		long value = GetAttributeDataById(smartBytes, (int)attributeId, type);
		if (value >= 0) {
			result = new Result(true);
			result.SetNumberResult(value);
		}
		else {
			result = new Result(false);
		}
		return result;
	}

	/**
	 * Runs a read with SMART enabled: if it is off, switches it on first and off again afterwards.
	 * Exceptions from the operation are logged and yield Result.Error. Because the catch comes
	 * before the restore step, SMART is still switched back off after an exception.
	 */
	private static Result Execute(ISmartSupportedDevice device, Callable<Result> operation)
	{
		boolean smartSupported = device.SmartSupported();
		if(!smartSupported)
		{
			device.SwitchSmart(true);
		}
		Result result = Result.Error;
		try 
		{
			result = operation.call();
		}
		catch (Exception ex) 
		{
			AtolaLogger.Write(ex);
		}
		if(!smartSupported)
		{
			device.SwitchSmart(false);
		}
		return result;
	}

	/**
	 * Each public attribute query reads the SMART data buffer inside Execute and passes it to the
	 * byte-level overload of the same name.
	 */
	public static Result SmartAttributeValue(final ISmartSupportedDevice device, final long attributeId)
	{
		return Execute(device, new Callable<Result>(){

			@Override
			public Result call() throws Exception
			{
				return SmartProccesor.SmartAttributeValue(device.ReadSmartFeatureReadData().Bytes(), attributeId);
			}
			
		});
	}

	public static Result SmartAttributeWorst(final ISmartSupportedDevice device, final long attributeId)
	{
		return Execute(device, new Callable<Result>(){

			@Override
			public Result call() throws Exception
			{
				return SmartProccesor.SmartAttributeWorst(device.ReadSmartFeatureReadData().Bytes(), attributeId);
			}
			
		});
		}

	public static Result SmartAttributeRaw(final ISmartSupportedDevice device, final long attributeId)
	{
		return Execute(device, new Callable<Result>(){

			@Override
			public Result call() throws Exception
			{
				return SmartProccesor.SmartAttributeRaw(device.ReadSmartFeatureReadData().Bytes(), attributeId);
			}
			
		});
		}

	/**
	 * Reads the separate threshold buffer rather than the data buffer.
	 */
	public static Result SmartAttributeThreshold(final ISmartSupportedDevice device, final long attributeId)
	{
		return Execute(device, new Callable<Result>(){

			@Override
			public Result call() throws Exception
			{
				return SmartProccesor.SmartAttributeThreshold(device.ReadSmartFeatureThreshold().Bytes(), attributeId);
			}
			
		});
	}

	/**
	 * Needs an ATADisk for name resolution and reads the data buffer before the threshold buffer.
	 * Other devices throw inside the operation, which Execute logs and turns into Result.Error.
	 */
	public static Result SmartTable(final ISmartSupportedDevice device)
	{
		return Execute(device, new Callable<Result>(){

			@Override
			public Result call() throws Exception
			{
				if(device instanceof ATADisk){
					return SmartProccesor.SmartTable((ATADisk)device,device.ReadSmartFeatureReadData().Bytes(),
					device.ReadSmartFeatureThreshold().Bytes());
				}
				throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
			}

		});
	}

	/**
	 * Has the same ATADisk restriction and error path as SmartTable; the history result comes
	 * straight from the device.
	 */
	public static Result SmartHDATemperatureHistory(final ISmartSupportedDevice device)
	{	
		return Execute(device, new Callable<Result>(){
			
			@Override
			public Result call() throws Exception
			{
				if(device instanceof ATADisk){
					return device.ReadSmartTemperatureHistory();
				}
				
				throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
			}

		});
	}

}
