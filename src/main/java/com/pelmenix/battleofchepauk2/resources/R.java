package com.pelmenix.battleofchepauk2.resources;

public final class R {
    private R() {}
    public static final class drawable
    {
        private drawable() {}
        public static final int large_icon = 0x7f08006f;
        public static final int progress_bar = 0x7f080097;
        public static final int small_icon = 0x7f080098;
    }
    public static final class id
    {
        private id() {}
        public static final int id_btn_skip = 0x7f090088;
        public static final int id_closebutton = 0x7f090089;
        public static final int id_imageview = 0x7f09008a;
        public static final int id_incent_text = 0x7f09008b;
        public static final int id_progress = 0x7f09008c;
        public static final int id_progress_bar = 0x7f09008d;
        public static final int id_skiptext = 0x7f09008e;
        public static final int id_tvduration = 0x7f09008f;
        public static final int id_videoview = 0x7f090090;
        public static final int id_web = 0x7f090091;
        public static final int progressBar1 = 0x7f0900c3;
        public static final int textView = 0x7f090101;
    }
    public static final class layout
    {
        private layout() {}
        public static final int banner_layout = 0x7f0c001c;
        public static final int loading_alert = 0x7f0c0021;
        public static final int video_layout = 0x7f0c0043;
        public static final int web_layout = 0x7f0c0044;
    }
    public static final class mipmap
    {
        private mipmap() {}
        public static final int app_icon = 0x7f0d0000;
    }
}
