package com.dorrezo.taxipilot;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2130771968;
        public static int volume_ptt_accessibility_desc = 2130771969;
    }

    public static final class xml {
        private xml() {}
        public static int volume_ptt_accessibility = 2130837504;
    }
}
