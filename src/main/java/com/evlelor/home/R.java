package com.evlelor.home;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
        public static int qvx_bg_dark            = 0x7f020007;
        public static int qvx_bg_light           = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_stat_evlelor          = 0x7f040007;
        public static int ic_tile_ac              = 0x7f040008;
        public static int ic_tile_assistant       = 0x7f040009;
        public static int ic_tile_fan             = 0x7f04000a;
        public static int ic_tile_light           = 0x7f04000b;
        public static int ic_tile_lock            = 0x7f04000c;
        public static int ic_tile_plug            = 0x7f04000d;
        public static int ic_tile_power           = 0x7f04000e;
        public static int ic_tile_pump            = 0x7f04000f;
        public static int ic_tile_tv              = 0x7f040010;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round      = 0x7f080002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_EvlelorHome       = 0x7f0a0005;
        public static int Theme_EvlelorHome_Popup = 0x7f0a0006;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }
}
