package com.selsavio.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int ic_service = 0x7f010001;

        private drawable() {
        }
    }

    public static final class string {
        public static int add_image_first = 0x7f020000;
        public static int app_name = 0x7f020001;
        public static int auto_resume = 0x7f020002;
        public static int back = 0x7f020003;
        public static int back_to_images = 0x7f020004;
        public static int bad_catalog = 0x7f020005;
        public static int bad_server_address = 0x7f020007;
        public static int bad_http_address = 0x7f020006;
        public static int catalog_bound_to_installation = 0x7f020008;
        public static int catalog_load_failed = 0x7f020009;
        public static int catalog_not_connected = 0x7f02000a;
        public static int channel = 0x7f02000b;
        public static int connect_server = 0x7f02000c;
        public static int copied = 0x7f02000d;
        public static int copy = 0x7f02000e;
        public static int direct_download = 0x7f02000f;
        public static int download_address_hint = 0x7f020010;
        public static int download_http_error = 0x7f020011;
        public static int download_image = 0x7f020012;
        public static int download_import = 0x7f020013;
        public static int download_name_hint = 0x7f020014;
        public static int download_named_image = 0x7f020015;
        public static int efi_copy = 0x7f020016;
        public static int engine_exit = 0x7f020017;
        public static int engine_timeout = 0x7f020018;
        public static int engine_unavailable = 0x7f020019;
        public static int esxi_copy = 0x7f02001a;
        public static int failed = 0x7f02001b;
        public static int hash_mismatch = 0x7f02001c;
        public static int http_help = 0x7f02001d;
        public static int image_management = 0x7f02001e;
        public static int import_cancelled = 0x7f02001f;
        public static int import_cancelling = 0x7f020020;
        public static int import_done = 0x7f020021;
        public static int import_progress = 0x7f020022;
        public static int incomplete_import = 0x7f020023;
        public static int invalid_start = 0x7f020024;
        public static int invalid_type = 0x7f020025;
        public static int iso_images = 0x7f020026;
        public static int iso_type = 0x7f020027;
        public static int launch_hint = 0x7f020028;
        public static int load_images = 0x7f020029;
        public static int loading_images = 0x7f02002a;
        public static int local_access_help = 0x7f02002b;
        public static int local_allow_access = 0x7f02002c;
        public static int local_app_folder = 0x7f02002d;
        public static int local_downloads = 0x7f02002e;
        public static int local_empty = 0x7f02002f;
        public static int local_file = 0x7f020030;
        public static int local_image_type = 0x7f020031;
        public static int local_listing = 0x7f020032;
        public static int local_locations = 0x7f020033;
        public static int local_settings_unavailable = 0x7f020034;
        public static int local_shared = 0x7f020035;
        public static int local_unreadable = 0x7f020036;
        public static int local_up = 0x7f020037;
        public static int logs = 0x7f020038;
        public static int logs_empty = 0x7f020039;
        public static int mode_http = 0x7f02003a;
        public static int mode_ota = 0x7f02003b;
        public static int mode_pxe = 0x7f02003c;
        public static int network = 0x7f02003d;
        public static int no_images = 0x7f02003e;
        public static int no_lan = 0x7f02003f;
        public static int no_space = 0x7f020040;
        public static int not_ota = 0x7f020041;
        public static int ota_help = 0x7f020042;
        public static int ota_images = 0x7f020043;
        public static int ota_zip_type = 0x7f020044;
        public static int port_busy = 0x7f020045;
        public static int pxe_help = 0x7f020046;
        public static int refresh_catalog = 0x7f020047;
        public static int remove = 0x7f020048;
        public static int root_missing = 0x7f020049;
        public static int root_needed = 0x7f02004a;
        public static int running = 0x7f02004b;
        public static int server_images = 0x7f02004c;
        public static int server_images_busy = 0x7f02004d;
        public static int server_no_images = 0x7f02004e;
        public static int service_page = 0x7f02004f;
        public static int settings = 0x7f020050;
        public static int share = 0x7f020051;
        public static int start = 0x7f020052;
        public static int starting = 0x7f020053;
        public static int stop = 0x7f020054;
        public static int stopped = 0x7f020055;
        public static int storage_source = 0x7f020056;
        public static int subtitle = 0x7f020057;
        public static int too_many_redirects = 0x7f020058;
        public static int use_root = 0x7f020059;
        public static int waiting = 0x7f02005a;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f040000;
        public static int data_extraction_rules = 0x7f040001;
        public static int supported_locales = 0x7f040002;

        private xml() {
        }
    }
}
