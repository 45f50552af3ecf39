/*
 * Holds int identifiers for layouts as static final fields of the nested Layout class, for code
 * such as DetailFragment.getLayoutId to hand on. Most fields are compile-time constants, which
 * javac copies into every class that reads them, so changing one of their values requires
 * recompiling those readers. layout_common_fragment_ripper_base is the exception: it is a blank
 * final set in a static initializer, so readers load it from Layout at run time.
 */
package com.meituan.hotel.lisper;

public final class LisperResources {
    /**
     * Values rise in field order with gaps (for example from 2131361801 straight to 2131361803),
     * and no two fields share a value.
     */
    public static final class Layout {
        public final static int abc_action_bar_title_item = 2131361792;
        public final static int abc_action_bar_up_container = 2131361793;
        public final static int abc_action_menu_item_layout = 2131361794;
        public final static int abc_action_menu_layout = 2131361795;
        public final static int abc_action_mode_bar = 2131361796;
        public final static int abc_action_mode_close_item_material = 2131361797;
        public final static int abc_activity_chooser_view = 2131361798;
        public final static int abc_activity_chooser_view_list_item = 2131361799;
        public final static int abc_alert_dialog_button_bar_material = 2131361800;
        public final static int abc_alert_dialog_material = 2131361801;
        public final static int abc_dialog_title_material = 2131361803;
        public final static int abc_expanded_menu_layout = 2131361804;
        public final static int abc_list_menu_item_checkbox = 2131361805;
        public final static int abc_list_menu_item_icon = 2131361806;
        public final static int abc_list_menu_item_layout = 2131361807;
        public final static int abc_list_menu_item_radio = 2131361808;
        public final static int abc_popup_menu_item_layout = 2131361810;
        public final static int abc_screen_content_include = 2131361811;
        public final static int abc_screen_simple = 2131361812;
        public final static int abc_screen_simple_overlay_action_mode = 2131361813;
        public final static int abc_screen_toolbar = 2131361814;
        public final static int abc_search_dropdown_item_icons_2line = 2131361815;
        public final static int abc_search_view = 2131361816;
        public final static int abc_select_dialog_material = 2131361817;
        public final static int layout_common_footer_more = 2131361871;
        public final static int layout_common_fragment_container_base = 2131361872;
        /**
         * Declared without a value so that it is not a constant expression, which keeps it from
         * being inlined into callers. The compiler requires the static block below to assign it
         * exactly once.
         */
        public final static int layout_common_fragment_ripper_base;
        public final static int layout_not_active = 2131361874;
        public final static int notification_media_action = 2131361877;
        public final static int notification_media_cancel_action = 2131361878;
        public final static int notification_template_big_media = 2131361879;
        public final static int notification_template_big_media_narrow = 2131361881;
        public final static int notification_template_media = 2131361886;
        public final static int notification_template_part_chronometer = 2131361888;
        public final static int notification_template_part_time = 2131361889;
        public final static int select_dialog_item_material = 2131361890;
        public final static int select_dialog_multichoice_material = 2131361891;
        public final static int select_dialog_singlechoice_material = 2131361892;
        public final static int support_simple_spinner_dropdown_item = 2131361893;

        static {
            // Runs when Layout is first initialized, before any read of the field completes, so
            // readers see this value rather than the default 0.
            layout_common_fragment_ripper_base = 2131361873;
        }
    }
}
