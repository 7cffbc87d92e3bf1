package com.landetia.allstars;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2130771968;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130837504;

        private string() {
        }
    }
}
