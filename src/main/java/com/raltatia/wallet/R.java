package com.raltatia.wallet;

public final class R {

    private R() {
    }

    public static final class bool {

        public static int light_bars = 0x7f040002;

        private bool() {
        }
    }

    public static final class color {

        public static int ic_launcher_background = 0x7f05003c;

        public static int paper = 0x7f05004b;

        public static int widget_accent = 0x7f050062;

        public static int widget_bg = 0x7f050063;

        public static int widget_danger = 0x7f050064;

        public static int widget_muted = 0x7f050065;

        public static int widget_on_accent = 0x7f050066;

        public static int widget_text = 0x7f050067;

        public static int widget_track = 0x7f050068;

        private color() {
        }
    }

    public static final class dimen {

        public static int widget_radius = 0x7f060081;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_foreground = 0x7f07005f;

        public static int ic_launcher_monochrome = 0x7f070060;

        public static int widget_add_circle = 0x7f070072;

        public static int widget_background = 0x7f070073;

        public static int widget_meter = 0x7f070074;

        public static int widget_meter_over = 0x7f070075;

        public static int widget_plus = 0x7f070076;

        public static int widget_tile = 0x7f070077;

        private drawable() {
        }
    }

    public static final class id {

        public static int add = 0x7f08003a;

        public static int content = 0x7f080051;

        public static int detail = 0x7f080057;

        public static int eyebrow = 0x7f08005f;

        public static int left = 0x7f08006f;

        public static int message = 0x7f080074;

        public static int meter = 0x7f080075;

        public static int meter_over = 0x7f080076;

        public static int name = 0x7f080079;

        public static int review = 0x7f080087;

        public static int root = 0x7f08008b;

        public static int rows = 0x7f08008c;

        public static int spent = 0x7f0800a2;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_main = 0x7f0b001c;

        public static int widget_budget_row = 0x7f0b002f;

        public static int widget_budgets = 0x7f0b0030;

        public static int widget_budgets_preview = 0x7f0b0031;

        public static int widget_month = 0x7f0b0032;

        public static int widget_new_record = 0x7f0b0033;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class plurals {

        public static int widget_review = 0x7f0d0000;

        private plurals() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0e001c;

        public static int custom_url_scheme = 0x7f0e0025;

        public static int notify_listener_label = 0x7f0e002a;

        public static int package_name = 0x7f0e002b;

        public static int title_activity_main = 0x7f0e002e;

        public static int widget_add = 0x7f0e002f;

        public static int widget_balance = 0x7f0e0030;

        public static int widget_budgets_description = 0x7f0e0031;

        public static int widget_budgets_in = 0x7f0e0032;

        public static int widget_budgets_label = 0x7f0e0033;

        public static int widget_left = 0x7f0e0034;

        public static int widget_left_of = 0x7f0e0035;

        public static int widget_month_description = 0x7f0e0036;

        public static int widget_month_label = 0x7f0e0037;

        public static int widget_new_record_description = 0x7f0e0038;

        public static int widget_new_record_label = 0x7f0e0039;

        public static int widget_no_budgets = 0x7f0e003a;

        public static int widget_offline = 0x7f0e003b;

        public static int widget_over = 0x7f0e003c;

        public static int widget_over_of = 0x7f0e003d;

        public static int widget_preview_budgets = 0x7f0e003e;

        public static int widget_preview_detail = 0x7f0e003f;

        public static int widget_preview_month = 0x7f0e0040;

        public static int widget_preview_review = 0x7f0e0041;

        public static int widget_preview_spent = 0x7f0e0042;

        public static int widget_sign_in = 0x7f0e0043;

        public static int widget_spent_in = 0x7f0e0044;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f0f0005;

        public static int AppTheme_NoActionBar = 0x7f0f0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {
        }
    }

    public static final class xml {

        public static int config = 0x7f110000;

        public static int file_paths = 0x7f110001;

        public static int widget_budgets_info = 0x7f110003;

        public static int widget_month_info = 0x7f110004;

        public static int widget_new_record_info = 0x7f110005;

        private xml() {
        }
    }
}
