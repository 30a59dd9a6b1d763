package com.mirelio.aicallassistant;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class drawable {
        public static int app_logo = 2130968576;
        private drawable() {}
    }
}
