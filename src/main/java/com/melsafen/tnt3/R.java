package com.melsafen.tnt3;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int spinner = 2130772012;

        private anim() {
        }
    }

    public static final class color {
        public static int backgroundGrey = 2131099677;
        public static int backgroundGrey2 = 2131099678;
        public static int black = 2131099684;
        public static int black_color = 2131099685;
        public static int cdv_splashscreen_background = 2131099700;
        public static int colorBackground = 2131099701;
        public static int colorDeviceIcon = 2131099702;
        public static int colorNordicLogo = 2131099703;
        public static int colorNordicLogoBottom = 2131099704;
        public static int colorNordicLogoText = 2131099705;
        public static int colorNordicLogoTop = 2131099706;
        public static int colorPrimary = 2131099707;
        public static int colorSignalStrength = 2131099708;
        public static int green = 2131099768;
        public static int lightGray = 2131099771;
        public static int nordicBlue = 2131100426;
        public static int nordicBlueDark = 2131100427;
        public static int nordicBlueslate = 2131100428;
        public static int nordicDarkGray = 2131100429;
        public static int nordicFall = 2131100430;
        public static int nordicGrass = 2131100431;
        public static int nordicLake = 2131100432;
        public static int nordicLightGray = 2131100433;
        public static int nordicMediumGray = 2131100434;
        public static int nordicRed = 2131100435;
        public static int nordicSky = 2131100436;
        public static int nordicSun = 2131100437;
        public static int white = 2131100472;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int activity_vertical_margin_bottom = 2131165267;
        public static int activity_vertical_margin_top = 2131165268;
        public static int device_icon_size = 2131165330;
        public static int fab_margin = 2131165333;
        public static int item_padding_bottom = 2131165346;
        public static int item_padding_top = 2131165347;
        public static int toolbar_title_margin = 2131166001;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int alert_shape = 2131230839;
        public static int amu_bubble_mask = 2131230840;
        public static int amu_bubble_shadow = 2131230841;
        public static int app_diagnostics = 2131230842;
        public static int back = 2131230845;
        public static int big_error_icon = 2131230846;
        public static int big_green = 2131230847;
        public static int ic_action_next_item = 2131230887;
        public static int ic_action_previous_item = 2131230888;
        public static int ic_action_remove = 2131230889;
        public static int ic_alert = 2131230890;
        public static int ic_bluetooth_disabled = 2131230892;
        public static int ic_bluetooth_searching = 2131230893;
        public static int ic_cdv_splashscreen = 2131230900;
        public static int ic_cdv_splashscreen1 = 2131230901;
        public static int ic_cdv_splashscreen2 = 2131230902;
        public static int ic_cdv_splashscreen_t = 2131230903;
        public static int ic_check_green = 2131230904;
        public static int ic_device_bg = 2131230907;
        public static int ic_device_blinky = 2131230908;
        public static int ic_filter = 2131230909;
        public static int ic_launcher_background = 2131230911;
        public static int ic_lightbulb_outline = 2131230912;
        public static int ic_location_off = 2131230913;
        public static int ic_outline_lock_24px = 2131230921;
        public static int ic_radio_button_checked = 2131230922;
        public static int ic_signal_0_bar = 2131230924;
        public static int ic_signal_1_bar = 2131230925;
        public static int ic_signal_2_bar = 2131230926;
        public static int ic_signal_3_bar = 2131230927;
        public static int ic_signal_4_bar = 2131230928;
        public static int ic_signal_bar = 2131230929;
        public static int ic_splashscreen = 2131230930;
        public static int icon = 2131230931;
        public static int iconprev = 2131230933;
        public static int notilarge = 2131231008;
        public static int notismall = 2131231009;
        public static int progress_hud_bg = 2131231010;
        public static int small_error_icon = 2131231012;
        public static int small_green = 2131231013;
        public static int spinner_0 = 2131231014;
        public static int spinner_1 = 2131231015;
        public static int spinner_10 = 2131231016;
        public static int spinner_11 = 2131231017;
        public static int spinner_2 = 2131231018;
        public static int spinner_3 = 2131231019;
        public static int spinner_4 = 2131231020;
        public static int spinner_5 = 2131231021;
        public static int spinner_6 = 2131231022;
        public static int spinner_7 = 2131231023;
        public static int spinner_8 = 2131231024;
        public static int spinner_9 = 2131231025;
        public static int update = 2131231030;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_clear_cache = 2131296316;
        public static int action_enable_bluetooth = 2131296320;
        public static int action_enable_location = 2131296321;
        public static int action_grant_location_permission = 2131296322;
        public static int action_permission_settings = 2131296329;
        public static int alertText = 2131296336;
        public static int amu_text = 2131296342;
        public static int appDiagnosHeadTV = 2131296347;
        public static int appDiagnostextTV = 2131296348;
        public static int appbar_layout = 2131296351;
        public static int autoStart = 2131296359;
        public static int autoStartPermissionLL = 2131296360;
        public static int autoStartText = 2131296361;
        public static int autodismisstv = 2131296362;
        public static int batteryOptPermissionLL = 2131296367;
        public static int bluetooth = 2131296373;
        public static int bluetoothPermissionLL = 2131296374;
        public static int bluetoothText = 2131296375;
        public static int bluetooth_off = 2131296376;
        public static int btn_close = 2131296384;
        public static int connection_state = 2131296411;
        public static int device_address = 2131296444;
        public static int device_container = 2131296445;
        public static int device_name = 2131296446;
        public static int dismissBtn = 2131296455;
        public static int em_alert_helptext = 2131296473;
        public static int filter_nearby = 2131296489;
        public static int filter_uuid = 2131296490;
        public static int icon = 2131296530;
        public static int imgAppDiagnos = 2131296538;
        public static int imgAppDiagnosHeadText = 2131296539;
        public static int imgAppDiagnosText = 2131296540;
        public static int imgBluetoothPermission = 2131296541;
        public static int imgLocationPermission = 2131296542;
        public static int imgMobileNetworkPermission = 2131296543;
        public static int imgNotiPermission = 2131296544;
        public static int imgOverlayPermission = 2131296545;
        public static int img_logo = 2131296546;
        public static int imgautostartPermission = 2131296547;
        public static int imgbatteryOptPermission = 2131296548;
        public static int imgmobileNetworkPermission = 2131296549;
        public static int immob_state = 2131296551;
        public static int immob_switch = 2131296552;
        public static int led_card = 2131296565;
        public static int led_container = 2131296566;
        public static int led_summary = 2131296567;
        public static int led_tool_bar = 2131296568;
        public static int location = 2131296578;
        public static int locationPermissionLL = 2131296579;
        public static int locationText = 2131296580;
        public static int logo = 2131296581;
        public static int mainLayout = 2131296583;
        public static int menu_filter = 2131296611;
        public static int message = 2131296618;
        public static int mobileNetwork = 2131296623;
        public static int mobileNetworkPermissionLL = 2131296624;
        public static int mobileNetworkText = 2131296625;
        public static int muteBtn = 2131296657;
        public static int neveraskCheckbox = 2131296668;
        public static int no_devices = 2131296671;
        public static int no_location = 2131296672;
        public static int no_location_permission = 2131296673;
        public static int not_supported = 2131296677;
        public static int notification = 2131296678;
        public static int notificationPermissionLL = 2131296679;
        public static int notificationText = 2131296680;
        public static int outerLayout = 2131296701;
        public static int overlayPermissionLL = 2131296704;
        public static int progress_bar = 2131296723;
        public static int progress_container = 2131296725;
        public static int recycler_view_ble_devices = 2131296733;
        public static int root = 2131296745;
        public static int rssi = 2131296748;
        public static int spinnerImageView = 2131296796;
        public static int state_scanning = 2131296812;
        public static int tntBack = 2131296858;
        public static int tntLogo = 2131296859;
        public static int toolbar = 2131296861;
        public static int webview = 2131296894;
        public static int webviewLayout = 2131296895;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_app_diagonistics = 2131492892;
        public static int activity_blinky = 2131492893;
        public static int activity_demo = 2131492894;
        public static int activity_scanner = 2131492895;
        public static int activity_watchman_dialog_wrapper = 2131492896;
        public static int activity_web_view = 2131492897;
        public static int alertlayout = 2131492898;
        public static int alertlayoutpermission = 2131492899;
        public static int amu_text_bubble = 2131492900;
        public static int app_bar_diagnos = 2131492901;
        public static int app_diagonistic = 2131492902;
        public static int biometric_activity = 2131492904;
        public static int content_activity_demo = 2131492907;
        public static int device_item = 2131492924;
        public static int info_no_bluetooth = 2131492931;
        public static int info_no_devices = 2131492932;
        public static int info_no_permission = 2131492933;
        public static int info_not_supported = 2131492934;
        public static int progress_hud = 2131493001;

        private layout() {
        }
    }

    public static final class menu {
        public static int filter = 2131623938;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_monochrome = 2131689475;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int _alarmemergency = 2131820544;
        public static int alarmsound = 2131820545;
        public static int emergency = 2131820547;

        private raw() {
        }
    }

    public static final class string {
        public static int activity_name = 2131886107;
        public static int app_name = 2131886109;
        public static int auto_dismiss = 2131886112;
        public static int autostart_app_text = 2131886113;
        public static int autostart_permission = 2131886114;
        public static int bg_data_restric_permission = 2131886115;
        public static int blinky_guide_info = 2131886116;
        public static int blinky_guide_location_action = 2131886117;
        public static int blinky_guide_location_info = 2131886118;
        public static int blinky_guide_title = 2131886119;
        public static int bluecolse = 2131886120;
        public static int bluetooth_disabled_action = 2131886121;
        public static int bluetooth_disabled_info = 2131886122;
        public static int bluetooth_disabled_title = 2131886123;
        public static int bluetooth_not_enabled = 2131886124;
        public static int button_pressed = 2131886143;
        public static int button_released = 2131886145;
        public static int button_summary = 2131886155;
        public static int button_unknown = 2131886156;
        public static int com_crashlytics_android_build_id = 2131886170;
        public static int contact_permission = 2131886190;
        public static int default_web_client_id = 2131886198;
        public static int device_not_found = 2131886199;
        public static int dismiss_btn_text = 2131886200;
        public static int emergency_alert_btn_help_txt = 2131886201;
        public static int everything_fine_head_text = 2131886204;
        public static int everything_fine_text = 2131886205;
        public static int firebase_database_url = 2131886217;
        public static int gcm_defaultSenderId = 2131886218;
        public static int google_api_key = 2131886222;
        public static int google_app_id = 2131886223;
        public static int google_crash_reporting_api_key = 2131886224;
        public static int google_storage_bucket = 2131886225;
        public static int label_cancel = 2131886236;
        public static int label_ok = 2131886237;
        public static int launcher_name = 2131886238;
        public static int learn_more_txt = 2131886239;
        public static int led_summary = 2131886240;
        public static int location_permission_action = 2131886241;
        public static int location_permission_info = 2131886242;
        public static int location_permission_setting_text = 2131886243;
        public static int location_permission_settings = 2131886244;
        public static int location_permission_title = 2131886245;
        public static int location_setting_text = 2131886246;
        public static int menu_filter = 2131886287;
        public static int menu_filter_nearby = 2131886288;
        public static int menu_filter_uuid = 2131886289;
        public static int mute_btn_text = 2131886382;
        public static int network_error = 2131886383;
        public static int never_ask = 2131886384;
        public static int no_connection_error = 2131886385;
        public static int no_location_permission = 2131886386;
        public static int not_supported_action = 2131886387;
        public static int not_supported_info = 2131886388;
        public static int not_supported_title = 2131886389;
        public static int notification_enable_permission = 2131886390;
        public static int overlay_permission = 2131886391;
        public static int project_id = 2131886438;
        public static int some_error_head = 2131886457;
        public static int some_error_text = 2131886458;
        public static int state = 2131886459;
        public static int state_connecting = 2131886460;
        public static int state_disconnected = 2131886461;
        public static int state_discovering_services = 2131886462;
        public static int state_initializing = 2131886463;
        public static int state_scanning = 2131886464;
        public static int title_activity_demo = 2131886466;
        public static int title_button_state = 2131886467;
        public static int title_led_state = 2131886468;
        public static int melsafen_emergency = 2131886469;
        public static int turn_off = 2131886470;
        public static int turn_on = 2131886471;
        public static int unknown_device = 2131886472;
        public static int unknown_error = 2131886473;
        public static int unknown_time = 2131886474;
        public static int zenmode_bt_enable_permission = 2131886476;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppThemeD = 2131951631;
        public static int AppTheme_AppBarOverlay = 2131951628;
        public static int AppTheme_NoActionBar = 2131951629;
        public static int AppTheme_PopupOverlay = 2131951630;
        public static int MyActionBarTheme = 2131951939;
        public static int ProgressHUD = 2131951954;
        public static int Theme_App_SplashScreen = 2131952161;
        public static int Theme_Transparent = 2131952271;
        public static int TransparentTheme = 2131952386;
        public static int Widget = 2131952387;
        public static int Widget_ScannerSubtitle = 2131952771;
        public static int amu_Bubble_TextAppearance_Dark = 2131952773;
        public static int amu_Bubble_TextAppearance_Light = 2131952774;
        public static int markerTextAppearance = 2131952775;

        private style() {
        }
    }

    public static final class xml {
        public static int background_service_exceptions = 2132082688;
        public static int camera_provider_paths = 2132082689;
        public static int cdv_core_file_provider_paths = 2132082690;
        public static int config = 2132082691;
        public static int instagramplugin_provider_paths = 2132082692;
        public static int sharing_paths = 2132082694;

        private xml() {
        }
    }
}
