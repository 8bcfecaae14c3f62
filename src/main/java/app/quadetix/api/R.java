package app.quadetix.api;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int background_pattern = 2131230841;
        public static int btn_back_gray = 2131230842;
        public static int btn_back_gray_active = 2131230843;
        public static int btn_back_green = 2131230844;
        public static int btn_back_green_active = 2131230845;
        public static int btn_gray_selector = 2131230850;
        public static int btn_green_selector = 2131230851;
        public static int gray = 2131230900;
        public static int green = 2131230901;
        public static int overflow = 2131231020;
        public static int pattern = 2131231021;
        public static int shadow = 2131231024;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_pro = 2131296389;

        private id() {
        }
    }

    public static final class layout {
        public static int dlg_install_mwm = 2131492913;

        private layout() {
        }
    }

    public static final class string {
        public static int download = 2131820665;
        public static int mwm_should_be_installed = 2131820808;
        public static int url = 2131820954;

        private string() {
        }
    }

    public static final class style {
        public static int promoButton = 2131887372;

        private style() {
        }
    }
}
