package com.selnolia.remote;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int tv_name=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int ts_icon=0x7f050002;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int ic_download=0x7f020001;
        public static final int ic_ftp=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_nas=0x7f020004;
        public static final int selector_button=0x7f020005;
        public static final int shape_dialog_bg=0x7f020006;
    }
    public static final class id {
        public static final int bt_cancel=0x7f08000d;
        public static final int bt_ok=0x7f08000c;
        public static final int linearLayout1=0x7f080003;
        public static final int linear_download=0x7f080006;
        public static final int linear_ftp=0x7f080005;
        public static final int linear_nas=0x7f080004;
        public static final int loadBar=0x7f080001;
        public static final int loadTip=0x7f080000;
        public static final int rela_main=0x7f080002;
        public static final int tv_bottom=0x7f080007;
        public static final int tv_ip=0x7f080009;
        public static final int tv_msg=0x7f08000b;
        public static final int tv_open=0x7f080008;
        public static final int tv_title=0x7f08000a;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int dialog_default=0x7f030001;
        public static final int dialog_progress=0x7f030002;
        public static final int dialog_single=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f060007;
        public static final int disconnect_network=0x7f06000a;
        public static final int download=0x7f060002;
        public static final int ftp=0x7f060003;
        public static final int getting_data=0x7f060013;
        public static final int install_step0=0x7f06000f;
        public static final int install_step1=0x7f060010;
        public static final int install_step2=0x7f060011;
        public static final int installing_msg=0x7f060004;
        public static final int ip_reminds=0x7f06000b;
        public static final int m_tip=0x7f060005;
        public static final int nas=0x7f060001;
        public static final int ok=0x7f060006;
        public static final int open_address=0x7f060012;
        public static final int reboot=0x7f06000e;
        public static final int reboot_msg=0x7f06000c;
        public static final int reboot_msg_1=0x7f06000d;
        public static final int reminds=0x7f060008;
        public static final int unroot_msg=0x7f060009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int defaultDialog=0x7f070002;
    }
}
