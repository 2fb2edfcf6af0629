package com.dratatro.dragonforce;

/**
 * Resource identifiers.
 */
public final class R {

    private R() {
    }

    public static final class bool {
        public static int bugsnagDisabled = 2131034114;
        public static int mtlsAllowCertSelection = 2131034115;
        public static int mtlsAutoRequestCertAccess = 2131034116;

        private bool() {
        }
    }

    public static final class color {
        public static int colorPrimaryDark = 2131099697;

        private color() {
        }
    }

    public static final class drawable {
        public static int images_dflogo = 2131230919;
        public static int launcher_background = 2131230920;
        public static int notify_large = 2131231009;
        public static int notify_large_orange = 2131231010;
        public static int notify_large_red = 2131231011;
        public static int notify_large_yellow = 2131231012;
        public static int rn_edit_text_material = 2131231018;
        public static int status_notify = 2131231019;
        public static int status_notify_alert = 2131231020;
        public static int status_notify_star = 2131231021;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427335;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int launcher = 2131623936;
        public static int launcher_foreground = 2131623937;
        public static int launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alarm = 2131755008;
        public static int alert = 2131755009;
        public static int keep = 2131755010;
        public static int notify = 2131755011;
        public static int ptt_bonk = 2131755012;
        public static int ptt_chirp = 2131755013;
        public static int ptt_grant = 2131755014;
        public static int ptt_ping = 2131755015;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;
        public static int deeplink_host = 2131820638;
        public static int defaultServer = 2131820639;
        public static int dragon_force_running = 2131820641;
        public static int emergency_alert_body = 2131820642;
        public static int emergency_alert_title = 2131820643;
        public static int new_content_notification = 2131820741;
        public static int react_native_dev_server_ip = 2131820746;
        public static int restriction_default_server_description = 2131820747;
        public static int restriction_default_server_title = 2131820748;
        public static int restriction_mtls_allow_cert_selection_description = 2131820749;
        public static int restriction_mtls_allow_cert_selection_title = 2131820750;
        public static int restriction_mtls_auto_request_cert_access_description = 2131820751;
        public static int restriction_mtls_auto_request_cert_access_title = 2131820752;
        public static int restriction_mtls_default_cert_alias_description = 2131820753;
        public static int restriction_mtls_default_cert_alias_title = 2131820754;
        public static int vigilance = 2131820774;
        public static int vigilance_overdue = 2131820775;
        public static int vigilance_required = 2131820776;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886087;

        private style() {
        }
    }

    public static final class xml {
        public static int app_restrictions = 2132017152;
        public static int file_viewer_provider_paths = 2132017154;
        public static int network_security_config = 2132017157;

        private xml() {
        }
    }
}
