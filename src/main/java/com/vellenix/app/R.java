package com.vellenix.app;

/**
 * Static stand-in for the generated resource id class.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2131099681;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131230844;
        public static int ic_notify = 2131230845;
    }

    public static final class style {
        private style() {}
        public static int Theme_Bawab = 2131689738;
    }

    public static final class xml {
        private xml() {}
        public static int no_backup = 2131820544;
    }
}
