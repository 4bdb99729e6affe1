package com.quareto.gigtuner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int gig_tuner_icon     = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int Theme_GigTuner     = 0x7f090008;
    }
}
