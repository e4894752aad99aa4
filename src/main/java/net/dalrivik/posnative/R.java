package net.dalrivik.posnative;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background=0x7f020004;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_foreground=0x7f080001;
        public static int ic_launcher_round=0x7f080002;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f090003;
        public static int custom_url_scheme=0x7f09000d;
        public static int package_name=0x7f090057;
        public static int title_activity_main=0x7f090063;
        private string() {}
    }
}
