package com.motorola.imagertuning;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130771968;
        public static final int cardCornerRadius = 2130771969;
        public static final int cardElevation = 2130771970;
        public static final int cardMaxElevation = 2130771971;
        public static final int cardPreventCornerOverlap = 2130771972;
        public static final int cardUseCompatPadding = 2130771973;
        public static final int contentPadding = 2130771974;
        public static final int contentPaddingBottom = 2130771975;
        public static final int contentPaddingLeft = 2130771976;
        public static final int contentPaddingRight = 2130771977;
        public static final int contentPaddingTop = 2130771978;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2130837504;
        public static final int cardlist_bg_color = 2130837505;
        public static final int cardview_dark_background = 2130837506;
        public static final int cardview_light_background = 2130837507;
        public static final int cardview_shadow_end_color = 2130837508;
        public static final int cardview_shadow_start_color = 2130837509;
        public static final int dialog_bg_color = 2130837510;
        public static final int dialog_text_color = 2130837511;
        public static final int green = 2130837512;
        public static final int red = 2130837513;
        public static final int selected = 2130837514;
        public static final int transparent = 2130837515;
        public static final int white = 2130837516;
        public static final int yellow = 2130837517;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130903040;
        public static final int activity_vertical_margin = 2130903041;
        public static final int card_activity_vertical_margin = 2130903042;
        public static final int card_margin = 2130903043;
        public static final int cardview_compat_inset_shadow = 2130903044;
        public static final int cardview_default_elevation = 2130903045;
        public static final int cardview_default_radius = 2130903046;

        private dimen() {
        }
    }

    public static final class id {
        public static final int app_version = 2130968576;
        public static final int card_list = 2130968577;
        public static final int chromatix_app_container = 2130968578;
        public static final int chromatix_app_label = 2130968579;
        public static final int chromatix_app_revision = 2130968580;
        public static final int chromatix_base_container = 2130968581;
        public static final int chromatix_base_label = 2130968582;
        public static final int chromatix_base_revision = 2130968583;
        public static final int chromatix_file = 2130968584;
        public static final int chromatix_status = 2130968585;
        public static final int details_button = 2130968586;
        public static final int revision_label = 2130968587;
        public static final int revision_version = 2130968588;
        public static final int sensor_list = 2130968589;
        public static final int sensor_name = 2130968590;
        public static final int sensor_name_title = 2130968591;
        public static final int usecase_title = 2130968592;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_comparison = 2131034112;
        public static final int activity_imager = 2131034113;
        public static final int activity_info = 2131034114;
        public static final int chromatix_usecase_item = 2131034115;
        public static final int sensor_list_item = 2131034116;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher_camera_tuner = 2131099648;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int hdrp_dataset = 2131165184;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_chromatix_label = 2131230720;
        public static final int app_name = 2131230721;
        public static final int app_version_label = 2131230722;
        public static final int base_chromatix_label = 2131230723;
        public static final int chromatix_status_label = 2131230724;
        public static final int details_label = 2131230725;
        public static final int error_fetching = 2131230726;
        public static final int ok = 2131230727;
        public static final int revision_label = 2131230728;
        public static final int sensors_label = 2131230729;
        public static final int status_error_loading = 2131230730;
        public static final int status_loaded = 2131230731;
        public static final int status_not_loaded = 2131230732;
        public static final int status_unknown = 2131230733;
        public static final int title = 2131230734;
        public static final int title_activity_chromatix_comparison = 2131230735;
        public static final int title_activity_imager = 2131230736;
        public static final int toast_access_denied = 2131230737;
        public static final int update_done = 2131230738;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131296256;
        public static final int CardView = 2131296257;
        public static final int CardView_Dark = 2131296258;
        public static final int CardView_Light = 2131296259;
        public static final int Theme_Transparent_NoTitleBar = 2131296260;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978};
        public static final int CardView_cardBackgroundColor = 0;
        public static final int CardView_cardCornerRadius = 1;
        public static final int CardView_cardElevation = 2;
        public static final int CardView_cardMaxElevation = 3;
        public static final int CardView_cardPreventCornerOverlap = 4;
        public static final int CardView_cardUseCompatPadding = 5;
        public static final int CardView_contentPadding = 6;
        public static final int CardView_contentPaddingBottom = 7;
        public static final int CardView_contentPaddingLeft = 8;
        public static final int CardView_contentPaddingRight = 9;
        public static final int CardView_contentPaddingTop = 10;

        private styleable() {
        }
    }
}
