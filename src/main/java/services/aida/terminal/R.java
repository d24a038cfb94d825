package services.aida.terminal;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int navy = 0x7f0503a0;
        public static int aida_blue = 0x7f05001b;
        public static int card = 0x7f05002c;
        public static int ink = 0x7f050061;
        public static int page = 0x7f0503a3;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f07012a;
        public static int aida_logo = 0x7f0700e9;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Aida = 0x7f12027d;
    }
}
