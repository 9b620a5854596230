/*
 * Decodes ATA SMART attribute and threshold buffers into per-attribute numbers, display names and
 * a printable status table. Both buffers are read as 30 twelve-byte slots starting at offset 2,
 * with the attribute id in the first byte of each slot. GetSmartTableHolder spreads the slots into
 * 256-entry arrays indexed by id, while the single-attribute lookups scan the slots directly.
 * Names come first from a lazily loaded JSON map matched against the drive model, and otherwise
 * from Strings keys chosen by attribute id, SSD flag and drive family. Each public method that
 * reads from an ISmartSupportedDevice goes through Execute, which turns SMART on for the read when
 * it was off and turns it back off afterwards.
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

/**
 * Class for work with SMART data of ata HDD and SSD drives.
 * 
 */
public class SmartProccesor 
{
	/**
	 * Matched as a substring of the model name for attribute 183 on non-SSD drives, and used as
	 * the key suffix when such a drive has no family.
	 */
	private static final String WD100_SMART_183 = "WD100";

	/**
	 * Maps an attribute id to the JSON descriptions that may name it; it is filled on the first
	 * name lookup and then shared by every later lookup.
	 */
	private static HashMap<Integer, List<SmartAttributeInfo>> AttributesInfoFromJson = null;
	/**
	 * Opened once at class load from the context class loader and consumed by the reader in
	 * GetAttributesDataFromJson.
	 */
	private static final InputStream jsonStream = 
			Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/smartAttributes.json");


	/**
	*Parses SMART data and threshold buffers into a table holder; returns null if no attribute was read.
	*/
	public static SmartTableHolder GetSmartTableHolder(byte[] smartFeature, byte[] smartThreshold)
	{
		// Null buffers throw NullPointerException here, while empty buffers return null below, the
		// same as buffers with no attributes.
		Preconditions.checkNotNull(smartFeature);
		Preconditions.checkNotNull(smartThreshold);
		
		if (smartFeature.length <= 0 || smartThreshold.length <= 0)
			return null;
		
		// There is one cell per possible id 0..255, because ids are masked with 0xFF, so each
		// attribute is stored at its own id and absent ids keep the -1 set below.
		int[] smartAttributesIds = new int[256];
		long[] smartRawValues = new long[256];
		long[] smartNormalizedValues = new long[256];
		long[] smartWorstValues = new long[256];
		long[] smartThresholds = new long[256];
		boolean smartReaded = false;
		for (int i = 0; i < 256; i++) {
			smartAttributesIds[i]       = -1;
			smartRawValues[i]           = -1L;
			smartNormalizedValues[i]    = -1L;
			smartWorstValues[i]         = -1L;
			smartThresholds[i]          = -1L;
		}
		
		// Slots follow a 2-byte header and hold the id, two flag bytes, the value, the worst
		// value, six raw bytes and one more byte. Parsing all 30 slots reads up to offset 360 of
		// the data buffer and offset 351 of the threshold buffer.
		int w = 2;
		for (int i = 1; i <= 30; i++)
		{
			// Example: a slot at offset 2 with id 9 stores its value from byte 5, its worst value
			// from byte 6 and its raw value from bytes 7..12 into index 9 of each array.
			int attrId = smartFeature[w] & 0xFF;
			if (attrId > 0)
			{
				// skip id and two flag bytes
				w += 3;
				long attrValue = Helper.ConvertByteParamsToLong(new byte[]{smartFeature[w]});
				w ++;
				long attrWorst = Helper.ConvertByteParamsToLong(new byte[]{smartFeature[w]});

				byte[] val = new byte[6];
				w ++;
				for (int j = 0; j < val.length; j++)
				{
					val[j] = smartFeature[w + j];
				}

				long attrRaw = Helper.ConvertToLong(val);
				// move to the next 12-byte entry
				w += 7;
				smartReaded = true;
				// A second slot with the same id overwrites the values from the earlier one.
				smartAttributesIds[attrId] = attrId;
				smartRawValues[attrId] = attrRaw;
				smartNormalizedValues[attrId] = attrValue;
				smartWorstValues[attrId] = attrWorst;
				// A present attribute gets 0 here so it never keeps the -1 absence marker, and the
				// threshold pass below overwrites it.
				smartThresholds[attrId] = 0;
			}
			else
			{
				w += 12; // an empty slot
			}
		}

		//Thresholds
		w = 2;
		// This pass walks the same slot layout but takes the ids from the data buffer and reads
		// each threshold from the next byte of the threshold buffer. Thresholds are therefore
		// paired with attributes by slot position, not by the id stored in the threshold buffer.
		for (int i = 1; i <= 30; i++)
		{
			// Ids 128..255 are negative as signed bytes but still nonzero, so only id 0 counts as
			// an empty slot.
			if (smartFeature[w] == 0)
			{
				w += 12; // an empty slot
				continue;
			}
			int attrId = smartFeature[w] & 0xFF;
			w++;
			smartThresholds[attrId] = Helper.ConvertByteParamsToLong(new byte[]{smartThreshold[w]});
			// move to the next 12-byte entry
			w += 11;
		}

		// Each setter copies its array with Arrays.copyOf, so the holder does not share these
		// local arrays.
		SmartTableHolder resultHolder = new SmartTableHolder();
		resultHolder.SetSmartAttributesId(smartAttributesIds);
		resultHolder.SetSmartNormalizedValues(smartNormalizedValues);
		resultHolder.SetSmartRawValues(smartRawValues);
		resultHolder.SetSmartThresholds(smartThresholds);
		resultHolder.SetSmartWorstValues(smartWorstValues);
		
		// The holder is always built, but null is returned when every slot had id 0.
		return smartReaded ? resultHolder : null;
	}
	
	private static Result SmartTable(ATADisk device, byte[] smartFeature, byte[] smartThreshold)
	{
		Preconditions.checkNotNull(smartFeature);
		Preconditions.checkNotNull(smartThreshold);

		SmartTableHolder tableHolder = GetSmartTableHolder(smartFeature, smartThreshold);
		StringBuilder stringResult = new StringBuilder();
		Result result = null;
		
		if (tableHolder == null)
			result = new Result(false);
		else
		{
			// The two formats differ only in the RAW column width, 11 in the header and 15 in the
			// rows. The final %s receives the CRLF line break.
			String tableFormater = "%-3s %-35s %-5s %-5s %-9s %-11s %s %s";
			String rowFormater =   "%-3s %-35s %-5s %-5s %-9s %-15s %s %s";
			String smartTableHeader = String.format(tableFormater,
					Strings.Get("SMARTAttributeNumber"), Strings.Get("SMARTAttributeName"),
					Strings.Get("SMARTAttributeValue"), Strings.Get("SMARTAttributeWorst"),
					Strings.Get("SMARTAttributeThreshold"), Strings.Get("SMARTAttributeRAW"),
					Strings.Get("SMARTAttributeStatus"), "\r\n");

			stringResult.append(smartTableHeader);
			// Starts at 1 because id 0 marks an empty slot and is never stored.
			for (int i = 0x01; i < 0x100; i++)
			{
				if (tableHolder.SmartAttributesId()[i] != -1) 
				{
					String name = SmartProccesor.GetSmartAttributeName(device, tableHolder.SmartAttributesId()[i]);
					
					// GetSmartAttributeName returns null for ids whose case breaks for this
					// family, so those attributes are left out of the table.
					if (name == null || name.isEmpty())
						continue;
					
					// Equal values count as passing. For example, value 100 with threshold 36
					// gives OK, and value 30 with threshold 36 gives Fail.
					String status = 
							tableHolder.SmartNormalizedValues()[i] >= tableHolder.SmartThresholds()[i] 
							? Strings.Get("SMARTAttributeStatusOK") 
							: Strings.Get("SMARTAttributeStatusFail");
					
					stringResult.append(String.format(rowFormater,
							tableHolder.SmartAttributesId()[i], name,
							tableHolder.SmartNormalizedValues()[i], tableHolder.SmartWorstValues()[i],
							tableHolder.SmartThresholds()[i], tableHolder.SmartRawValues()[i],
							status, "\r\n"));
				}
			}
			
			// The result is successful even when every present attribute was unnamed, in which
			// case the text holds only the header.
			result = new Result(true);
			result.SetTextResult(stringResult.toString());
		}

		return result;
	}

	private static Result SmartAttributeValue(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);
		// The id is narrowed to int before the scan compares it with each masked slot id.
		return GetResultForAttributeParametr(smartBytes, (int) attributeId, AttributeType.VALUE);
	}

	private static Result SmartAttributeWorst(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);
		return GetResultForAttributeParametr(smartBytes, (int) attributeId, AttributeType.WORST);
	}

	private static Result SmartAttributeRaw(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);
		return GetResultForAttributeParametr(smartBytes, (int) attributeId, AttributeType.RAW);
	}

	/**
	 * Searches the threshold buffer, where each used slot holds the id followed by the threshold
	 * byte.
	 */
	private static Result SmartAttributeThreshold(byte[] smartBytes, long attributeId)
	{
		Preconditions.checkNotNull(smartBytes);

		Result result = new Result(true);
		int attrId = 0;
		int w = 2;
		// Unlike GetAttributeDataById, this scan stops at the first slot with id 0, so an
		// attribute listed after an empty slot is reported as not found.
		for (int i = 1; i <= 30 && smartBytes[w] != 0; i++)
		{
			attrId = smartBytes[w] & 0xFF;
			// Example: attribute 5 in the second slot has its id at offset 14 and its threshold at
			// offset 15.
			if (attrId == attributeId)
			{
				w++; // threshold byte follows the id
				result = new Result(true);
				return result.SetNumberResult(Helper.ConvertByteParamsToLong(new byte[]{smartBytes[w]}));
			}
			// move to the next 12-byte entry
			w += 12;
		}
		result = new Result(false);

		return result;
	}

	/**
	 * Gets name of ata SMART attribute.
	 *
	 * @return Attribute name.
	 */
	public static String GetSmartAttributeName(ATADisk device, int attributeId) 
	{
		Preconditions.checkNotNull(device);
		
		DriveFamily family = device.Family();

		// The switch only picks the fallback Strings key, because every resolver below tries the
		// JSON map first. Cases that break reach the null return at the end.
		switch (attributeId) {
		case 170:
		{
			if (!device.IsSSD()) 
				return GetVendorSpecificResourseName(device, attributeId);

			// For attribute 170, only Intel, Kingston and SanDisk SSDs get family-specific keys,
			// and every other drive gets the vendor-specific fallback.
			if (family == DriveFamily.SsdIntel ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdSandisk)
				return GetResourseNameForSsdWithFamily(device, attributeId, family);

			return GetVendorSpecificResourseName(device, attributeId);
		}
		// On HDDs this gives the key SMARTAttribute_HDD_231 without a JSON lookup.
		case 231:
			return device.IsSSD() ? GetResourseNameForSsd(device, attributeId)
					: Strings.Get("SMARTAttribute_HDD_" + attributeId);

		case 160:
		case 161:
		case 163:
		case 164:
		{
			// Other families break, so these ids get no name for them.
			if (family != DriveFamily.SsdTranscend)
				break;

			return GetResourseNameForSsdWithFamily(device, attributeId, family);
		}
		case 165:
		case 166:
		case 167:
		{
			if (family != DriveFamily.SsdSandisk &&
					family != DriveFamily.SsdTranscend)
				break;

			return GetResourseNameForSsdWithFamily(device, attributeId, family);
		}
		case 168:
			return family == DriveFamily.SsdSandisk ? GetResourseNameForSsdWithFamily(device, attributeId, family)
					: GetGeneralResourseName(device, attributeId);
		case 169:
		case 212:
		{
			if (family == DriveFamily.SsdSandisk)
				return GetResourseNameForSsdWithFamily(device, attributeId, family);
			break;
		}
		case 172:
		case 174:
		case 181:
		case 182:
			return device.IsSSD() ? GetResourseNameForSsd(device, attributeId) 
					: GetVendorSpecificResourseName(device, attributeId);
		case 171:
		{
			if (!device.IsSSD()) 
				return GetVendorSpecificResourseName(device, attributeId);

			return device.IsSSD() ? GetResourseNameForSsd(device, attributeId) 
					: GetVendorSpecificResourseName(device, attributeId);
		}
		case 175:
		{
			if (!device.IsSSD())
				return GetVendorSpecificResourseName(device, attributeId);

			return family == DriveFamily.SsdKingston ? GetResourseNameForSsdWithFamily(device, attributeId, family)
					: GetResourseNameForSsd(device, attributeId);
		}

		case 233:
		{
			if (family != DriveFamily.SsdKingston)
				return GetGeneralResourseName(device, attributeId);

			return GetResourseNameForSsdWithFamily(device, attributeId, family);
		}


		case 173:
		{
			if (!device.IsSSD()) 
				return GetVendorSpecificResourseName(device, attributeId);

			if (family == DriveFamily.SsdSandisk ||
					family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdCrucial) 
				return GetResourseNameForSsdWithFamily(device, attributeId, family);

			return GetVendorSpecificResourseName(device, attributeId);
		}

		case 183: {
			if (!device.IsSSD()) 
			{
				// On HDDs, Seagate families, Wdm and any model containing WD100 get the per-family
				// key; a WD100 model with no family uses the WD100 suffix.
				if (family == DriveFamily.SeagateSt3 ||
						family == DriveFamily.SeagatePost2010 ||
						family == DriveFamily.Wdm ||
						device.Model().contains(WD100_SMART_183)) 
					return GetResourseNameForSsdWithFamily(device, attributeId, family);

				return GetVendorSpecificResourseName(device, attributeId);
			}

			if (family == DriveFamily.SsdSamsung ||
					family == DriveFamily.SsdIntel ||
					family == DriveFamily.SsdCrucial) 
				return GetResourseNameForSsdWithFamily(device, attributeId, family);

			return GetVendorSpecificResourseName(device, attributeId);

		}
		case 184:
		{
			if (family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdIntel) 
				return GetResourseNameForSsdWithFamily(device, attributeId, family);

			return GetGeneralResourseName(device, attributeId);
		}

		case 185: {
			return GetVendorSpecificResourseName(device, attributeId);
		}

		// These three ids share one Strings entry and skip the JSON lookup.
		case 179:
		case 180:
		case 178: {
			return Strings.Get("SMARTAttribute_178_179_180");
		}

		case 186: {
			return GetVendorSpecificResourseName(device, attributeId);
		}

		case 245: {
			if (family == DriveFamily.SsdKingston) 
			{
				return GetResourseNameForSsdWithFamily(device, attributeId, family);
			}
			break;
		}
		case 218:
		{
			if (family == DriveFamily.SsdKingston) 
				return GetResourseNameForSsdWithFamily(device, attributeId, family);
			break;
		}
		case 249:
		{
			if (family == DriveFamily.SsdIntel) 
				return GetResourseNameForSsdWithFamily(device, attributeId, family);
			break;
		}
		case 246:
		case 247:
		case 248:
		{
			if (family == DriveFamily.SsdCrucial) 
				return GetResourseNameForSsdWithFamily(device, attributeId, family);
			break;
		}
		case 244:
		{
			if (family != DriveFamily.SsdSandisk &&
					family != DriveFamily.SsdKingston) 
				break;

			return GetResourseNameForSsdWithFamily(device, attributeId, family);
		}
		case 234: {
			if (!device.IsSSD()) 
				return GetVendorSpecificResourseName(device, attributeId);

			if (family == DriveFamily.SsdSamsung ||
					family == DriveFamily.SsdIntel ||
					family == DriveFamily.SsdSandisk) {

				return GetResourseNameForSsdWithFamily(device, attributeId, family);
			}

			return GetVendorSpecificResourseName(device, attributeId);
		}
		case 235: {
			if (!device.IsSSD()) 
				return GetVendorSpecificResourseName(device, attributeId);

			if (family == DriveFamily.SsdKingston ||
					family == DriveFamily.SsdSamsung) {

				return GetResourseNameForSsdWithFamily(device, attributeId, family);
			}

			return GetVendorSpecificResourseName(device, attributeId);
		}
		// The listed ids and every id without its own case use the general key.
		case 177:
		case 206:
		case 228:
		case 232:
		case 240:
		case 241:
		case 242:
		case 250:
		case 254:
		default: {
			return GetGeneralResourseName(device, attributeId);
		}
		}

		// Reached only through a break, meaning the attribute has no name for this drive family.
		return null;
	}

	/**
	 * Returns the JSON name if one matches, otherwise the shared SMARTAttribute_VendorSpecific
	 * string.
	 */
	private static String GetVendorSpecificResourseName(ATADisk device, int attributeId) 
	{
		String name = GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) 
			return name;

		return Strings.Get("SMARTAttribute_VendorSpecific");
	}

	/**
	 * The key joins the id and the family's string form, for example SMARTAttribute_175_ followed
	 * by the family. A null family reaches this method only for attribute 183 on a WD100 model,
	 * which gives SMARTAttribute_183_WD100.
	 */
	private static String GetResourseNameForSsdWithFamily(ATADisk device, int attributeId, DriveFamily family) 
	{
		String name = GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) 
			return name;

		if (family == null &&
				attributeId == 183) 
		{
			return Strings.Get("SMARTAttribute_" + attributeId + "_" + WD100_SMART_183);
		}

		return Strings.Get("SMARTAttribute_" + attributeId + "_" + family);
	}

	/**
	 * Falls back to the key SMARTAttribute_ followed by the id, for example SMARTAttribute_9.
	 */
	private static String GetGeneralResourseName(ATADisk device, int attributeId) 
	{
		String name = GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) 
			return name;

		return Strings.Get("SMARTAttribute_" + attributeId);
	}

	/**
	 * Falls back to the key SMARTAttribute_SSD_ followed by the id.
	 */
	private static String GetResourseNameForSsd(ATADisk device, int attributeId) 
	{
		String name = GetResourseNameFromJson(device, attributeId);
		if (name != null && !name.isEmpty()) 
			return name;

		return Strings.Get("SMARTAttribute_SSD_" + attributeId);
	}

	private static String GetResourseNameFromJson(ATADisk device, int attributeId) {
		String deviceModel = device.Model();
		GetAttributesDataFromJson();
		// A null list means no JSON description covers this id, and the caller then uses its
		// Strings fallback.
		List<SmartAttributeInfo> attributesInfo = AttributesInfoFromJson.get(attributeId);

		if (attributesInfo == null) 
			return null;

		// The first description in list order with a matching model wins.
		for (SmartAttributeInfo attributeInfo : attributesInfo) 
		{
			for (String model : attributeInfo.getDeviceInfo().getModels()) 
			{
				boolean matched;
				try 
				{
					// String.matches treats the model entry as a regex and requires it to match
					// the whole model string, not just part of it.
					matched = deviceModel.matches(model);
				} 
				catch (PatternSyntaxException e) 
				{
					// An invalid pattern is skipped, and the search goes on with the next model
					// entry.
					continue;
				}
				// Underscores in the stored name are shown as spaces.
				if (matched) 
					return attributeInfo.getName().replaceAll("_", " ");

			}			
		}

		return null;
	}

	private static void GetAttributesDataFromJson() 
	{
		// The stream is read only when the map is missing or empty, and a filled map is reused by
		// all later lookups.
		if (   AttributesInfoFromJson == null
				|| AttributesInfoFromJson.isEmpty()) 
		{
			SmartJsonReader reader = new SmartJsonReader(jsonStream);
			AttributesInfoFromJson = reader.GetSmartData();
			reader.Close();
		}
	}

	private enum AttributeType 
	{
		VALUE, WORST, RAW
	}

	/**
	 * Scans all 30 slots and skips empty slots and other ids. On a match it reads the value at
	 * offset +3, the worst value at +4, or the raw bytes at +5..+10 from the slot start.
	 */
	private static long GetAttributeDataById(byte[] smartBuffer, long attributeId,
			AttributeType attributeType) 
	{
		int w = 2;

		// -1 is the not-found marker that GetResultForAttributeParametr turns into a failed
		// Result.
		long result = -1L;
		for (int i = 1; i <= 30; i++) {
			int attrId = smartBuffer[w] & 0xFF;
			if (attrId <= 0)
			{
				w += 12; // an empty slot
				continue;
			}

			if (attrId != attributeId) 
			{
				w += 12;
				continue;
			}
			else
			{
				switch (attributeType) {
				case VALUE:
					result = Helper.ConvertByteParamsToLong(new byte[] {smartBuffer[w + 3]});
					break;
				case WORST:
					result = Helper.ConvertByteParamsToLong(new byte[] {smartBuffer[w + 4]});
					break;
				case RAW:
					byte[] val = new byte[6];
					for (int j = 0; j < val.length; j++) 
					{
						val[j] = smartBuffer[w + 5 + j];
					}
					result = Helper.ConvertToLong(val);
					break;
				default:
					//should not reach
					break;
				}

			}
		}

		return result;
	}

	private static Result GetResultForAttributeParametr(byte[] smartBytes, long attributeId,
			AttributeType type) 
	{
		Result result = null;		
		long value = GetAttributeDataById(smartBytes, (int) attributeId, type);
		// A negative value means the id was not found, which gives Result(false).
		if (value >= 0) 
		{
			result = new Result(true);
			result.SetNumberResult(value);
		} 
		else
		{
			result = new Result(false);
		}

		return result;
	}

	private static Result Execute(final ISmartSupportedDevice device, final Callable<Result> operation) 
	{
		// Remembers the original state so that only a state this method changed gets restored.
		boolean smartSupported = device.SmartSupported();
		// enable SMART temporarily
		if (!smartSupported) 
		{
			device.SwitchSmart(true);
		}

		// Stays Result.Error when the operation throws.
		Result result = Result.Error;
		try 
		{
			result = operation.call();
		} 
		catch (Exception ex)
		{
			// Exceptions, including the IllegalArgumentException thrown below for non-ATA devices,
			// are logged and not rethrown.
			AtolaLogger.Write(ex);
		}

		// Runs after the catch, so SMART is switched back off even when the read fails.
		if (!smartSupported) 
		{
			// restore state
			device.SwitchSmart(false);
		}

		return result;
	}

	public static Result SmartAttributeValue(ISmartSupportedDevice device, final long attributeId) {
		return Execute(device, new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// The buffer is read inside the callable so the read happens while Execute has
				// SMART enabled.
				return SmartAttributeValue(device.ReadSmartFeatureReadData().Bytes(), attributeId);
			}
		});
	}

	public static Result SmartAttributeWorst(ISmartSupportedDevice device, final long attributeId) {
		return Execute(device, new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return SmartAttributeWorst(device.ReadSmartFeatureReadData().Bytes(), attributeId);
			}
		});
	}

	public static Result SmartAttributeRaw(ISmartSupportedDevice device, final long attributeId) {
		return Execute(device, new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return SmartAttributeRaw(device.ReadSmartFeatureReadData().Bytes(), attributeId);
			}
		});
	}

	public static Result SmartAttributeThreshold(ISmartSupportedDevice device, final long attributeId) {
		return Execute(device, new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// Reads the threshold buffer rather than the data buffer, to match the slot layout
				// SmartAttributeThreshold expects.
				return SmartAttributeThreshold(device.ReadSmartFeatureThreshold().Bytes(), attributeId);
			}
		});
	}

	public static Result SmartTable(ISmartSupportedDevice device) {
		return Execute(device, new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// The table needs both buffers and an ATADisk for its name lookup; any other
				// device throws, and Execute turns that into Result.Error.
				if (device instanceof ATADisk)
					return SmartTable(
							(ATADisk) device, 
							device.ReadSmartFeatureReadData().Bytes(), 
							device.ReadSmartFeatureThreshold().Bytes());
				throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
			}
		});
	}
	
	public static Result SmartHDATemperatureHistory(ISmartSupportedDevice device) {
		return Execute(device, new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// The device's own temperature history result is returned unchanged.
				if (device instanceof ATADisk)
					return device.ReadSmartTemperatureHistory();
				throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
			}
		});
	}

}
