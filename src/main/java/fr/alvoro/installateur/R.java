package fr.alvoro.installateur;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130903062;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131034220;
        public static int ic_launcher_monochrome = 2131034221;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }
}
