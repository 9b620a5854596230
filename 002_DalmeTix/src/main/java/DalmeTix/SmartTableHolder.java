package DalmeTix;

import java.util.Arrays;

/**
 * Holds the SMART attribute fields, indexed by attribute id.
 * 
 */
public class SmartTableHolder 
{
	private int[] __AttributesId;
	private long[] __RawValues;
	private long[] __NormalizedValues;
	private long[] __WorstValues;
	private long[] __Thresholds;

	public int[] SmartAttributesId()
	{
		return __AttributesId;
	}

	public void SetSmartAttributesId(int[] smartAttributesId) 
	{
		__AttributesId = Arrays.copyOf(smartAttributesId, smartAttributesId.length);
	}

	public long[] SmartRawValues() 
	{
		return __RawValues;
	}

	public void SetSmartRawValues(long[] smartRawValues) 
	{
		__RawValues = Arrays.copyOf(smartRawValues, smartRawValues.length);
	}

	public long[] SmartNormalizedValues() 
	{
		return __NormalizedValues;
	}

	public void SetSmartNormalizedValues(long[] smartNormalizedValues) 
	{
		__NormalizedValues = Arrays.copyOf(smartNormalizedValues, smartNormalizedValues.length);
	}

	public long[] SmartWorstValues() 
	{
		return __WorstValues;
	}

	public void SetSmartWorstValues(long[] smartWorstValues)
	{
		__WorstValues = Arrays.copyOf(smartWorstValues, smartWorstValues.length);
	}

	public long[] SmartThresholds() 
	{
		return __Thresholds;
	}

	public void SetSmartThresholds(long[] smartThresholds)
	{
		__Thresholds = Arrays.copyOf(smartThresholds, smartThresholds.length);
	}
	
	/**
	 * Reads S.M.A.R.T. data from specified device and creates the table holder.
	 *
	 * @param disk Any ATA disk (SSD or HDD)
	 * @return Smart table holder instance.
	 */
	public static SmartTableHolder CreateForDisk(ISmartSupportedDevice disk)
	{
		if (disk == null)
			throw new IllegalArgumentException("disk == null");
		
		//trying to enable smart for readable
		boolean smartSupported = disk.SmartSupported();
		if (!smartSupported)
			disk.SwitchSmart(true);
		
		SmartTableHolder tableHolder = SmartProccesor.GetSmartTableHolder(disk.ReadSmartFeatureReadData().Bytes(), disk.ReadSmartFeatureThreshold().Bytes());
		
		//disable to restore original state
		if (!smartSupported)
			disk.SwitchSmart(false);
		
		return tableHolder;
	}
}
