package com.eltatec.wear;

public final class R {

    private R() { /* no instances */ }

    public static final class mipmap {
        private mipmap() { /* no instances */ }

        public static int ic_launcher = 0x7f080000;
    }
}
