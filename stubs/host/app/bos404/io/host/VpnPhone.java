// Plays the phone's side of the VPN for the start: the system running the services the app starts
// (the VpnService among them), the user answering the VPN consent screen, the phone's apps sending
// through the TUN, and the system taking the TUN away.
package app.bos404.io.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public final class VpnPhone {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int commands;

    private VpnPhone() {
    }

    /** Hands each service command the app started to its service, created on the first. */
    @SuppressWarnings("unchecked")
    public static void services(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Intent first = intent;
            running.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService((Class<? extends Service>) Class.forName(name), first).create();
                } catch (ClassNotFoundException notOurs) {
                    throw new IllegalStateException(notOurs);
                }
            }).withIntent(intent).startCommand(0, ++commands);
        }
    }

    /**
     * `phone vpn consent yes|no`, `phone vpn installed <package> <uid> <label>`,
     * `phone vpn app <uid> tcp|udp <from ip:port> <to ip:port>`, `phone vpn drop`.
     */
    public static void act(Activity main, String[] w) throws Exception {
        switch (w[2]) {
            case "consent":
                ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
                boolean yes = w[3].equals("yes");
                if (yes) ShadowVpnService.setPrepareResult(null);
                shadowOf(main).receiveResult(asked.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "installed": // <package> <uid> <label>: an app on the phone
                PackageInfo info = new PackageInfo();
                info.packageName = w[3];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = w[3];
                info.applicationInfo.uid = Integer.parseInt(w[4]);
                info.applicationInfo.nonLocalizedLabel = w[5];
                shadowOf(main.getPackageManager()).installPackage(info);
                shadowOf(main.getPackageManager()).setPackagesForUid(info.applicationInfo.uid, w[3]);
                break;
            case "app":
                TunDevice.send(Integer.parseInt(w[3]), w[4], w[5], w[6]);
                break;
            case "drop":
                TunDevice.drop();
                break;
            default:
                System.out.println("unknown: " + String.join(" ", w));
        }
    }
}
