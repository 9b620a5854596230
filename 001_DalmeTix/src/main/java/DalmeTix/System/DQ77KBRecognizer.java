/*
 * Builds the controller list for the DQ77KB board and maps USB channels onto Linux sysfs paths to
 * find their block devices. CreateControllers finds the AHCI controller text in deviceInfo and
 * asks CreateController for a SATA and a USB controller. It adds an IDE controller when
 * IsIdeBridgePresent accepts the lsusb output, then appends extension controllers and one iSCSI
 * controller. Each SATA and USB channel starts with one unknown master device. The static helpers
 * probe sysfs for a USBChannel's bus, then walk from its interface directory through the hostN,
 * target and LUN entries to the sd name, LUN and vendor and product ids, storing bus, LUN, hub
 * flag and ids on the channel for later calls such as ScsiUSBDevicePath.
 */
package DalmeTix.System;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.Sas.SasChannel;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBController;
import DalmeTix.iscsi.IScsiController;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Расспознаватель дисков для платы DQ77KB.
 */
public class DQ77KBRecognizer  extends BaseRecognizer
{
        protected static final int AHCI_PORT_COUNT = 4;
        protected static final int USB_PORT_COUNT = 4;
        
        /**
         * Подстрака контроллера AHCI.
         */
        protected static final String AHCI_CONTROLLER_PHRAZE = "00:1f.2";
        
        /**
         * Подстрака первого контроллера USB.
         */
        protected static final String USB_CONTROLLER_PHRAZE = "00:14.0";
                
        

	public DQ77KBRecognizer()
	{
        super();
                
		// The extension recognizer is called near the end of CreateControllers, so its controllers
		// follow the board's own in the list.
		__ExtensionRecogniser = new ExtensionRecognizer();
	}
	
        
        /**
         * For bus 1 and OS channel id 2 this gives /sys/bus/usb/devices/1-2, the sysfs directory
         * of the device on that port; the ID variant appends :1.0, its interface 0 of
         * configuration 1.
         */
        private static final String USB_DEVICE_PATH = "/sys/bus/usb/devices/%d-%d";
        private static final String USB_DEVICE_ID_PATH = "/sys/bus/usb/devices/%d-%d:1.0";
        
        private static String USBDeviceIDPath(final USBChannel channel)
        {
              // Uses the bus already stored on the channel, so it must have been set first;
              // GetUSBDeviceLetters and GetUsbDevicePath do this by probing.
              return String.format(USB_DEVICE_ID_PATH, channel.GetBus(), channel.OSChannelId());
        }

    /**
     * controllerPhraze is not read here. Only SATA parses deviceInfo; USB builds a fixed set of
     * channels, IDE delegates to CreateIDEBridgeController, and any other value throws.
     */
    @Override
	protected HDDController CreateController(final String controllerPhraze, String deviceInfo, PortCommutation portCommutation)
	{
            switch(portCommutation)
            {
              case SATA:
                {
                    // deviceInfo must contain "Memory at" followed by one separator and eight hex
                    // digits: for "Memory at f7e36000 (32-bit" the offset lands after the space,
                    // the substring is f7e36000, and it is parsed in base 16. If the phrase is
                    // absent, indexOf gives -1 and the substring is taken from near the start of
                    // the text instead.
                    final int memStartIndex = deviceInfo.indexOf("Memory at") + "Memory at".length() + 1 ;
                    final String baseAddressHex = deviceInfo.substring(memStartIndex, memStartIndex + 8);
                    final long baseAddress = Long.parseLong(baseAddressHex, 16);
                    AHCIController ahciController = new AHCIController(baseAddress);
                    CreateSataChannels(ahciController);
                    return ahciController;
                }
                
              case USB:
                {
                    USBController usbController = new USBController();
                    CreateUSBChannels(usbController);
                    return usbController;
                }
                
              case IDE:
                return CreateIDEBridgeController();
                                
             default:
                 throw new IllegalArgumentException("portCommutation");
            }
	}

    
        @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
	{
                
		// Controllers are added in the order SATA, USB, IDE, extensions, iSCSI. An exception at
		// any step is logged, and the controllers added before it are still returned.
		ArrayList<ATAController> list = new ArrayList<ATAController>();
		try
		{
                    HDDController sataController = null;
                    final int controllerPhrazeIndex = deviceInfo.indexOf(AHCI_CONTROLLER_PHRAZE);
                    if (controllerPhrazeIndex >= 0)
                    {
                        // Cutting deviceInfo at the AHCI phrase makes the later "Memory at" search
                        // find the first memory line after that controller, not an earlier
                        // device's. The USB and IDE calls receive this cut text too.
                        deviceInfo = deviceInfo.substring(controllerPhrazeIndex);
                        sataController = CreateController(AHCI_CONTROLLER_PHRAZE, 
                            deviceInfo, PortCommutation.SATA);
                    }

                    if (sataController != null) list.add(sataController);

                    // Added without any presence check, so the four USB channels always exist once
                    // this line is reached.
                    final HDDController usbController = CreateController("", deviceInfo, PortCommutation.USB);
                    list.add(usbController);
                    
                    HDDController ideController = null;

			final String lsUsbOutput = RunLsUsbCommand();
            if (IsIdeBridgePresent(lsUsbOutput))
               ideController = CreateController("", deviceInfo, PortCommutation.IDE);

            if (ideController != null) list.add(ideController);

			if (__ExtensionRecogniser != null)
			{
				final ATAController[] extensions = __ExtensionRecogniser.FindDrives();
				if (extensions != null) list.addAll(Arrays.asList(extensions));
			}
                        
                        final IScsiController iScsiController = new IScsiController();
                        list.add(iScsiController);
		}
		catch(Exception e)
		{
			AtolaLogger.WriteCritical(e);

		}
                

		// An empty list yields a zero-length array, never null.
		final ATAController[] result = new ATAController[list.size()];
		list.toArray(result);
		return result;
	}
	
	/**
	 * channelIndex numbers the channel and portIndex selects the AHCI port it drives;
	 * CreateSataChannels passes different values for these for channels 2 and 3.
	 */
	protected AHCIChannel CreateSataChannel(AHCIController controller, byte channelIndex, byte portIndex)
	{
		AHCIChannel channel = new AHCIChannel(controller, channelIndex, portIndex);
		ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster,  0);
		channel.SetMasterDevice(master);
		return channel;
	}
        
        protected void CreateUSBChannels(USBController controller)
	{
		// Creates channels for i = 0 to 3, each added in index order.
		for(byte i = 0; i < DQ77KBRecognizer.USB_PORT_COUNT; i++) 
                {
                    final USBChannel channel = (USBChannel)CreateUSBChannel(controller, i);
                    controller.Channels().add(channel);
                }
	}
	
	protected HDDChannel CreateUSBChannel(USBController controller, byte channelIndex)
	{
		// The second constructor argument is channelIndex + 1, so loop index 0 becomes 1, while
		// the third argument gets the raw index.
		final USBChannel channel = new USBChannel(controller, (byte) (channelIndex +1),  channelIndex);
		final ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster,  0);
		channel.SetMasterDevice(master);
		return channel;
	}
    
    /**
     * Returns null for every slot name.
     */
    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        return null;
    }
    
    
    protected void CreateSataChannels(AHCIController controller)
    {
            // Порты 2 и 3 подключены к физическим портам в обратном порядке.
            controller.Channels().add(CreateSataChannel(controller, (byte)0, (byte)0));
            controller.Channels().add(CreateSataChannel(controller, (byte)1, (byte)1));
            controller.Channels().add(CreateSataChannel(controller, (byte)2, (byte)3));
            controller.Channels().add(CreateSataChannel(controller, (byte)3, (byte)2));
    }
    
    /**
     * Only USB and SAS channels are handled; any other SCSIChannel subtype throws
     * UnsupportedOperationException. doLightCheck matters only on the USB path.
     */
    public static String GetDiskLetters(final SCSIChannel channel, boolean doLightCheck)
    {
        if (channel instanceof USBChannel)
            return GetUSBDeviceLetters((USBChannel)channel, doLightCheck);
        else if(channel instanceof SasChannel)
            return SasDeviceRecognizer.GetDiskLetters((SasChannel)channel);
        else
            throw new UnsupportedOperationException();
    }
    
    public static String GetUsbDevicePath(USBChannel channel)
    {
      if(channel == null) throw new IllegalArgumentException("channel");
      
      // Each of the controller's buses is probed for a product file under bus-port. The last bus
      // where one exists is stored on the channel, and if none exists the bus is left as it was.
      final ArrayList<Byte> buses = channel.Controller().Buses();
      
      for (byte i : buses)
      {
         final File productFile = new File(String.format(USB_DEVICE_PATH, i, channel.OSChannelId())+ "/product");
         if (productFile.exists())
            channel.SetBus(i);
      }
      // A bus below 1 counts as not found and gives an empty string, as does a missing interface
      // directory; otherwise the result is the :1.0 interface path.
      if (channel.GetBus() < 1)
         return "";
         
      final String devicePath = USBDeviceIDPath(channel);
      final File file = new File(devicePath);
      if (!file.exists())
          return "";

      return devicePath;
    }
    
    /**
     * Walks interface/hostN/targetH:C:T/H:C:T:L/block/sdX/size. For LUN directory 6:0:0:1 holding
     * block/sdb with a non-zero size, it sets LUN 1, reads idProduct and idVendor as hex from the
     * port directory and returns "b". The first qualifying LUN directory wins, and no match
     * returns an empty string.
     */
    private static String GetUSBDeviceLetters(USBChannel channel, boolean doLightCheck)
    {
      if(channel == null) throw new IllegalArgumentException("channel");
      
      final ArrayList<Byte> buses = channel.Controller().Buses();
      
      for (byte i : buses)
      {
         final File productFile = new File(String.format(USB_DEVICE_PATH, i, channel.OSChannelId())+ "/product");
         if (productFile.exists())
            channel.SetBus(i);
      }
      if (channel.GetBus() < 1)
         return "";
      
      // Returns empty when USBHostPath finds nothing; curPath then grows by the target and LUN
      // directories.
      String curPath = USBHostPath(channel);
                              
      if (curPath == null) return "";
      if (curPath.equals("")) return "";
      
      String targetPath;
      File targetDir;
      String[] diskDirs;
            
      targetPath = Helper.GetFirstFile(new File(curPath), "target");
      if (targetPath == null) return "";
      curPath += "/" + targetPath;
                            
      targetDir = new File(curPath);
      diskDirs = Helper.GetFiles(targetDir, ":");
      if (diskDirs == null) return "";
                                
      for (String dir : diskDirs)
      {
         String blockPath = curPath + "/" + dir + "/block";
         File blockDir = new File(blockPath);
         if (blockDir.exists())
         {
            String sdName = Helper.GetFirstFile(blockDir, "sd");
            // The startsWith check keeps only sd block devices and skips other names.
            if (sdName == null || !sdName.startsWith("sd"))  continue;

            final File sizeFile = new File(blockPath + "/" + sdName + "/size");
            if (!sizeFile.exists()) continue;
            
            final String letters = sdName.substring(2);
            // Unless a light check is requested, NativeTestUnitReady is issued before the size
            // file is read.
            if(!doLightCheck)
                channel.NativeTestUnitReady(letters);
            
            long size = 0;
            try
            {
               // The sysfs size file counts 512-byte sectors. Unreadable or non-numeric text is
               // logged and that LUN is skipped.
               size = Long.valueOf(Helper.ReadTextFile(sizeFile).trim());
            }
            catch(Exception ex)
            {
               AtolaLogger.WriteWarning(ex);
               continue;
            }
                                    
            final String scsiDevPath = curPath + "/" + dir;

            // A zero-size LUN is still accepted when a sibling LUN on the same target is a virtual
            // CD drive.
            if (size > 0 || (size == 0 && DoesVirtualCdExist(scsiDevPath)))
            {
               // The LUN is the number after the last colon, e.g. 1 from 6:0:0:1.
               channel.SetLun(Byte.valueOf(dir.substring(dir.lastIndexOf(":")+1)));
                                            
               channel.SetIdProduct(Helper.ParseHexLongFromTextFile(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId()) + "/idProduct"));
               channel.SetIdVendor(Helper.ParseHexLongFromTextFile(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId()) + "/idVendor"));
                                            
               return letters;
            }
         }
      }

    return "";

    }
    
    /**
     * Scans the sibling LUN directories under scsiDevPath's target, skipping scsiDevPath itself.
     * It returns true for the first one whose model text contains "Virtual" and whose block
     * directory yields an entry for "sr", and false if there is none.
     */
    public static boolean DoesVirtualCdExist(String scsiDevPath)
    {
       final String targetPath = new File(scsiDevPath).getParent();
       final File targetDir = new File(targetPath);
       final String[] diskDirs = Helper.GetFiles(targetDir, ":");
       if(diskDirs == null) return false;

        for (String dir : diskDirs)
        {
           String curPath = targetPath + "/" + dir;
           if (curPath.equals(scsiDevPath)) continue;

           String modelPath = curPath + "/model";

           String model = Helper.ReadTextFile(modelPath);

           String blockPath = curPath + "/block";
           File blockDir = new File(blockPath);

           if (blockDir.exists())
           {
              String sdName = Helper.GetFirstFile(blockDir, "sr");

              if (model != null && model.contains("Virtual") && sdName != null)
                 return true;
           }
        }
        return false;
    }
    
    /**
     * Reads the hub flag from the maxchild count (greater than 0 means hub; on a parse failure it
     * is logged and left unset), then returns the number in the target entry under the host, e.g.
     * 6 from target6:0:0. Returns -1 when maxchild, the host or the target is missing, or when no
     * colon follows the start of the target name. Relies on the bus already stored on the channel.
     */
    public static int GetUsbDeviceId(USBChannel channel)
    {
        if(channel == null) throw new IllegalArgumentException("channel");
        
        final File maxChild = new File(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId())+ "/maxchild");
        if (!maxChild.exists()) return -1;
        
        try
        {
            final String num = Helper.ReadTextFile(maxChild).trim();
            channel.SetIsUSBHub(Integer.valueOf(num) > 0);
        }
        catch (Exception ex)
        {
            AtolaLogger.WriteWarning(ex);
        }
        
        final String hostDir = USBHostPath(channel);
        if ((hostDir == null) || (hostDir.equals(""))) return -1;
        

        String target = Helper.GetFirstFile(new File(hostDir), "target");
        
        if (target == null) return -1;
        int index = target.indexOf(':');
        if (index <= 0) return -1;
        target = target.substring("target".length(), index);

        return Integer.valueOf(target);
    }
    
    /**
     * Takes the last component of the host path, e.g. host6 from .../1-2:1.0/host6, and returns 6;
     * any failure is logged and gives -1.
     */
    public static int GetUsbDeviceHost(USBChannel channel)
    {
        if(channel == null) throw new IllegalArgumentException("channel");
        
        try
        {
            String host = USBHostPath(channel);
            if (host == null || host.equals("")) return -1;
            
            // USBHostPath возвращает полный путь, номер хоста в последнем компоненте "hostN".
            host = host.substring(host.lastIndexOf('/') + 1);
            return Integer.valueOf(host.substring("host".length()));
        }
        catch (Exception ex)
        {
            AtolaLogger.WriteWarning(ex);
            return -1;
        }
    }
    
    /**
     * Builds host/targetN/<LUN dir> from the LUN stored on the channel, set earlier by
     * GetUSBDeviceLetters, matching entries for ":" plus that LUN, e.g. ":1". Returns an empty
     * string when any step finds nothing.
     */
    public static String ScsiUSBDevicePath(USBChannel channel)
    {
      if(channel == null) throw new IllegalArgumentException("channel");
        
      String devicePath = USBHostPath(channel);
      if ((devicePath == null) || (devicePath.equals(""))) return "";

      String target = Helper.GetFirstFile(new File(devicePath), "target");
      if (target == null) return "";
      devicePath += "/" + target;

      final File targetDir = new File(devicePath);
      final String diskDir = Helper.GetFirstFile(targetDir, ":" + channel.GetLun());
      if (diskDir == null) return "";
      
      return devicePath += "/" + diskDir;
    }
    
    public static String USBDevicePath(final USBChannel channel)
    {
        return String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId());
    }
    
    public static String USBHostPath(final USBChannel channel)
    {
        return USBHostPath(USBDeviceIDPath(channel));
    }
    
    private static final String ALL_USB_DEVICES_PATH = "/sys/bus/usb/devices/";
    
    /**
     * devicePath must contain a colon, since the port path is cut at its last one:
     * /sys/bus/usb/devices/1-2:1.0 gives /sys/bus/usb/devices/1-2. Returns empty if devicePath
     * does not exist, and returns devicePath itself when neither it nor the fallback search yields
     * a host entry.
     */
    public static String USBHostPath(final String devicePath)
    {
      final String basePortPath = devicePath.substring(0, devicePath.lastIndexOf(":"));
                
      File file = new File(devicePath);
      if (!file.exists()) return "";
      
      String curPath = devicePath;

      String hostFile = Helper.GetFirstFile(file, "host");

      if (hostFile == null)
      {
          // Устройство может быть подключено через хаб: ищем host среди соседних интерфейсов порта.
          file = new File(ALL_USB_DEVICES_PATH);

          for (File usbDeviceFile : file.listFiles())
          {
            // Any sysfs USB entry whose path starts with the port path is tried, apart from
            // devicePath; the first with a host entry wins.
            if (usbDeviceFile.getAbsolutePath().startsWith(basePortPath) && !usbDeviceFile.getAbsolutePath().equals(devicePath))
            {
              hostFile = Helper.GetFirstFile(usbDeviceFile, "host");

              if (hostFile != null)
              {
                  curPath = usbDeviceFile.getAbsolutePath() + "/" + hostFile;

                 return curPath;
               }
            }
         }
      }
      else
         curPath += "/" + hostFile;

      return curPath;
   }
}
