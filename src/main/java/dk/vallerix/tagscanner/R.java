package dk.vallerix.tagscanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int action_settings=0x7f090002;
        public static final int tvTagStatus=0x7f090000;
        public static final int webview=0x7f090001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_webview=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int bad_server_response1=0x7f050002;
        public static final int bad_server_response2=0x7f050003;
        public static final int bad_server_response3=0x7f050004;
        public static final int bad_server_response4=0x7f050005;
        public static final int bad_tag_response=0x7f050006;
        public static final int contacting_server=0x7f050007;
        public static final int no_server_response=0x7f050008;
        public static final int please_scan_tag=0x7f050009;
        public static final int pressbacktoexit=0x7f05000a;
        public static final int server_error=0x7f05000b;
        public static final int tag_bad_format=0x7f05000c;
        public static final int tag_not_inteiro=0x7f05000d;
        public static final int tag_recognized=0x7f05000e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int provider_paths=0x7f040000;
    }
}
