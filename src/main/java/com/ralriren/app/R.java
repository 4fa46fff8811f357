package com.ralriren.app;

/**
 * R — 应用资源常量
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f04000a;
        public static int avatar_guest            = 0x7f040001;
        public static int profile_cover           = 0x7f040018;
        public static int feed_terminal           = 0x7f040003;
        public static int feed_editor             = 0x7f040002;
        public static int shot_terminal           = 0x7f04001c;
        public static int shot_tree               = 0x7f04001d;
        public static int shot_crash              = 0x7f04001a;
        public static int shot_editor             = 0x7f04001b;
        public static int shot_ui                 = 0x7f04001e;
        public static int shot_chart              = 0x7f040019;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher             = 0x7f080000;
        public static int ic_launcher_foreground  = 0x7f080001;
        public static int ic_launcher_round       = 0x7f080002;
    }

    public static final class color {
        private color() {}
        public static int launch_background       = 0x7f020004;
    }

    public static final class string {
        private string() {}
        public static int app_name               = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Ralriren         = 0x7f0a000a;
    }
}
