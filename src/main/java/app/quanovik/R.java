package app.quanovik;

public final class R {
    private R() {}

    public static final class color {
        public static int bg_base = 0x7f050021;
        public static int border_strong = 0x7f050022;
        public static int border_subtle = 0x7f050023;
        public static int burgundy = 0x7f05002a;
        public static int charcoal = 0x7f050033;
        public static int error = 0x7f05005e;
        public static int graphite = 0x7f050063;
        public static int graphite_soft = 0x7f050064;
        public static int ic_launcher_background = 0x7f050067;
        public static int ink = 0x7f050068;
        public static int mint = 0x7f0502c0;
        public static int night_blue = 0x7f0502f8;
        public static int paper = 0x7f0502fb;
        public static int paper_pure = 0x7f0502fc;
        public static int paper_soft = 0x7f0502fd;
        public static int rec = 0x7f050306;
        public static int rec_glow = 0x7f050307;
        public static int signal_red = 0x7f05030e;
        public static int signal_red_deep = 0x7f05030f;
        public static int silver = 0x7f050310;
        public static int silver_soft = 0x7f050311;
        public static int soft_white = 0x7f050312;
        public static int success = 0x7f050313;
        public static int surface_1 = 0x7f050314;
        public static int surface_2 = 0x7f050315;
        public static int surface_active = 0x7f050316;
        public static int surface_mint = 0x7f050317;
        public static int surface_sunk = 0x7f050318;
        public static int text_inverse = 0x7f05031f;
        public static int text_muted = 0x7f050320;
        public static int text_primary = 0x7f050321;
        public static int text_secondary = 0x7f050322;
        public static int text_tertiary = 0x7f050323;
        public static int transcribing = 0x7f050326;
        public static int ui_grey = 0x7f050327;
        public static int warn = 0x7f050328;
        public static int warn_border = 0x7f050329;
        public static int warn_deep = 0x7f05032a;
        public static int warn_wash = 0x7f05032b;

        private color() {}
    }

    public static final class drawable {
        public static int quanovik_bubble = 0x7f070077;
        public static int quanovik_lockup_vertical = 0x7f070078;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_status = 0x7f07009b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f0f001b;
        public static int action_cancel = 0x7f0f001c;
        public static int action_later = 0x7f0f001d;
        public static int app_name = 0x7f0f001f;
        public static int banner_set_password_body = 0x7f0f0021;
        public static int banner_set_password_cta = 0x7f0f0022;
        public static int banner_set_password_title = 0x7f0f0023;
        public static int billing_error_checkout = 0x7f0f0024;
        public static int billing_error_load = 0x7f0f0025;
        public static int billing_plan_enterprise_subtitle = 0x7f0f0026;
        public static int billing_plan_enterprise_title = 0x7f0f0027;
        public static int billing_plan_lite_subtitle = 0x7f0f0028;
        public static int billing_plan_lite_title = 0x7f0f0029;
        public static int billing_plan_pro_subtitle = 0x7f0f002a;
        public static int billing_plan_pro_title = 0x7f0f002b;
        public static int billing_plan_ultra_subtitle = 0x7f0f002c;
        public static int billing_plan_ultra_title = 0x7f0f002d;
        public static int billing_quota_daily_suffix = 0x7f0f002e;
        public static int billing_quota_free = 0x7f0f002f;
        public static int billing_quota_month = 0x7f0f0030;
        public static int billing_unlimited = 0x7f0f0031;
        public static int billing_unlimited_until = 0x7f0f0032;
        public static int billing_until_suffix = 0x7f0f0033;
        public static int cancel = 0x7f0f0041;
        public static int dictionary_add_hint = 0x7f0f0046;
        public static int dictionary_description = 0x7f0f0047;
        public static int dictionary_empty = 0x7f0f0048;
        public static int dictionary_error_duplicate = 0x7f0f0049;
        public static int dictionary_error_not_found = 0x7f0f004a;
        public static int error_auth_expired = 0x7f0f004c;
        public static int error_network_prefix = 0x7f0f004e;
        public static int history_attempt = 0x7f0f0053;
        public static int history_cancel_confirm_body = 0x7f0f0054;
        public static int history_cancel_confirm_title = 0x7f0f0055;
        public static int history_cancel_record = 0x7f0f0056;
        public static int history_clear_all = 0x7f0f0057;
        public static int history_clear_confirm_body = 0x7f0f0058;
        public static int history_clear_confirm_title = 0x7f0f0059;
        public static int history_collapse = 0x7f0f005a;
        public static int history_copied = 0x7f0f005b;
        public static int history_copy = 0x7f0f005c;
        public static int history_delete = 0x7f0f005d;
        public static int history_empty_body = 0x7f0f005e;
        public static int history_empty_title = 0x7f0f005f;
        public static int history_expand = 0x7f0f0060;
        public static int history_open = 0x7f0f0061;
        public static int history_pending_no_preview = 0x7f0f0062;
        public static int history_pending_section = 0x7f0f0063;
        public static int history_reason_network = 0x7f0f0064;
        public static int history_reason_pending = 0x7f0f0065;
        public static int history_reason_quota = 0x7f0f0066;
        public static int history_reason_server = 0x7f0f0067;
        public static int history_reason_timeout = 0x7f0f0068;
        public static int history_restyle = 0x7f0f0069;
        public static int history_restyle_pick = 0x7f0f006a;
        public static int history_restyle_unavailable = 0x7f0f006b;
        public static int history_restyled_copied = 0x7f0f006c;
        public static int history_restyling = 0x7f0f006d;
        public static int history_retry = 0x7f0f006e;
        public static int history_retry_all = 0x7f0f006f;
        public static int history_retrying = 0x7f0f0070;
        public static int history_search_hint = 0x7f0f0071;
        public static int history_section = 0x7f0f0072;
        public static int history_status_cancelled = 0x7f0f0073;
        public static int history_status_delivered = 0x7f0f0074;
        public static int history_status_pending = 0x7f0f0075;
        public static int history_title = 0x7f0f0076;
        public static int home_gate_a11y_body = 0x7f0f0077;
        public static int home_gate_a11y_body_13plus = 0x7f0f0078;
        public static int home_gate_a11y_title = 0x7f0f0079;
        public static int home_gate_allow = 0x7f0f007a;
        public static int home_gate_autostart_body = 0x7f0f007b;
        public static int home_gate_autostart_title = 0x7f0f007c;
        public static int home_gate_mic_body = 0x7f0f007d;
        public static int home_gate_mic_title = 0x7f0f007e;
        public static int home_gate_open_app_settings = 0x7f0f007f;
        public static int home_gate_overlay_body = 0x7f0f0080;
        public static int home_gate_overlay_title = 0x7f0f0081;
        public static int home_how_body = 0x7f0f0082;
        public static int home_how_title = 0x7f0f0083;
        public static int home_service_active = 0x7f0f0084;
        public static int home_service_inactive = 0x7f0f0085;
        public static int home_service_running_body = 0x7f0f0086;
        public static int home_service_running_headline = 0x7f0f0087;
        public static int home_service_start = 0x7f0f0088;
        public static int home_service_stop = 0x7f0f0089;
        public static int home_service_stopped_body = 0x7f0f008a;
        public static int home_service_stopped_headline = 0x7f0f008b;
        public static int home_tagline = 0x7f0f008c;
        public static int lang_english = 0x7f0f008f;
        public static int lang_russian = 0x7f0f0090;
        public static int loading = 0x7f0f0091;
        public static int notification_channel_desc = 0x7f0f00f6;
        public static int notification_channel_name = 0x7f0f00f7;
        public static int onboarding_a11y_body = 0x7f0f00f8;
        public static int onboarding_a11y_granted = 0x7f0f00f9;
        public static int onboarding_a11y_headline = 0x7f0f00fa;
        public static int onboarding_allow_notifications = 0x7f0f00fb;
        public static int onboarding_bullet_any_app = 0x7f0f00fc;
        public static int onboarding_bullet_cleanup = 0x7f0f00fd;
        public static int onboarding_bullet_styles = 0x7f0f00fe;
        public static int onboarding_continue = 0x7f0f00ff;
        public static int onboarding_enable_quanovik = 0x7f0f0100;
        public static int onboarding_granted = 0x7f0f0101;
        public static int onboarding_how_body = 0x7f0f0102;
        public static int onboarding_how_headline = 0x7f0f0103;
        public static int onboarding_how_step1 = 0x7f0f0104;
        public static int onboarding_how_step2 = 0x7f0f0105;
        public static int onboarding_how_step3 = 0x7f0f0106;
        public static int onboarding_how_step4 = 0x7f0f0107;
        public static int onboarding_language_body = 0x7f0f0108;
        public static int onboarding_language_eyebrow = 0x7f0f0109;
        public static int onboarding_language_headline = 0x7f0f010a;
        public static int onboarding_mic_body = 0x7f0f010b;
        public static int onboarding_mic_grant = 0x7f0f010c;
        public static int onboarding_mic_granted = 0x7f0f010d;
        public static int onboarding_mic_headline = 0x7f0f010e;
        public static int onboarding_next = 0x7f0f010f;
        public static int onboarding_notif_body = 0x7f0f0110;
        public static int onboarding_notif_granted = 0x7f0f0111;
        public static int onboarding_notif_headline = 0x7f0f0112;
        public static int onboarding_open_a11y = 0x7f0f0113;
        public static int onboarding_open_app_settings = 0x7f0f0114;
        public static int onboarding_open_settings = 0x7f0f0115;
        public static int onboarding_overlay_body = 0x7f0f0116;
        public static int onboarding_overlay_headline = 0x7f0f0117;
        public static int onboarding_processed = 0x7f0f0118;
        public static int onboarding_recognized = 0x7f0f0119;
        public static int onboarding_redo = 0x7f0f011a;
        public static int onboarding_restricted_body = 0x7f0f011b;
        public static int onboarding_restricted_granted = 0x7f0f011c;
        public static int onboarding_restricted_headline = 0x7f0f011d;
        public static int onboarding_scenario_body = 0x7f0f011e;
        public static int onboarding_scenario_eyebrow = 0x7f0f011f;
        public static int onboarding_scenario_headline = 0x7f0f0120;
        public static int onboarding_scenario_letters = 0x7f0f0121;
        public static int onboarding_scenario_messages = 0x7f0f0122;
        public static int onboarding_scenario_notes = 0x7f0f0123;
        public static int onboarding_scenario_typing = 0x7f0f0124;
        public static int onboarding_skip = 0x7f0f0125;
        public static int onboarding_skip_for_now = 0x7f0f0126;
        public static int onboarding_skip_trial = 0x7f0f0127;
        public static int onboarding_start_setup = 0x7f0f0128;
        public static int onboarding_style_body = 0x7f0f0129;
        public static int onboarding_style_eyebrow = 0x7f0f012a;
        public static int onboarding_style_headline = 0x7f0f012b;
        public static int onboarding_style_preview_label = 0x7f0f012c;
        public static int onboarding_trial_body = 0x7f0f012d;
        public static int onboarding_trial_done = 0x7f0f012e;
        public static int onboarding_trial_eyebrow = 0x7f0f012f;
        public static int onboarding_trial_headline = 0x7f0f0130;
        public static int onboarding_trial_idle = 0x7f0f0131;
        public static int onboarding_trial_mic_unavailable = 0x7f0f0132;
        public static int onboarding_trial_network_fail = 0x7f0f0133;
        public static int onboarding_trial_nothing_recorded = 0x7f0f0134;
        public static int onboarding_trial_processing = 0x7f0f0135;
        public static int onboarding_trial_recording = 0x7f0f0136;
        public static int onboarding_welcome_body = 0x7f0f0137;
        public static int onboarding_welcome_headline = 0x7f0f0138;
        public static int path_accessibility = 0x7f0f013a;
        public static int path_quanovik = 0x7f0f013b;
        public static int path_allow_restricted = 0x7f0f013c;
        public static int path_app_settings_quanovik = 0x7f0f013d;
        public static int path_apps = 0x7f0f013e;
        public static int path_display_over_apps = 0x7f0f013f;
        public static int path_downloaded_apps = 0x7f0f0140;
        public static int path_main_toggle_on = 0x7f0f0141;
        public static int path_settings = 0x7f0f0146;
        public static int path_three_dot_menu = 0x7f0f0147;
        public static int payg_checkbox_label = 0x7f0f0148;
        public static int payg_error_toggle = 0x7f0f0149;
        public static int payg_meta_disabled = 0x7f0f014a;
        public static int payg_meta_enabled = 0x7f0f014b;
        public static int payg_rate_per_min = 0x7f0f014c;
        public static int pending_banner_cached_body = 0x7f0f014d;
        public static int pending_banner_cached_title = 0x7f0f014e;
        public static int pending_banner_waiting_body = 0x7f0f014f;
        public static int pending_banner_waiting_title = 0x7f0f0150;
        public static int pending_raw = 0x7f0f0151;
        public static int pending_raw_copied = 0x7f0f0152;
        public static int pending_records_empty = 0x7f0f0153;
        public static int pending_records_title = 0x7f0f0154;
        public static int pending_retry = 0x7f0f0155;
        public static int pending_sending = 0x7f0f0156;
        public static int pending_status_cached = 0x7f0f0157;
        public static int pending_status_waiting = 0x7f0f0158;
        public static int section_personal_dictionary = 0x7f0f015d;
        public static int section_plan = 0x7f0f015e;
        public static int settings_change_password = 0x7f0f015f;
        public static int settings_done = 0x7f0f0160;
        public static int settings_label_email = 0x7f0f0161;
        public static int settings_label_version = 0x7f0f0162;
        public static int settings_lang_auto = 0x7f0f0163;
        public static int settings_link_offer = 0x7f0f0164;
        public static int settings_link_pricing = 0x7f0f0165;
        public static int settings_link_privacy = 0x7f0f0166;
        public static int settings_link_support = 0x7f0f0167;
        public static int settings_logout = 0x7f0f0168;
        public static int settings_open_cabinet = 0x7f0f0169;
        public static int settings_section_about = 0x7f0f016a;
        public static int settings_section_account = 0x7f0f016b;
        public static int settings_section_preferences = 0x7f0f016c;
        public static int settings_section_subscription = 0x7f0f016d;
        public static int settings_style_label = 0x7f0f016e;
        public static int settings_title = 0x7f0f016f;
        public static int settings_transcription_lang_label = 0x7f0f0170;
        public static int settings_ui_lang_label = 0x7f0f0171;
        public static int settings_upgrade_plan = 0x7f0f0172;

        private string() {}
    }

    public static final class style {
        public static int Theme_WisprAlt = 0x7f100274;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f120000;
        public static int file_provider_paths = 0x7f120001;

        private xml() {}
    }
}
