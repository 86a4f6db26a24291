package online.dalnofen.dalnofen_vpn;

public final class R {
    private R() {}

    public static final class color {
        public static int launch_bg_dark = 0x7f05003f;
        public static int launch_bg_light = 0x7f050040;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07007a;
        public static int ic_launcher_foreground = 0x7f07007b;
        public static int ic_launcher_monochrome = 0x7f07007c;
        public static int ic_vpn_tile = 0x7f07007d;
        public static int launch_background = 0x7f07007e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110001;
        private xml() {}
    }
}
