package com.alritec.mobile;

public final class R {
    public static final class drawable {
        public static final int ic_tingji = 0x7f010000;
    }
}
