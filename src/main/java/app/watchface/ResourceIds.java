/*
 * Holds 281 named int constants and nothing else, with no methods and no state that changes. Each
 * is a compile-time constant, so code that reads one has the number written into its own compiled
 * class, and a changed value here reaches that code only after it is recompiled. Names are
 * declared in sorted order and the values rise with them, from 2131951616 to 2131952154, with
 * unnamed gaps between some groups. Because no two values are equal, any of them can serve as a
 * distinct switch label or map key.
 */
package app.watchface;

/**
 * Final, so no subclass can add to it; with no declared constructor the compiler supplies a public
 * no-argument one, so instances can be made but carry no fields.
 */
public final class ResourceIds {
    /**
     * The first and smallest value in the class; the three names starting a11y_ take it and the
     * next two, 2131951617 and 2131951618.
     */
    public static final int a11y_no_data=2131951616;

    public static final int a11y_no_permission=2131951617;

    public static final int a11y_template_range=2131951618;

    /**
     * The 27 names starting abc_ run without a gap from 2131951619 to 2131951645, each exactly one
     * above the constant before it.
     */
    public static final int abc_action_bar_home_description=2131951619;

    public static final int abc_action_bar_up_description=2131951620;

    public static final int abc_action_menu_overflow_description=2131951621;

    public static final int abc_action_mode_done=2131951622;

    /**
     * Names sort by character code, so the underscore after abc_activity puts this name ahead of
     * abc_activitychooserview_choose_application.
     */
    public static final int abc_activity_chooser_view_see_all=2131951623;

    public static final int abc_activitychooserview_choose_application=2131951624;

    public static final int abc_capital_off=2131951625;

    public static final int abc_capital_on=2131951626;

    public static final int abc_menu_alt_shortcut_label=2131951627;

    public static final int abc_menu_ctrl_shortcut_label=2131951628;

    public static final int abc_menu_delete_shortcut_label=2131951629;

    public static final int abc_menu_enter_shortcut_label=2131951630;

    public static final int abc_menu_function_shortcut_label=2131951631;

    public static final int abc_menu_meta_shortcut_label=2131951632;

    public static final int abc_menu_shift_shortcut_label=2131951633;

    public static final int abc_menu_space_shortcut_label=2131951634;

    public static final int abc_menu_sym_shortcut_label=2131951635;

    public static final int abc_prepend_shortcut_label=2131951636;

    public static final int abc_search_hint=2131951637;

    public static final int abc_searchview_description_clear=2131951638;

    public static final int abc_searchview_description_query=2131951639;

    public static final int abc_searchview_description_search=2131951640;

    public static final int abc_searchview_description_submit=2131951641;

    public static final int abc_searchview_description_voice=2131951642;

    public static final int abc_shareactionprovider_share_with=2131951643;

    public static final int abc_shareactionprovider_share_with_application=2131951644;

    public static final int abc_toolbar_collapse_description=2131951645;

    /**
     * Nine values, 2131951646 through 2131951654, are skipped before this one, and no constant in
     * the class holds any of them.
     */
    public static final int app_name=2131951655;

    /**
     * 2131951656 is skipped, and the three bottom_ names then take 2131951657 to 2131951659.
     */
    public static final int bottom_center=2131951657;

    public static final int bottom_left=2131951658;

    public static final int bottom_right=2131951659;

    /**
     * Two values are skipped after bottom_right, and the 12 buttons_rect_ names follow as one
     * unbroken run, 2131951662 to 2131951673.
     */
    public static final int buttons_rect_bottom_center=2131951662;

    public static final int buttons_rect_bottom_left=2131951663;

    public static final int buttons_rect_bottom_right=2131951664;

    public static final int buttons_rect_left_bottom=2131951665;

    public static final int buttons_rect_left_center=2131951666;

    public static final int buttons_rect_left_top=2131951667;

    public static final int buttons_rect_right_bottom=2131951668;

    public static final int buttons_rect_right_center=2131951669;

    public static final int buttons_rect_right_top=2131951670;

    public static final int buttons_rect_top_center=2131951671;

    public static final int buttons_rect_top_left=2131951672;

    public static final int buttons_rect_top_right=2131951673;

    /**
     * The 16 buttons_round_ names carry straight on from the buttons_rect_ run, 2131951674 to
     * 2131951689, so the two groups form one unbroken block of 28 values.
     */
    public static final int buttons_round_bottom_center=2131951674;

    public static final int buttons_round_bottom_left=2131951675;

    public static final int buttons_round_bottom_left_lower=2131951676;

    public static final int buttons_round_bottom_left_upper=2131951677;

    public static final int buttons_round_bottom_right=2131951678;

    public static final int buttons_round_bottom_right_lower=2131951679;

    public static final int buttons_round_bottom_right_upper=2131951680;

    public static final int buttons_round_center_left=2131951681;

    public static final int buttons_round_center_right=2131951682;

    public static final int buttons_round_top_center=2131951683;

    public static final int buttons_round_top_left=2131951684;

    public static final int buttons_round_top_left_lower=2131951685;

    public static final int buttons_round_top_left_upper=2131951686;

    public static final int buttons_round_top_right=2131951687;

    public static final int buttons_round_top_right_lower=2131951688;

    public static final int buttons_round_top_right_upper=2131951689;

    /**
     * Three values are skipped before the center_ names, which take 2131951693 to 2131951695.
     */
    public static final int center_center=2131951693;

    public static final int center_left=2131951694;

    public static final int center_right=2131951695;

    /**
     * After five unnamed values, the 18 common_ names run from 2131951701 to 2131951718, and the
     * complicationDrawable_ names continue without a gap.
     */
    public static final int common_google_play_services_enable_button=2131951701;

    public static final int common_google_play_services_enable_text=2131951702;

    public static final int common_google_play_services_enable_title=2131951703;

    public static final int common_google_play_services_install_button=2131951704;

    public static final int common_google_play_services_install_text=2131951705;

    public static final int common_google_play_services_install_title=2131951706;

    public static final int common_google_play_services_notification_channel_name=2131951707;

    public static final int common_google_play_services_notification_ticker=2131951708;

    public static final int common_google_play_services_unknown_issue=2131951709;

    public static final int common_google_play_services_unsupported_text=2131951710;

    public static final int common_google_play_services_update_button=2131951711;

    public static final int common_google_play_services_update_text=2131951712;

    public static final int common_google_play_services_update_title=2131951713;

    public static final int common_google_play_services_updating_text=2131951714;

    public static final int common_google_play_services_wear_update_text=2131951715;

    public static final int common_open_on_phone=2131951716;

    public static final int common_signin_button_text=2131951717;

    public static final int common_signin_button_text_long=2131951718;

    /**
     * These take 2131951719 to 2131951721; the next constant is eleven higher, leaving the ten
     * values 2131951722 through 2131951731 unnamed.
     */
    public static final int complicationDrawable_noDataText=2131951719;

    public static final int complicationDrawable_textTypeface=2131951720;

    public static final int complicationDrawable_titleTypeface=2131951721;

    /**
     * dismiss_overlay_button_label and the four display_mode_ names share one run, 2131951732 to
     * 2131951736.
     */
    public static final int dismiss_overlay_button_label=2131951732;

    public static final int display_mode_always=2131951733;

    public static final int display_mode_bright_only=2131951734;

    public static final int display_mode_dimmed_only=2131951735;

    public static final int display_mode_never=2131951736;

    /**
     * Twenty-nine values, 2131951737 to 2131951765, have no name here, the widest gap up to this
     * point; generic_cancel and generic_yes then sit side by side.
     */
    public static final int generic_cancel=2131951766;

    public static final int generic_yes=2131951767;

    /**
     * img_watchface_wrapper and install_mobile_app are two apart, with 2131951798 unnamed between
     * them.
     */
    public static final int img_watchface_wrapper=2131951797;

    public static final int install_mobile_app=2131951799;

    /**
     * The widest gap in the class lies just before this constant: the 67 values 2131951800 to
     * 2131951866 fall between install_mobile_app and missing_app.
     */
    public static final int missing_app=2131951867;

    /**
     * Thirty-seven unnamed values, 2131951868 to 2131951904, come before this constant, and five
     * more follow before the paintstyle_ pair at 2131951911 and 2131951912.
     */
    public static final int navigation_drawer_content_description=2131951905;

    public static final int paintstyle_fill=2131951911;

    public static final int paintstyle_stroke=2131951912;

    /**
     * After 22 unnamed values following paintstyle_stroke, the 36 prop_ names form one unbroken
     * run from 2131951935 to 2131951970.
     */
    public static final int prop_alignment=2131951935;

    public static final int prop_aspect_ratio=2131951936;

    public static final int prop_color=2131951937;

    public static final int prop_color_dim=2131951938;

    public static final int prop_display_mode=2131951939;

    public static final int prop_font=2131951940;

    public static final int prop_gravity=2131951941;

    public static final int prop_height=2131951942;

    public static final int prop_id=2131951943;

    public static final int prop_image=2131951944;

    public static final int prop_marker_count=2131951945;

    public static final int prop_marker_height=2131951946;

    public static final int prop_marker_width=2131951947;

    public static final int prop_name=2131951948;

    public static final int prop_opacity=2131951949;

    public static final int prop_paint_style=2131951950;

    public static final int prop_pos_x=2131951951;

    public static final int prop_pos_y=2131951952;

    public static final int prop_radius=2131951953;

    public static final int prop_rotate_inverse=2131951954;

    public static final int prop_rotation=2131951955;

    public static final int prop_rotation_pos_x=2131951956;

    public static final int prop_rotation_pos_y=2131951957;

    public static final int prop_shape_type=2131951958;

    public static final int prop_skew_x=2131951959;

    public static final int prop_skew_y=2131951960;

    public static final int prop_stroke_width=2131951961;

    public static final int prop_text=2131951962;

    public static final int prop_text_effect=2131951963;

    public static final int prop_text_glow_color=2131951964;

    public static final int prop_text_glow_size=2131951965;

    public static final int prop_text_size=2131951966;

    public static final int prop_text_stroke_color=2131951967;

    public static final int prop_text_stroke_size=2131951968;

    public static final int prop_text_transform=2131951969;

    public static final int prop_width=2131951970;

    /**
     * Five values are skipped after prop_width, and the ten rotation_ names then fill 2131951976
     * to 2131951985 with no gap.
     */
    public static final int rotation_hour12=2131951976;

    public static final int rotation_hour12_adj_min=2131951977;

    public static final int rotation_hour12_adj_ms=2131951978;

    public static final int rotation_hour12_adj_sec=2131951979;

    public static final int rotation_hour24_adj_min=2131951980;

    public static final int rotation_min_adj_ms=2131951981;

    public static final int rotation_min_adj_sec=2131951982;

    public static final int rotation_none=2131951983;

    public static final int rotation_sec=2131951984;

    public static final int rotation_sec_adj_ms=2131951985;

    /**
     * search_menu_title sits alone at 2131951989; shapetype_ and
     * status_bar_notification_info_overflow then share the run 2131951992 to 2131951995.
     */
    public static final int search_menu_title=2131951989;

    public static final int shapetype_circle=2131951992;

    public static final int shapetype_line=2131951993;

    public static final int shapetype_rectangle=2131951994;

    public static final int status_bar_notification_info_overflow=2131951995;

    /**
     * After eight unnamed values, the 117 tag_ names start a run that continues through
     * texteffecttype_ and texttransformtype_ to 2131952126, 123 values with no gap and the longest
     * run in the class.
     */
    public static final int tag_bln=2131952004;

    public static final int tag_blp=2131952005;

    public static final int tag_br=2131952006;

    public static final int tag_bs=2131952007;

    public static final int tag_btc=2131952008;

    public static final int tag_btcn=2131952009;

    public static final int tag_bti=2131952010;

    public static final int tag_btin=2131952011;

    public static final int tag_da=2131952012;

    public static final int tag_dd=2131952013;

    public static final int tag_ddim=2131952014;

    public static final int tag_ddw=2131952015;

    /**
     * Digits sort before letters by character code, so tag_ddw0, tag_ddw1 and tag_ddw2 sit between
     * tag_ddw and tag_ddww, and their values keep that order.
     */
    public static final int tag_ddw0=2131952016;

    public static final int tag_ddw1=2131952017;

    public static final int tag_ddw2=2131952018;

    public static final int tag_ddww=2131952019;

    public static final int tag_ddy=2131952020;

    public static final int tag_ddz=2131952021;

    public static final int tag_dh=2131952022;

    public static final int tag_dh11=2131952023;

    public static final int tag_dh11to=2131952024;

    public static final int tag_dh11tt=2131952025;

    public static final int tag_dh11z=2131952026;

    public static final int tag_dh23=2131952027;

    public static final int tag_dh23to=2131952028;

    public static final int tag_dh23tt=2131952029;

    public static final int tag_dh23z=2131952030;

    public static final int tag_dh24=2131952031;

    public static final int tag_dh24t=2131952032;

    public static final int tag_dh24t_format=2131952033;

    public static final int tag_dh24to=2131952034;

    public static final int tag_dh24tt=2131952035;

    public static final int tag_dh24z=2131952036;

    public static final int tag_dht=2131952037;

    public static final int tag_dhto=2131952038;

    public static final int tag_dhtt=2131952039;

    public static final int tag_dhz=2131952040;

    public static final int tag_dm=2131952041;

    public static final int tag_dmat=2131952042;

    public static final int tag_dmat_format=2131952043;

    public static final int tag_dmo=2131952044;

    public static final int tag_dmot=2131952045;

    public static final int tag_dmt=2131952046;

    public static final int tag_dmtt=2131952047;

    public static final int tag_dmz=2131952048;

    public static final int tag_dn=2131952049;

    public static final int tag_dnn=2131952050;

    public static final int tag_dnnn=2131952051;

    public static final int tag_dnnnn=2131952052;

    public static final int tag_drh=2131952053;

    public static final int tag_drh0=2131952054;

    public static final int tag_drh24=2131952055;

    public static final int tag_drm=2131952056;

    public static final int tag_drm0=2131952057;

    public static final int tag_drmh=2131952058;

    public static final int tag_drmh24=2131952059;

    public static final int tag_drmm=2131952060;

    public static final int tag_drms=2131952061;

    public static final int tag_drs=2131952062;

    public static final int tag_drsh=2131952063;

    public static final int tag_ds=2131952064;

    public static final int tag_dsps=2131952065;

    public static final int tag_dss=2131952066;

    public static final int tag_dssz=2131952067;

    public static final int tag_dsz=2131952068;

    public static final int tag_dtp=2131952069;

    public static final int tag_dw=2131952070;

    public static final int tag_dwm=2131952071;

    public static final int tag_dy=2131952072;

    public static final int tag_dyy=2131952073;

    public static final int tag_dz=2131952074;

    public static final int tag_dzz=2131952075;

    public static final int tag_pbn=2131952076;

    public static final int tag_pbp=2131952077;

    public static final int tag_pwl=2131952078;

    public static final int tag_wcci=2131952079;

    public static final int tag_wcct=2131952080;

    public static final int tag_wchn=2131952081;

    public static final int tag_wchp=2131952082;

    public static final int tag_wct=2131952083;

    public static final int tag_wfaci=2131952084;

    public static final int tag_wfact=2131952085;

    public static final int tag_wfah=2131952086;

    public static final int tag_wfal=2131952087;

    public static final int tag_wfbci=2131952088;

    public static final int tag_wfbct=2131952089;

    public static final int tag_wfbh=2131952090;

    public static final int tag_wfbl=2131952091;

    public static final int tag_wfcci=2131952092;

    public static final int tag_wfcct=2131952093;

    public static final int tag_wfch=2131952094;

    public static final int tag_wfcl=2131952095;

    public static final int tag_wfdci=2131952096;

    public static final int tag_wfdct=2131952097;

    public static final int tag_wfdh=2131952098;

    public static final int tag_wfdl=2131952099;

    public static final int tag_wfeci=2131952100;

    public static final int tag_wfect=2131952101;

    public static final int tag_wfeh=2131952102;

    public static final int tag_wfel=2131952103;

    public static final int tag_wlc=2131952104;

    public static final int tag_wm=2131952105;

    public static final int tag_wsunrise=2131952106;

    public static final int tag_wsunrise24=2131952107;

    public static final int tag_wsunriseh=2131952108;

    public static final int tag_wsunriseh24=2131952109;

    public static final int tag_wsunrisem=2131952110;

    public static final int tag_wsunset=2131952111;

    public static final int tag_wsunset24=2131952112;

    public static final int tag_wsunseth=2131952113;

    public static final int tag_wsunseth24=2131952114;

    public static final int tag_wsunsetm=2131952115;

    public static final int tag_wth=2131952116;

    public static final int tag_wtl=2131952117;

    public static final int tag_zdevice=2131952118;

    public static final int tag_zmanu=2131952119;

    public static final int tag_zmodel=2131952120;

    /**
     * texteffecttype_ and texttransformtype_ follow tag_zmodel without a gap and take 2131952121
     * to 2131952126.
     */
    public static final int texteffecttype_glow=2131952121;

    public static final int texteffecttype_none=2131952122;

    public static final int texteffecttype_stroke=2131952123;

    public static final int texttransformtype_alllowercase=2131952124;

    public static final int texttransformtype_alluppercase=2131952125;

    public static final int texttransformtype_none=2131952126;

    /**
     * 2131952127 is skipped, and the three time_difference_ names take 2131952128 to 2131952130.
     */
    public static final int time_difference_now=2131952128;

    public static final int time_difference_short_days_and_hours=2131952129;

    public static final int time_difference_short_hours_and_minutes=2131952130;

    /**
     * Ten values, 2131952131 to 2131952140, are unnamed before the three top_ names at 2131952141
     * to 2131952143.
     */
    public static final int top_center=2131952141;

    public static final int top_left=2131952142;

    public static final int top_right=2131952143;

    /**
     * After nine unnamed values, the two ws_ names close the class at 2131952153 and 2131952154,
     * the largest value here.
     */
    public static final int ws_action_drawer_content_description=2131952153;

    public static final int ws_navigation_drawer_content_description=2131952154;
}
