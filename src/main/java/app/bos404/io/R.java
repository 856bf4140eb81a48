package app.bos404.io;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class xml {
        public static int network_security = 0x7f0e0001;
        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f040008;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_monochrome = 0x7f0a0002;
        private mipmap() {}
    }

    public static final class string {
        public static int tile_label = 0x7f0b0019;
        public static int vpn_channel = 0x7f0b001e;
        public static int vpn_connecting = 0x7f0b0021;
        public static int vpn_connected = 0x7f0b001f;
        public static int vpn_connected_ip = 0x7f0b0020;
        public static int vpn_speed = 0x7f0b0025;
        public static int vpn_total = 0x7f0b0026;
        public static int vpn_retrying = 0x7f0b0023;
        public static int vpn_retrying_open = 0x7f0b0024;
        public static int vpn_disconnect = 0x7f0b0022;
        public static int vpn_blocked_title = 0x7f0b001d;
        public static int update_channel = 0x7f0b001a;
        public static int update_done_title = 0x7f0b001c;
        public static int update_done_text = 0x7f0b001b;
        public static int ip_channel = 0x7f0b0017;
        public static int ip_changed_title = 0x7f0b0016;
        public static int ip_changed_text = 0x7f0b0015;
        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0c0001;
        public static int NormalTheme = 0x7f0c0002;
        public static int BrowserTheme = 0x7f0c0000;
        private style() {}
    }

    public static final class drawable {
        public static int ic_stat_vpn = 0x7f06000d;
        public static int launch_background = 0x7f06000e;
        public static int ic_b_back = 0x7f060000;
        public static int ic_b_forward = 0x7f060002;
        public static int ic_b_reload = 0x7f060006;
        public static int ic_b_close = 0x7f060001;
        public static int ic_b_menu = 0x7f060005;
        public static int ic_b_lock = 0x7f060004;
        public static int ic_b_globe = 0x7f060003;
        private drawable() {}
    }
}
