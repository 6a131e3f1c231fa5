package com.dorravik.player;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7F020000;
        public static int icon_background = 0x7F020001;
    }

    public static final class drawable {
        private drawable() {}

        public static int softx_logo = 0x7F04000C;
        public static int tv_banner = 0x7F04000D;
        public static int tv_lan_icon = 0x7F04000E;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F090000;
    }

    public static final class style {
        private style() {}

        public static int Theme_DorraVik = 0x7F0A0005;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7F0C0000;
    }
}
