package com.beldevia.kidclass;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bootstrap_background = 0x7f050021;
        public static int bootstrap_system_bar = 0x7f050022;
        public static int ic_launcher_background = 0x7f050037;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f07005d;
        public static int ic_launcher_monochrome = 0x7f07005e;
    }

    public static final class id {
        private id() {}

        public static int kuikly_container = 0x7f080061;
    }

    public static final class layout {
        private layout() {}

        public static int activity_kuikly_render = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int media_back = 0x7f0d0024;
        public static int media_buffering = 0x7f0d0025;
        public static int media_next = 0x7f0d0026;
        public static int media_pause = 0x7f0d0027;
        public static int media_play = 0x7f0d0028;
        public static int media_playback_failed = 0x7f0d0029;
        public static int media_previous = 0x7f0d002a;
        public static int media_verification_failed = 0x7f0d002b;
    }

    public static final class style {
        private style() {}

        public static int Theme_Beldevia = 0x7f0e010a;
        public static int Theme_Beldevia_Base = 0x7f0e010b;
    }
}
