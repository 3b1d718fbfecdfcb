package ralviza;

/**
 * Device information or event packet of the bracelet, as read by PacketParser.parseDeviceInfo:
 * the type byte, the two bytes after it, the version parts and the serial text.
 */
public class DeviceInfo {

    public int type;

    public int major;

    public int minor;

    public int part1;

    public int part2;

    public int part3;

    public int part4;

    public String serial;

    @Override
    public String toString() {
        return "DeviceInfo{type=" + type + ", major=" + major + ", minor=" + minor + ", version="
                + part1 + "." + part2 + "." + part3 + "." + part4 + ", serial=" + serial + '}';
    }
}
