package com.velnenor.gagtmhelper;

/**
 * Wrapper class for resources.
 */
public final class R {
    /**
     * Styleable object constants.
     */
    public static final class styleable {
        /** LoadingImageView_imageAspectRatioAdjust attr. */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        /** LoadingImageView_imageAspectRatio attr. */
        public static final int LoadingImageView_imageAspectRatio = 1;

        /** LoadingImageView_circleCrop attr. */
        public static final int LoadingImageView_circleCrop = 2;

        /** SignInButton_buttonSize attr. */
        public static final int SignInButton_buttonSize = 0;

        /** SignInButton_colorScheme attr. */
        public static final int SignInButton_colorScheme = 1;

        /** SignInButton_scopeUris attr. */
        public static final int SignInButton_scopeUris = 2;

        /** Styleable content for LoadingImageView. */
        public static final int[] LoadingImageView = new int[] {
                R.attr.imageAspectRatioAdjust,
                R.attr.imageAspectRatio,
                R.attr.circleCrop,
        };

        /** Styleable content for SignInButton. */
        public static final int[] SignInButton = new int[] {
                R.attr.buttonSize,
                R.attr.colorScheme,
                R.attr.scopeUris,
        };
    }

    /**
     * Raw resource constants.
     */
    public static final class raw {
        /** gtm_analytics raw. */
        public static final int gtm_analytics = 2131230723;
    }

    /**
     * Integer resource constants.
     */
    public static final class integer {
        /** google_play_services_version int. */
        public static final int google_play_services_version = 2131689481;
    }

    /**
     * ID constants.
     */
    public static final class id {
        /** none id. */
        public static final int none = 2131820600;
        public static final int auto = 2131820618;
        public static final int icon_only = 2131820656;
        public static final int standard = 2131820657;
        public static final int wide = 2131820658;
        public static final int dark = 2131820659;
        public static final int light = 2131820660;
        public static final int adjust_width = 2131820644;
        public static final int adjust_height = 2131820643;
    }

    /**
     * Drawable constants.
     */
    public static final class drawable {
        public static final int common_google_signin_btn_icon_light_normal = 2130837617;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837612;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837618;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837610;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837613;
        public static final int common_google_signin_btn_icon_dark = 2130837609;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837611;
        public static final int common_google_signin_btn_text_light_normal = 2130837627;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837615;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837623;
        public static final int common_google_signin_btn_text_light = 2130837624;
        public static final int common_google_signin_btn_text_dark_normal = 2130837622;
        public static final int common_google_signin_btn_text_light_disabled = 2130837625;
        public static final int common_google_signin_btn_text_dark = 2130837619;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837620;
        public static final int common_full_open_on_phone = 2130837608;
        public static final int common_google_signin_btn_icon_light_focused = 2130837616;
        public static final int common_google_signin_btn_text_light_pressed = 2130837628;
        public static final int common_google_signin_btn_text_dark_focused = 2130837621;
        public static final int common_google_signin_btn_icon_light = 2130837614;
        public static final int common_google_signin_btn_text_light_focused = 2130837626;
    }

    /**
     * Color constants.
     */
    public static final class color {
        public static final int common_google_signin_btn_text_light = 2131755176;
        public static final int common_google_signin_btn_text_dark_pressed = 2131755039;
        public static final int common_google_signin_btn_text_dark = 2131755175;
        public static final int common_google_signin_btn_text_dark_disabled = 2131755037;
        public static final int common_google_signin_btn_text_light_default = 2131755040;
        public static final int common_google_signin_btn_text_light_disabled = 2131755041;
        public static final int common_google_signin_btn_text_dark_default = 2131755036;
        public static final int common_google_signin_btn_text_light_pressed = 2131755043;
        public static final int common_google_signin_btn_text_dark_focused = 2131755038;
        public static final int common_google_signin_btn_text_light_focused = 2131755042;
    }

    /**
     * Attr constants.
     */
    public static final class attr {
        public static final int scopeUris = 2130772322;
        public static final int imageAspectRatio = 2130772225;
        public static final int colorScheme = 2130772321;
        public static final int buttonSize = 2130772320;
        public static final int circleCrop = 2130772226;
        public static final int imageAspectRatioAdjust = 2130772224;
    }

    /**
     * String constants.
     */
    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131296282;
        public static final int common_google_play_services_enable_button = 2131296275;
        public static final int common_google_play_services_install_button = 2131296278;
        public static final int common_google_play_services_update_title = 2131296286;
        public static final int common_google_play_services_update_button = 2131296284;
        public static final int common_open_on_phone = 2131296289;
        public static final int common_google_play_services_update_text = 2131296285;
        public static final int common_google_play_services_enable_title = 2131296277;
        public static final int common_google_play_services_notification_ticker = 2131296281;
        public static final int common_google_play_services_install_text = 2131296279;
        public static final int common_google_play_services_wear_update_text = 2131296288;
        public static final int common_google_play_services_install_title = 2131296280;
        public static final int common_google_play_services_updating_text = 2131296287;
        public static final int common_google_play_services_enable_text = 2131296276;
        public static final int common_signin_button_text_long = 2131296291;
        public static final int common_google_play_services_unsupported_text = 2131296283;
        public static final int common_signin_button_text = 2131296290;
    }
}
