/*
 * Holds integer string-resource identifiers as compile-time constants in a nested StringResources
 * class. MtPermissionActivity resolves two of them with getString as default dialog button labels
 * when no custom text was passed. Because they are resolved at runtime, each value must match the
 * resource table of the app this library is packaged with.
 */
package com.meituan.android.mtpermission;

public final class PermissionResources {

    public static final class StringResources {

        public static final int abc_action_bar_home_description = 2131623936;

        public static final int abc_action_bar_up_description = 2131623937;

        public static final int abc_action_menu_overflow_description = 2131623938;

        public static final int abc_action_mode_done = 2131623939;

        public static final int abc_activity_chooser_view_see_all = 2131623940;

        public static final int abc_activitychooserview_choose_application = 2131623941;

        public static final int abc_capital_off = 2131623942;

        public static final int abc_capital_on = 2131623943;

        public static final int abc_search_hint = 2131623956;

        public static final int abc_searchview_description_clear = 2131623957;

        public static final int abc_searchview_description_query = 2131623958;

        public static final int abc_searchview_description_search = 2131623959;

        public static final int abc_searchview_description_submit = 2131623960;

        public static final int abc_searchview_description_voice = 2131623961;

        public static final int abc_shareactionprovider_share_with = 2131623962;

        public static final int abc_shareactionprovider_share_with_application = 2131623963;

        public static final int abc_toolbar_collapse_description = 2131623964;

        public static final int status_bar_notification_info_overflow = 2131624061;

        /**
         * Default label for the dialog's negative button, used when cancel_text is empty.
         */
        public static final int trip_hplus_mtpermission_close = 2131624069;

        public static final int trip_hplus_mtpermission_deny_content = 2131624070;

        /**
         * Default label for the button that opens app settings, used when setting_text is empty.
         */
        public static final int trip_hplus_mtpermission_setting = 2131624071;
    }
}
