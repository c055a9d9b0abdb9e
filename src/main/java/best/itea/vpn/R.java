package best.itea.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent_error = 0x7f020000;

        public static int accent_primary = 0x7f020001;

        public static int accent_tea = 0x7f020002;

        public static int accent_warning = 0x7f020003;

        public static int background_dark = 0x7f020006;

        public static int black = 0x7f020007;

        public static int surface_dark = 0x7f02000c;

        public static int white = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040006;

        public static int ic_launcher_round = 0x7f040007;

        public static int ic_tile_vpn = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;

        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;

        public static int tile_label = 0x7f090055;

        public static int vpn_action_connect = 0x7f090058;

        public static int vpn_action_disconnect = 0x7f090059;

        public static int vpn_channel_desc = 0x7f09005a;

        public static int vpn_channel_id = 0x7f09005b;

        public static int vpn_channel_name = 0x7f09005c;

        public static int vpn_connected = 0x7f09005d;

        public static int vpn_connecting = 0x7f09005e;

        public static int vpn_disconnected = 0x7f09005f;

        public static int vpn_reconnecting = 0x7f090060;

        public static int vpn_status_active = 0x7f090061;
    }

    public static final class style {
        private style() {}

        public static int Theme_TeaVpn = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0c0000;

        public static int data_extraction_rules = 0x7f0c0001;
    }
}
