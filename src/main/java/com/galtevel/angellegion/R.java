package com.galtevel.angellegion;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int app_banner=0x7f080055;
    }
    public static final class id {
        private id() {}
        public static int unitySurfaceView=0x7f0a00c4;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int app_icon=0x7f0e0000;
        public static int app_icon_round=0x7f0e0001;
    }
    public static final class string {
        private string() {}
        public static int BILLING_UNAVAILABLE=0x7f100000;
        public static int ContactCustomerService=0x7f100001;
        public static int DEVELOPER_ERROR=0x7f100003;
        public static int ERROR=0x7f100004;
        public static int Exit_btn=0x7f100005;
        public static int Exit_msg=0x7f100006;
        public static int FEATURE_NOT_SUPPORTED=0x7f100007;
        public static int FreeformWindowOrientation_landscape=0x7f100008;
        public static int FreeformWindowOrientation_portrait=0x7f100009;
        public static int FreeformWindowSize_maximize=0x7f10000a;
        public static int FreeformWindowSize_phone=0x7f10000b;
        public static int FreeformWindowSize_tablet=0x7f10000c;
        public static int ITEM_ALREADY_OWNED=0x7f10000d;
        public static int ITEM_NOT_OWNED=0x7f10000e;
        public static int ITEM_UNAVAILABLE=0x7f10000f;
        public static int NetworkConnectionError=0x7f100010;
        public static int SERVICE_DISCONNECTED=0x7f100011;
        public static int SERVICE_TIMEOUT=0x7f100012;
        public static int SERVICE_UNAVAILABLE=0x7f100013;
        public static int USER_CANCELED=0x7f100014;
        public static int app_name=0x7f100032;
        public static int cancel=0x7f10003a;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f10003b;
        public static int com_google_firebase_crashlytics_version_control_info=0x7f10003c;
        public static int dataNotForServer=0x7f100050;
        public static int default_web_client_id=0x7f100051;
        public static int default_web_client_id_gg=0x7f100052;
        public static int game_view_content_description=0x7f100057;
        public static int gcm_defaultSenderId=0x7f100058;
        public static int google_api_key=0x7f100059;
        public static int google_app_id=0x7f10005a;
        public static int google_crash_reporting_api_key=0x7f10005b;
        public static int google_storage_bucket=0x7f10005c;
        public static int http_failed=0x7f10005d;
        public static int project_id=0x7f10006c;
        public static int repeat_request=0x7f10006d;
        public static int tip=0x7f100077;
    }
    public static final class style {
        private style() {}
        public static int BaseUnityTheme=0x7f1100a1;
        public static int UnityThemeSelector=0x7f110117;
        public static int UnityThemeSelector_Translucent=0x7f110118;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths=0x7f130003;
    }
}
