package com.symelio.commons.app;

public final class R
{
	public static final class attr
	{
		public static final int auxiliary_view_position = 2130772185;
		public static final int confirm_logout = 2130772187;
		public static final int done_button_background = 2130772197;
		public static final int done_button_text = 2130772195;
		public static final int extra_fields = 2130772192;
		public static final int fetch_user_info = 2130772188;
		public static final int foreground_color = 2130772182;
		public static final int horizontal_alignment = 2130772186;
		public static final int is_cropped = 2130772203;
		public static final int label = 2130771977;
		public static final int login_text = 2130772189;
		public static final int logout_text = 2130772190;
		public static final int multi_select = 2130772181;
		public static final int object_id = 2130772183;
		public static final int preset_size = 2130772202;
		public static final int radius_in_meters = 2130772198;
		public static final int results_limit = 2130772199;
		public static final int search_text = 2130772200;
		public static final int show_pictures = 2130772191;
		public static final int show_search_box = 2130772201;
		public static final int show_title_bar = 2130772193;
		public static final int style = 2130772184;
		public static final int title_bar_background = 2130772196;
		public static final int title_text = 2130772194;
		public static final int unit = 2130771978;
	}

	public static final class color
	{
		public static final int calendar_separator = 2131296263;
		public static final int calendar_separator_top = 2131296264;
		public static final int calendar_weekdays = 2131296265;
		public static final int com_facebook_blue = 2131296266;
		public static final int com_facebook_likeboxcountview_border_color = 2131296267;
		public static final int com_facebook_likeboxcountview_text_color = 2131296268;
		public static final int com_facebook_likebutton_text_color = 2131296269;
		public static final int com_facebook_likeview_text_color = 2131296270;
		public static final int com_facebook_loginview_text_color = 2131296271;
		public static final int com_facebook_picker_search_bar_background = 2131296272;
		public static final int com_facebook_picker_search_bar_text = 2131296273;
		public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131296274;
		public static final int com_facebook_usersettingsfragment_connected_text_color = 2131296275;
		public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131296276;
		public static final int days_background = 2131296287;
		public static final int days_border = 2131296288;
		public static final int grayed_day_text = 2131296301;
		public static final int normal_day_background = 2131296308;
		public static final int normal_day_text = 2131296309;
		public static final int selected_day_background = 2131296361;
		public static final int selected_day_text = 2131296362;
		public static final int today_day_background = 2131296365;
	}

	public static final class dimen
	{
		public static final int calendar_nav_arrows_width = 2131361811;
		public static final int calendar_padding_sides = 2131361812;
		public static final int calendar_title_height = 2131361813;
		public static final int calendar_weekday_textsize = 2131361814;
		public static final int com_facebook_likeboxcountview_border_radius = 2131361821;
		public static final int com_facebook_likeboxcountview_border_width = 2131361822;
		public static final int com_facebook_likeboxcountview_caret_height = 2131361823;
		public static final int com_facebook_likeboxcountview_caret_width = 2131361824;
		public static final int com_facebook_likeboxcountview_text_padding = 2131361825;
		public static final int com_facebook_likeboxcountview_text_size = 2131361826;
		public static final int com_facebook_likebutton_compound_drawable_padding = 2131361827;
		public static final int com_facebook_likebutton_padding_bottom = 2131361828;
		public static final int com_facebook_likebutton_padding_left = 2131361829;
		public static final int com_facebook_likebutton_padding_right = 2131361830;
		public static final int com_facebook_likebutton_padding_top = 2131361831;
		public static final int com_facebook_likebutton_text_size = 2131361832;
		public static final int com_facebook_likeview_edge_padding = 2131361833;
		public static final int com_facebook_likeview_internal_padding = 2131361834;
		public static final int com_facebook_likeview_text_size = 2131361835;
		public static final int com_facebook_loginview_compound_drawable_padding = 2131361836;
		public static final int com_facebook_loginview_padding_bottom = 2131361837;
		public static final int com_facebook_loginview_padding_left = 2131361838;
		public static final int com_facebook_loginview_padding_right = 2131361839;
		public static final int com_facebook_loginview_padding_top = 2131361840;
		public static final int com_facebook_loginview_text_size = 2131361841;
		public static final int com_facebook_picker_divider_width = 2131361931;
		public static final int com_facebook_picker_place_image_size = 2131361842;
		public static final int com_facebook_profilepictureview_preset_size_large = 2131361843;
		public static final int com_facebook_profilepictureview_preset_size_normal = 2131361844;
		public static final int com_facebook_profilepictureview_preset_size_small = 2131361845;
		public static final int com_facebook_tooltip_horizontal_padding = 2131361846;
		public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131361847;
		public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131361848;
		public static final int date_text_size = 2131361849;
		public static final int day_margin = 2131361850;
		public static final int day_padding = 2131361851;
		public static final int day_pill_margin = 2131361852;
		public static final int day_symptom_height = 2131361853;
		public static final int day_symptom_width = 2131361854;
		public static final int day_topfloor_height = 2131361855;
	}

	public static final class drawable
	{
		public static final int arrow_left = 2130837616;
		public static final int arrow_right = 2130837617;
		public static final int com_facebook_button_blue = 2130837620;
		public static final int com_facebook_button_blue_focused = 2130837621;
		public static final int com_facebook_button_blue_normal = 2130837622;
		public static final int com_facebook_button_blue_pressed = 2130837623;
		public static final int com_facebook_button_check = 2130837624;
		public static final int com_facebook_button_check_off = 2130837625;
		public static final int com_facebook_button_check_on = 2130837626;
		public static final int com_facebook_button_grey_focused = 2130837627;
		public static final int com_facebook_button_grey_normal = 2130837628;
		public static final int com_facebook_button_grey_pressed = 2130837629;
		public static final int com_facebook_button_like = 2130837630;
		public static final int com_facebook_button_like_background = 2130837631;
		public static final int com_facebook_button_like_background_selected = 2130837632;
		public static final int com_facebook_button_like_icon = 2130837633;
		public static final int com_facebook_button_like_icon_selected = 2130837634;
		public static final int com_facebook_button_like_pressed = 2130837635;
		public static final int com_facebook_button_like_selected = 2130837636;
		public static final int com_facebook_close = 2130837637;
		public static final int com_facebook_inverse_icon = 2130837638;
		public static final int com_facebook_list_divider = 2130837639;
		public static final int com_facebook_list_section_header_background = 2130837640;
		public static final int com_facebook_loginbutton_silver = 2130837641;
		public static final int com_facebook_logo = 2130837642;
		public static final int com_facebook_picker_default_separator_color = 2130837856;
		public static final int com_facebook_picker_item_background = 2130837643;
		public static final int com_facebook_picker_list_focused = 2130837644;
		public static final int com_facebook_picker_list_longpressed = 2130837645;
		public static final int com_facebook_picker_list_pressed = 2130837646;
		public static final int com_facebook_picker_list_selector = 2130837647;
		public static final int com_facebook_picker_list_selector_background_transition = 2130837648;
		public static final int com_facebook_picker_list_selector_disabled = 2130837649;
		public static final int com_facebook_picker_magnifier = 2130837650;
		public static final int com_facebook_picker_top_button = 2130837651;
		public static final int com_facebook_place_default_icon = 2130837652;
		public static final int com_facebook_profile_default_icon = 2130837653;
		public static final int com_facebook_profile_picture_blank_portrait = 2130837654;
		public static final int com_facebook_profile_picture_blank_square = 2130837655;
		public static final int com_facebook_tooltip_black_background = 2130837656;
		public static final int com_facebook_tooltip_black_bottomnub = 2130837657;
		public static final int com_facebook_tooltip_black_topnub = 2130837658;
		public static final int com_facebook_tooltip_black_xout = 2130837659;
		public static final int com_facebook_tooltip_blue_background = 2130837660;
		public static final int com_facebook_tooltip_blue_bottomnub = 2130837661;
		public static final int com_facebook_tooltip_blue_topnub = 2130837662;
		public static final int com_facebook_tooltip_blue_xout = 2130837663;
		public static final int com_facebook_top_background = 2130837664;
		public static final int com_facebook_top_button = 2130837665;
		public static final int com_facebook_usersettingsfragment_background_gradient = 2130837666;
		public static final int ic_launcher = 2130837714;
		public static final int mark_pill = 2130837733;
		public static final int symptom_intimate_s = 2130837840;
	}

	public static final class id
	{
		public static final int arrow_left = 2131427422;
		public static final int arrow_right = 2131427424;
		public static final int background = 2131427473;
		public static final int bottom = 2131427380;
		public static final int box_count = 2131427377;
		public static final int button = 2131427378;
		public static final int center = 2131427383;
		public static final int com_facebook_body_frame = 2131427465;
		public static final int com_facebook_button_xout = 2131427467;
		public static final int com_facebook_login_activity_progress_bar = 2131427449;
		public static final int com_facebook_picker_activity_circle = 2131427448;
		public static final int com_facebook_picker_checkbox = 2131427451;
		public static final int com_facebook_picker_checkbox_stub = 2131427455;
		public static final int com_facebook_picker_divider = 2131427459;
		public static final int com_facebook_picker_done_button = 2131427458;
		public static final int com_facebook_picker_image = 2131427452;
		public static final int com_facebook_picker_list_section_header = 2131427456;
		public static final int com_facebook_picker_list_view = 2131427447;
		public static final int com_facebook_picker_profile_pic_stub = 2131427453;
		public static final int com_facebook_picker_row_activity_circle = 2131427450;
		public static final int com_facebook_picker_search_text = 2131427464;
		public static final int com_facebook_picker_title = 2131427454;
		public static final int com_facebook_picker_title_bar = 2131427461;
		public static final int com_facebook_picker_title_bar_stub = 2131427460;
		public static final int com_facebook_picker_top_bar = 2131427457;
		public static final int com_facebook_search_bar_view = 2131427463;
		public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131427469;
		public static final int com_facebook_tooltip_bubble_view_text_body = 2131427468;
		public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131427466;
		public static final int com_facebook_usersettingsfragment_login_button = 2131427472;
		public static final int com_facebook_usersettingsfragment_logo_image = 2131427470;
		public static final int com_facebook_usersettingsfragment_profile_name = 2131427471;
		public static final int inline = 2131427381;
		public static final int large = 2131427386;
		public static final int left = 2131427384;
		public static final int normal = 2131427339;
		public static final int picker_subtitle = 2131427462;
		public static final int right = 2131427385;
		public static final int small = 2131427387;
		public static final int standard = 2131427379;
		public static final int symptom = 2131427477;
		public static final int top = 2131427382;
		public static final int date = 2131427474;
		public static final int days = 2131427425;
		public static final int day0 = 2131427426;
		public static final int day1 = 2131427427;
		public static final int day2 = 2131427428;
		public static final int day3 = 2131427429;
		public static final int day4 = 2131427430;
		public static final int day5 = 2131427431;
		public static final int day6 = 2131427432;
		public static final int mark = 2131427475;
		public static final int row0 = 2131427434;
		public static final int row1 = 2131427435;
		public static final int row2 = 2131427436;
		public static final int row3 = 2131427437;
		public static final int row4 = 2131427438;
		public static final int row5 = 2131427439;
		public static final int rows = 2131427433;
		public static final int symptoms = 2131427476;
		public static final int title = 2131427423;
	}

	public static final class layout
	{
		public static final int calendar = 2130903061;
		public static final int com_facebook_friendpickerfragment = 2130903064;
		public static final int com_facebook_login_activity_layout = 2130903065;
		public static final int com_facebook_picker_activity_circle_row = 2130903066;
		public static final int com_facebook_picker_checkbox = 2130903067;
		public static final int com_facebook_picker_image = 2130903068;
		public static final int com_facebook_picker_list_row = 2130903069;
		public static final int com_facebook_picker_list_section_header = 2130903070;
		public static final int com_facebook_picker_search_box = 2130903071;
		public static final int com_facebook_picker_title_bar = 2130903072;
		public static final int com_facebook_picker_title_bar_stub = 2130903073;
		public static final int com_facebook_placepickerfragment = 2130903074;
		public static final int com_facebook_placepickerfragment_list_row = 2130903075;
		public static final int com_facebook_search_bar_layout = 2130903076;
		public static final int com_facebook_tooltip_bubble = 2130903077;
		public static final int com_facebook_usersettingsfragment = 2130903078;
		public static final int day = 2130903079;
	}

	public static final class string
	{
		public static final int app_name = 2131558543;
		public static final int com_facebook_choose_friends = 2131558547;
		public static final int com_facebook_dialogloginactivity_ok_button = 2131558548;
		public static final int com_facebook_image_download_unknown_error = 2131558549;
		public static final int com_facebook_internet_permission_error_message = 2131558550;
		public static final int com_facebook_internet_permission_error_title = 2131558551;
		public static final int com_facebook_like_button_liked = 2131558552;
		public static final int com_facebook_like_button_not_liked = 2131558553;
		public static final int com_facebook_loading = 2131558554;
		public static final int com_facebook_loginview_cancel_action = 2131558555;
		public static final int com_facebook_loginview_log_in_button = 2131558556;
		public static final int com_facebook_loginview_log_out_action = 2131558557;
		public static final int com_facebook_loginview_log_out_button = 2131558558;
		public static final int com_facebook_loginview_logged_in_as = 2131558559;
		public static final int com_facebook_loginview_logged_in_using_facebook = 2131558560;
		public static final int com_facebook_logo_content_description = 2131558561;
		public static final int com_facebook_nearby = 2131558562;
		public static final int com_facebook_picker_done_button_text = 2131558563;
		public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131558564;
		public static final int com_facebook_placepicker_subtitle_format = 2131558565;
		public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131558566;
		public static final int com_facebook_requesterror_password_changed = 2131558567;
		public static final int com_facebook_requesterror_permissions = 2131558568;
		public static final int com_facebook_requesterror_reconnect = 2131558569;
		public static final int com_facebook_requesterror_relogin = 2131558570;
		public static final int com_facebook_requesterror_web_login = 2131558571;
		public static final int com_facebook_tooltip_default = 2131558572;
		public static final int com_facebook_usersettingsfragment_log_in_button = 2131558573;
		public static final int com_facebook_usersettingsfragment_logged_in = 2131558574;
		public static final int com_facebook_usersettingsfragment_not_logged_in = 2131558575;
	}

	public static final class style
	{
		public static final int com_facebook_loginview_default_style = 2131624040;
		public static final int com_facebook_loginview_silver_style = 2131624041;
		public static final int tooltip_bubble_text = 2131624042;
	}

	public static final class styleable
	{
		public static final int[] CalendarControl = { 2130771977, 2130771978 };
		public static final int CalendarControl_label = 0;
		public static final int CalendarControl_unit = 1;
		public static final int[] Day = new int[0];
		public static final int[] com_facebook_friend_picker_fragment = { 2130772181 };
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		public static final int[] com_facebook_like_view = { 2130772182, 2130772183, 2130772184, 2130772185, 2130772186 };
		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		public static final int com_facebook_like_view_foreground_color = 0;
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		public static final int com_facebook_like_view_object_id = 1;
		public static final int com_facebook_like_view_style = 2;
		public static final int[] com_facebook_login_view = { 2130772187, 2130772188, 2130772189, 2130772190 };
		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;
		public static final int[] com_facebook_picker_fragment = { 2130772191, 2130772192, 2130772193, 2130772194, 2130772195, 2130772196, 2130772197 };
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_title_text = 3;
		public static final int[] com_facebook_place_picker_fragment = { 2130772198, 2130772199, 2130772200, 2130772201 };
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		public static final int[] com_facebook_profile_picture_view = { 2130772202, 2130772203 };
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		public static final int com_facebook_profile_picture_view_preset_size = 0;
	}
}
