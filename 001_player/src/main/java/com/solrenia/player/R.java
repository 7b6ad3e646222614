package com.solrenia.player;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int rootFrame = 2131231053;
        public static int pairingContainer = 2131231027;
        public static int titleText = 2131231149;
        public static int manualUrlContainer = 2131230935;
        public static int urlInput = 2131231170;
        public static int saveUrlButton = 2131231060;
        public static int enterUrlButton = 2131230876;
        public static int rotationLabel = 2131231056;
        public static int rotation270Button = 2131231054;
        public static int rotation90Button = 2131231055;
        public static int rotationNormalButton = 2131231057;
        public static int webView = 2131231179;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int enter_url = 2131689520;
        public static int url_hint = 2131689649;
        public static int save = 2131689641;
        public static int cancel = 2131689515;
        public static int rescan_title = 2131689636;
        public static int rescan_message = 2131689635;
        public static int rescan_confirm = 2131689634;
        public static int rotation_label = 2131689639;
        public static int rotation_normal = 2131689640;
        public static int rotation_90 = 2131689638;
        public static int rotation_270 = 2131689637;
    }

    public static final class style {
        private style() {}
        public static int Theme_SolreNiaPlayer = 2131755636;
        public static int Theme_SolreNiaPlayer_Fullscreen = 2131755637;
    }

    public static final class color {
        private color() {}
        public static int amber = 2131034139;
        public static int slate_dark = 2131034878;
        public static int slate_light = 2131034879;
        public static int white = 2131034888;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
