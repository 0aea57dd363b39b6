package ax.maxim.deck;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int boot_background = 2130837506;
        public static int deck_icon_background = 2130837513;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_chatgpt = 2130968582;
        public static int ic_deck = 2130968583;
        public static int ic_deck_monochrome = 2130968584;
        public static int ic_notification = 2130968585;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131296257;
        public static int shortcut_settings = 2131296269;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 2131361792;
        public static int AppThemeBase = 2131361793;
    }

    public static final class xml {
        private xml() { }

        public static int shortcuts = 2131492865;
    }
}
