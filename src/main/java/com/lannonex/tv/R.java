package com.lannonex.tv;

public final class R {

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755044;
        public static int package_name = 2131755098;
        public static int title_activity_main = 2131755101;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820549;
        public static int AppTheme_ExoPlayer = 2131820550;
        public static int AppTheme_NoActionBar = 2131820551;
        public static int AppTheme_NoActionBarLaunch = 2131820552;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;

        private xml() {
        }
    }

    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131099691;
        public static int colorPrimary = 2131099692;
        public static int colorPrimaryDark = 2131099693;
        public static int ic_launcher_background = 2131099711;

        private color() {
        }
    }

    public static final class drawable {
        public static int gradient_top = 2131230890;
        public static int ic_arrow_back = 2131230891;
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground = 2131230899;
        public static int splash = 2131230914;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_back = 2131361858;
        public static int player_view = 2131361970;
        public static int top_bar = 2131362038;
        public static int video_title = 2131362044;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_exo_player = 2131558428;
        public static int activity_main = 2131558429;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }
}
