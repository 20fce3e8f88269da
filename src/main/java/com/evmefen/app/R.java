package com.evmefen.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int nebula_bg = 2131034859;
        public static int nebula_purple = 2131034860;
        public static int nebula_surface = 2131034861;
        public static int nebula_text = 2131034862;
        public static int white = 2131034887;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;

        private drawable() {
        }
    }

    public static final class id {
        public static int progressBar = 2131231038;
        public static int splashView = 2131231088;
        public static int webView = 2131231166;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EvmeFen = 2131755633;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }
}
