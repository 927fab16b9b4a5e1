package fr.alvoro.creator;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int haa_preview_player = 2131296267;
    }

    public static final class xml {
        private xml() {}

        public static int creator_file_paths = 2131689472;
    }
}
