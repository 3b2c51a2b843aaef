package br.com.elvilia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int elvilia_primary = 0x7f010000;
    }

    public static final class dimen {
        private dimen() {}
        public static int elvilia_space_4 = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f030000;
        public static int ic_notification = 0x7f030001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int ElviliaTheme = 0x7f050000;
    }
}
