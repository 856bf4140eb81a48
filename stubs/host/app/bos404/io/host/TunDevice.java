// Stands in for the TUN device that the system makes for VpnService.Builder.establish (Robolectric
// answers null), and for the phone's apps that send through it. establish hands out a named pipe
// opened for reading and writing, a real file descriptor, once the user has consented; the app
// lists are checked against the installed packages as the system does. send() writes an app's
// first packet of a connection into the device and notes its owner for SocketOwners; drop() takes
// the device away, so that reading it ends.
package app.bos404.io.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class TunDevice {
    /** The configuration of the device last made, as the system received it. */
    public static volatile VpnConfig config;
    /** "protocol /local:port /remote:port" -> the UID of the app that opened the connection. */
    static final Map<String, Integer> owners = new ConcurrentHashMap<>();
    private static File pipe;
    private static ParcelFileDescriptor device;
    private static OutputStream apps;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAllowedApplication(String name) throws PackageManager.NameNotFoundException {
        return listed(name, true);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String name) throws PackageManager.NameNotFoundException {
        return listed(name, false);
    }

    private VpnService.Builder listed(String name, boolean allowed) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0);
        VpnConfig wanted = ReflectionHelpers.getField(builder, "mConfig");
        if (allowed && wanted.allowedApplications == null) wanted.allowedApplications = new ArrayList<>();
        if (!allowed && wanted.disallowedApplications == null) wanted.disallowedApplications = new ArrayList<>();
        (allowed ? wanted.allowedApplications : wanted.disallowedApplications).add(name);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Without the user's consent the system makes no device.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        VpnConfig made = ReflectionHelpers.getField(builder, "mConfig");
        made.addresses = ReflectionHelpers.getField(builder, "mAddresses");
        made.routes = ReflectionHelpers.getField(builder, "mRoutes");
        File fifo = File.createTempFile("tun", "");
        if (!fifo.delete() || new ProcessBuilder("mkfifo", fifo.getPath()).start().onExit().join().exitValue() != 0) {
            throw new IOException("no named pipe at " + fifo);
        }
        fifo.deleteOnExit();
        synchronized (TunDevice.class) {
            if (apps != null) apps.close();
            apps = null;
            pipe = fifo;
            device = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            config = made;
            return device;
        }
    }

    /**
     * The app with this UID sends the first packet of a "tcp" connection (its SYN) or of a "udp"
     * flow from one address:port to another into the device.
     */
    public static synchronized void send(int uid, String protocol, String from, String to) throws IOException {
        InetSocketAddress local = address(from);
        InetSocketAddress remote = address(to);
        boolean v4 = local.getAddress() instanceof Inet4Address;
        byte number = (byte) (protocol.equals("tcp") ? 6 : 17);
        int transport = number == 6 ? 20 : 8;
        ByteBuffer packet = ByteBuffer.allocate((v4 ? 20 : 40) + transport);
        if (v4) {
            packet.put((byte) 0x45).put((byte) 0).putShort((short) packet.capacity()).putInt(0).put((byte) 64).put(number).putShort((short) 0);
        } else {
            packet.putInt(0x60000000).putShort((short) transport).put(number).put((byte) 64);
        }
        packet.put(local.getAddress().getAddress()).put(remote.getAddress().getAddress());
        packet.putShort((short) local.getPort()).putShort((short) remote.getPort());
        if (number == 6) {
            packet.putInt(1).putInt(0).put((byte) 0x50).put((byte) 0x02); // sequence, ack, header size, SYN
        } else {
            packet.putShort((short) transport);
        }
        owners.put(number + " " + local + " " + remote, uid);
        if (apps == null) apps = new FileOutputStream(pipe);
        apps.write(packet.array());
        apps.flush();
    }

    /** The system takes the device away: its ends close and reading it ends. */
    public static synchronized void drop() throws IOException {
        if (apps != null) apps.close();
        if (device != null) device.close();
        apps = null;
        device = null;
    }

    /** "host:port", "ip:port" or "[ipv6]:port". */
    static InetSocketAddress address(String text) throws IOException {
        int colon = text.lastIndexOf(':');
        return new InetSocketAddress(InetAddress.getByName(text.substring(0, colon).replaceAll("[\\[\\]]", "")),
                Integer.parseInt(text.substring(colon + 1)));
    }
}
