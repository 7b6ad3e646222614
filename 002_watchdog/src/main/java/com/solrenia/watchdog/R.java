package com.solrenia.watchdog;

public final class R {
    
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    
    private R() {}
}
