package com.example.pcsmsocial;

/**
 * Mirror of the Android resource IDs.
 */
public final class R {

    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background   = 0x7f040007;
        public static int ic_launcher_foreground   = 0x7f040008;
        public static int splash_logo              = 0x7f040016;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher        = 0x7f080000;
        public static int ic_launcher_round  = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() { }
        public static int Theme_PCSMSocial = 0x7f0a000a;
    }

    public static final class color {
        private color() { }
        public static int primary            = 0x7f020008;
        public static int black              = 0x7f020002;
        public static int white              = 0x7f02000c;
        public static int dark_bg            = 0x7f020005;
        public static int purple_glow        = 0x7f020009;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules              = 0x7f0c0000;
        public static int data_extraction_rules     = 0x7f0c0001;
    }
}
