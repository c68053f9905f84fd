package com.ixsanex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int icon = 2131165342;
        public static int icon2 = 2131165343;
        public static int icon_dl = 2131165344;
        public static int weixin = 2131165480;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
    }

    public static final class style {
        private style() {}

        public static int Theme_ComposeEmptyActivity = 2131755691;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}
