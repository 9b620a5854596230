/*
 * Logs in to an iSCSI target with iscsiadm, then walks sysfs to find the session matching the
 * connection's IQN and address and maps each LUN to its block device letters. ConnectToTarget
 * builds the object. GetChannel then creates and probes a channel for one LUN and registers it
 * with the controller. GetLunsSizeInBytes asks lsblk for the size of each mapped device. A device
 * letter is the part of the sdX name after "sd"; the array is indexed by LUN and holds "" where no
 * block device was found.
 */
package DalmeTix.iscsi;

import DalmeTix.System.ExtensionRecognizer;

import Common.AtolaLogger;
import Common.Helper;
import Common.Pair;
import Common.ShellHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class IScsiTarget {
    private final IScsiController __Controller;

    private final IScsiConnection __Connection;
    /**
     * Host number parsed from the session's "targetH:..." entry, passed on to each channel.
     */
    private final int __Index;
    /**
     * Indexed by LUN; "" marks a LUN without a block device.
     */
    private final String[] __DeviceLetters;

    private IScsiTarget(IScsiController controller, IScsiConnection connection, int index, String[] deviceLetters){
        __Controller = controller;
        __Connection = connection;
        __Index = index;
        __DeviceLetters = deviceLetters;
    }

    /**
     * Format arguments are the target name first, then the portal.
     */
    private static final String LOGIN = "iscsiadm --mode node --targetname %s --portal %s --login";
    private static final String UNLOGIN = "iscsiadm --mode node --targetname %s --portal %s -u";

    public static void UnLoginTarget(String ipPort, String iqn){
        ShellHelper.RunShellCommand(String.format(UNLOGIN, iqn, ipPort));
    }

    public static IScsiTarget ConnectToTarget(IScsiController controller, IScsiConnection connection) throws ISCSIConnectionException {
        // The bus rescan is cut off after one second by timeout.
        ShellHelper.RunShellCommand("timeout 1s /usr/bin/rescan-scsi-bus.sh");
        String ret = ShellHelper.RunShellCommand(String.format(LOGIN, connection.IQN, connection.IPPort));
        // Non-empty output counts as failure; the login is retried once after a second, and
        // non-empty output again is reported as LOGIN_CHAP_WRONG.
        if (!ret.isEmpty()){
            Helper.ThreadSleep(1000L);
            ret = ShellHelper.RunShellCommand(String.format(LOGIN, connection.IQN, connection.IPPort));
            if (!ret.isEmpty()){
                throw new ISCSIConnectionException(IScsiConnectionError.LOGIN_CHAP_WRONG);
            }
        }

        try {
            Pair<Integer, String[]> indexAndDeviceLetters = GetDeviceLetters(connection);
            return new IScsiTarget(controller, connection, indexAndDeviceLetters.GetFirst(), indexAndDeviceLetters.GetSecond());
        } catch (ISCSIConnectionException iscsiException){
            // NO_LUNS reaches the caller; any other exception is logged and null is returned, so
            // callers must check for null.
            throw iscsiException;

        } catch (Exception ex){
            AtolaLogger.WriteError(ex);
            return null;
        }
    }

    private static Pair<Integer, String[]> GetDeviceLetters(IScsiConnection connection) throws IOException, ISCSIConnectionException {

        Path pathToSessions = Paths.get(ExtensionRecognizer.SysFsPath("/sys/class/iscsi_session/"));
        Path pathToSession = null;
        // Each "sessionN" directory is checked, and its N is reused in the connection path, e.g.
        // session5 reads device/connection5:0/iscsi_connection/connection5:0/address and port.
        try (DirectoryStream<Path> sessionStream = Files.newDirectoryStream(pathToSessions)){
            for (Path session: sessionStream){
                String sessionFileName = session.getFileName().toString();
                if (!sessionFileName.startsWith("session"))
                    continue;
                try {
                    String number = sessionFileName.substring("session".length());
                    Path targetNamePath = Paths.get(session.toString(), "targetname");
                    String iqn = Files.readAllLines(targetNamePath, Charset.defaultCharset()).get(0);
                    Path connectionPath = Paths.get(session.toString(), "device", "connection"+number+":0", "iscsi_connection", "connection"+number+":0");
                    String ip = Files.readAllLines(connectionPath.resolve("address"), Charset.defaultCharset()).get(0);
                    String port = Files.readAllLines(connectionPath.resolve("port"), Charset.defaultCharset()).get(0);
                    // The portal must match as "ip:port" exactly; the first match wins.
                    if (iqn.equals(connection.IQN) && (ip+":"+port).equals(connection.IPPort)){
                        pathToSession = session;
                        break;
                    }
                }
                catch (IOException ex){
                    // A session whose files can't be read is skipped.
                    continue;
                }
            }
        }

        if (pathToSession != null)
            try (DirectoryStream<Path> deviceStreamRoot = Files.newDirectoryStream(pathToSession.resolve("device"))){
                for (Path deviceDir: deviceStreamRoot){
                        String deviceFileName = deviceDir.getFileName().toString();
                        // Only the first "target" entry is used, e.g. target2:0:0 gives index 2,
                        // and the method returns after it.
                        if (deviceFileName.startsWith("target")){
                            int index = Integer.parseInt(deviceFileName.substring("target".length()).split(":")[0]);
                            Map<Integer, String> deviceLetters = new HashMap<>();
                            try (DirectoryStream<Path> deviceStream = Files.newDirectoryStream(deviceDir)){
                                for (Path devicePath: deviceStream){
                                    // Keeps entries containing "2:" for index 2, such as 2:0:0:1.
                                    if (!devicePath.getFileName().toString().contains(index + ":")){
                                        continue;
                                    }
                                    String devicePathString = devicePath.toString();
                                    Path blockPath = Paths.get(devicePathString, "/block");
                                    int indexOfLastColon = 0;
                                    // The LUN is the number after the last colon, so ".../2:0:0:3"
                                    // gives 3.
                                    for (int i = 0; i < devicePathString.length(); i++) {
                                        if (devicePathString.charAt(i) == ':') indexOfLastColon = i;
                                    }

                                    int lun = Integer.parseInt(devicePathString.substring(indexOfLastColon+1));
                                    if (Files.exists(blockPath)){
                                        try (DirectoryStream<Path> blockStream = Files.newDirectoryStream(blockPath)){
                                            // Takes the first entry under block, e.g. "sdb" gives
                                            // "b".
                                            String deviceLetter = blockStream.iterator().next().getFileName().toString().substring(2);
                                            deviceLetters.put(lun, deviceLetter);
                                        }

                                    }
                                    else {
                                        // A LUN without a block directory is kept with "" so it
                                        // still occupies its slot.
                                        deviceLetters.put(lun, "");
                                    }
                                }
                            } catch (IOException ex){
                            }
                            int maxIndex = 0;
                            for (int key: deviceLetters.keySet()) {
                                if (key > maxIndex) maxIndex = key;
                            }

                            // Sized to the largest LUN plus one, with gaps filled by "": LUNs 0
                            // and 2 give length 3 with slot 1 empty.
                            String[] deviceLettersArray = new String[maxIndex + 1];
                            for (int i = 0; i < deviceLettersArray.length; i++) {
                                deviceLettersArray[i] = "";
                            }
                            for (Map.Entry<Integer, String> entry : deviceLetters.entrySet()) {
                                deviceLettersArray[entry.getKey()] = entry.getValue();
                            }

                            return new Pair<>(index, deviceLettersArray);
                        }
                }
            }
            catch (IOException ex){

            }
        // Reached when no session matches, no target entry exists, or a directory listing fails.
        throw new ISCSIConnectionException(IScsiConnectionError.NO_LUNS);
    }

    public IScsiChannel GetChannel(int lun, boolean isSource) throws ISCSIConnectionException {
        // The LUN must be in range and have a block device.
        if (__DeviceLetters.length > lun && !__DeviceLetters[lun].isEmpty()){
            IScsiChannel channel = new IScsiChannel(__Controller,
                    __Controller.GetNextChannelIndex(),
                    __DeviceLetters[lun],
                    isSource,
                    __Connection,
                    lun,
                    __Index);
            // A channel whose SCSI inquiry fails is closed and never added to the controller.
            if (channel.Disk().ScsiInquiry().IsNotOK()){
                channel.Close();
                throw new ISCSIConnectionException(IScsiConnectionError.LUN_IS_EMPTY);
            }
            __Controller.Channels().add(channel);
            return channel;
        }
        throw new ISCSIConnectionException(IScsiConnectionError.LUN_IS_EMPTY);
    }

    public long[] GetLunsSizeInBytes(){
        long[] sizes = new long[__DeviceLetters.length];
        for (int i = 0; i < __DeviceLetters.length; i++) {
            String deviceLetter = __DeviceLetters[i];
            // A LUN whose /dev node is absent reports size 0.
            Path path = Paths.get("/dev/sd" + deviceLetter);
            if (Files.exists(path)){
                // grep -w matches the whole name, so sdb doesn't also match sdba; lsblk -b gives
                // bytes.
                String res = ShellHelper.RunShellCommandStdOut("lsblk -d -o NAME,SIZE -b | grep -w sd" + deviceLetter);
                String[] resSplit = res.split(" ");
                // The size is the last space-separated token, e.g. "sdb 1000204886016" gives
                // 1000204886016.
                String sizeOutput = resSplit[resSplit.length - 1].replace("\n", "").trim();
                sizes[i] = Long.parseLong(sizeOutput);
            }
            else sizes[i] = 0L;
        }
        return sizes;
    }
}
