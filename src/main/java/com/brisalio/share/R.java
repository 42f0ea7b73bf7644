package com.brisalio.share;

public final class R {
    public static final class attr {
        public static int activateOnClick = 0x7f010065;
        public static int activateOnTouch = 0x7f010064;
        public static int arrowDrawable = 0x7f010048;
        public static int arrowOnTop = 0x7f010049;
        public static int aspectPreservingStretchHorizontalPct = 0x7f01004d;
        public static int aspectPreservingStretchVerticalPct = 0x7f01004e;
        public static int auxiliary_view_position = 0x7f01003a;
        public static int blurAmount = 0x7f01005f;
        public static int blurRadius = 0x7f010060;
        public static int centerXOffset = 0x7f010047;
        public static int confirm_logout = 0x7f010031;
        public static int dimOnTouch = 0x7f01004f;
        public static int done_button_background = 0x7f01002b;
        public static int done_button_text = 0x7f010029;
        public static int extra_fields = 0x7f010026;
        public static int fetch_user_info = 0x7f010032;
        public static int forceHeightToDrawable = 0x7f01003f;
        public static int forceWidthToDrawable = 0x7f01003e;
        public static int foreground_color = 0x7f010037;
        public static int gridCount = 0x7f010059;
        public static int heightPct = 0x7f010062;
        public static int horizontal_alignment = 0x7f01003b;
        public static int is_cropped = 0x7f010036;
        public static int layout = 0x7f010054;
        public static int layout_alignAnchorTo = 0x7f010041;
        public static int layout_alignAnchorToPoint = 0x7f010042;
        public static int layout_alignAnchorWithPoint = 0x7f010043;
        public static int layout_alignCenter = 0x7f010044;
        public static int layout_alignCenterPoint = 0x7f010045;
        public static int layout_alignCenterSize = 0x7f010046;
        public static int loadSynchronously = 0x7f01005c;
        public static int loadWhenVisible = 0x7f01005d;
        public static int login_text = 0x7f010033;
        public static int logout_text = 0x7f010034;
        public static int minimal = 0x7f01005b;
        public static int multi_select = 0x7f01002c;
        public static int multiline_ellipsize = 0x7f01004a;
        public static int object_id = 0x7f010038;
        public static int pauseButton = 0x7f010051;
        public static int playButton = 0x7f010050;
        public static int play_pause_drawable = 0x7f010067;
        public static int preloadPages = 0x7f01005a;
        public static int preset_size = 0x7f010035;
        public static int progress = 0x7f010053;
        public static int radius_in_meters = 0x7f01002d;
        public static int results_limit = 0x7f01002e;
        public static int rotate_point_x = 0x7f01004b;
        public static int rotate_point_y = 0x7f01004c;
        public static int search_text = 0x7f01002f;
        public static int seek_bar_drawable = 0x7f010068;
        public static int seek_thumb_drawable = 0x7f010069;
        public static int show_pictures = 0x7f010025;
        public static int show_search_box = 0x7f010030;
        public static int show_title_bar = 0x7f010027;
        public static int skipLoadAnimation = 0x7f010040;
        public static int snapToPage = 0x7f010063;
        public static int statusInBackground = 0x7f01005e;
        public static int style = 0x7f010039;
        public static int text_all_caps = 0x7f01003c;
        public static int thumb = 0x7f010052;
        public static int timeBubble = 0x7f010055;
        public static int timeBubbleTypefaceFilename = 0x7f010056;
        public static int timeBubbleFontSize = 0x7f010057;
        public static int timeBubbleYOffset = 0x7f010058;
        public static int title_bar_background = 0x7f01002a;
        public static int title_text = 0x7f010028;
        public static int typeface_filename = 0x7f01003d;
        public static int widthPct = 0x7f010061;
        public static int zoomFactor = 0x7f010066;
    }
    public static final class color {
        public static int com_facebook_blue = 0x7f080019;
        public static int com_facebook_likeboxcountview_border_color = 0x7f080020;
        public static int com_facebook_likeboxcountview_text_color = 0x7f080021;
        public static int com_facebook_likebutton_text_color = 0x7f08001f;
        public static int com_facebook_likeview_text_color = 0x7f08001e;
        public static int com_facebook_loginview_text_color = 0x7f08001d;
        public static int com_facebook_picker_search_bar_background = 0x7f080017;
        public static int com_facebook_picker_search_bar_text = 0x7f080018;
        public static int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f08001b;
        public static int com_facebook_usersettingsfragment_connected_text_color = 0x7f08001a;
        public static int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f08001c;
        public static int share_background = 0x7f080022;
    }
    public static final class dimen {
        public static int audio_player_button_padding = 0x7f0a0023;
        public static int audio_player_padding_bottom = 0x7f0a0021;
        public static int audio_player_padding_top = 0x7f0a0020;
        public static int audio_player_seekbar_height = 0x7f0a001d;
        public static int audio_player_seekbar_horizontal_padding = 0x7f0a0022;
        public static int audio_player_seekbar_max_height = 0x7f0a001f;
        public static int audio_player_seekbar_min_height = 0x7f0a001e;
        public static int audio_player_side_padding_left = 0x7f0a0024;
        public static int audio_player_side_padding_right = 0x7f0a0025;
        public static int audio_player_time_bubble_default_font_size = 0x7f0a0026;
        public static int com_facebook_likeboxcountview_border_radius = 0x7f0a0015;
        public static int com_facebook_likeboxcountview_border_width = 0x7f0a0016;
        public static int com_facebook_likeboxcountview_caret_height = 0x7f0a0014;
        public static int com_facebook_likeboxcountview_caret_width = 0x7f0a0013;
        public static int com_facebook_likeboxcountview_text_padding = 0x7f0a0018;
        public static int com_facebook_likeboxcountview_text_size = 0x7f0a0017;
        public static int com_facebook_likebutton_compound_drawable_padding = 0x7f0a0011;
        public static int com_facebook_likebutton_padding_bottom = 0x7f0a0010;
        public static int com_facebook_likebutton_padding_left = 0x7f0a000d;
        public static int com_facebook_likebutton_padding_right = 0x7f0a000e;
        public static int com_facebook_likebutton_padding_top = 0x7f0a000f;
        public static int com_facebook_likebutton_text_size = 0x7f0a0012;
        public static int com_facebook_likeview_edge_padding = 0x7f0a000b;
        public static int com_facebook_likeview_internal_padding = 0x7f0a000c;
        public static int com_facebook_likeview_text_size = 0x7f0a000a;
        public static int com_facebook_loginview_compound_drawable_padding = 0x7f0a0008;
        public static int com_facebook_loginview_padding_bottom = 0x7f0a0007;
        public static int com_facebook_loginview_padding_left = 0x7f0a0004;
        public static int com_facebook_loginview_padding_right = 0x7f0a0005;
        public static int com_facebook_loginview_padding_top = 0x7f0a0006;
        public static int com_facebook_loginview_text_size = 0x7f0a0009;
        public static int com_facebook_picker_divider_width = 0x7f0a0001;
        public static int com_facebook_picker_place_image_size = 0x7f0a0000;
        public static int com_facebook_profilepictureview_preset_size_large = 0x7f0a001b;
        public static int com_facebook_profilepictureview_preset_size_normal = 0x7f0a001a;
        public static int com_facebook_profilepictureview_preset_size_small = 0x7f0a0019;
        public static int com_facebook_tooltip_horizontal_padding = 0x7f0a001c;
        public static int com_facebook_usersettingsfragment_profile_picture_height = 0x7f0a0003;
        public static int com_facebook_usersettingsfragment_profile_picture_width = 0x7f0a0002;
        public static int drag_distance_activate = 0x7f0a0027;
        public static int fling_velocity_activate = 0x7f0a0028;
        public static int share_header_text_margin = 0x7f0a002b;
        public static int share_image_height = 0x7f0a002e;
        public static int share_image_width = 0x7f0a002d;
        public static int share_text_border = 0x7f0a002c;
        public static int share_text_photo_margin = 0x7f0a002a;
        public static int spinner_fling_velocity_activate = 0x7f0a0029;
    }
    public static final class drawable {
        public static int audio_player_seekbar_drawable = 0x7f02017f;
        public static int com_facebook_button_blue = 0x7f02003a;
        public static int com_facebook_button_blue_focused = 0x7f02003b;
        public static int com_facebook_button_blue_normal = 0x7f02003c;
        public static int com_facebook_button_blue_pressed = 0x7f02003d;
        public static int com_facebook_button_check = 0x7f02003e;
        public static int com_facebook_button_check_off = 0x7f02003f;
        public static int com_facebook_button_check_on = 0x7f020040;
        public static int com_facebook_button_grey_focused = 0x7f020041;
        public static int com_facebook_button_grey_normal = 0x7f020042;
        public static int com_facebook_button_grey_pressed = 0x7f020043;
        public static int com_facebook_button_like = 0x7f020044;
        public static int com_facebook_button_like_background = 0x7f020045;
        public static int com_facebook_button_like_background_selected = 0x7f020046;
        public static int com_facebook_button_like_icon = 0x7f020047;
        public static int com_facebook_button_like_icon_selected = 0x7f020048;
        public static int com_facebook_button_like_pressed = 0x7f020049;
        public static int com_facebook_button_like_selected = 0x7f02004a;
        public static int com_facebook_close = 0x7f02004b;
        public static int com_facebook_inverse_icon = 0x7f02004c;
        public static int com_facebook_list_divider = 0x7f02004d;
        public static int com_facebook_list_section_header_background = 0x7f02004e;
        public static int com_facebook_loginbutton_silver = 0x7f02004f;
        public static int com_facebook_logo = 0x7f020050;
        public static int com_facebook_picker_default_separator_color = 0x7f02017e;
        public static int com_facebook_picker_item_background = 0x7f020051;
        public static int com_facebook_picker_list_focused = 0x7f020052;
        public static int com_facebook_picker_list_longpressed = 0x7f020053;
        public static int com_facebook_picker_list_pressed = 0x7f020054;
        public static int com_facebook_picker_list_selector = 0x7f020055;
        public static int com_facebook_picker_list_selector_background_transition = 0x7f020056;
        public static int com_facebook_picker_list_selector_disabled = 0x7f020057;
        public static int com_facebook_picker_magnifier = 0x7f020058;
        public static int com_facebook_picker_top_button = 0x7f020059;
        public static int com_facebook_place_default_icon = 0x7f02005a;
        public static int com_facebook_profile_default_icon = 0x7f02005b;
        public static int com_facebook_profile_picture_blank_portrait = 0x7f02005c;
        public static int com_facebook_profile_picture_blank_square = 0x7f02005d;
        public static int com_facebook_tooltip_black_background = 0x7f02005e;
        public static int com_facebook_tooltip_black_bottomnub = 0x7f02005f;
        public static int com_facebook_tooltip_black_topnub = 0x7f020060;
        public static int com_facebook_tooltip_black_xout = 0x7f020061;
        public static int com_facebook_tooltip_blue_background = 0x7f020062;
        public static int com_facebook_tooltip_blue_bottomnub = 0x7f020063;
        public static int com_facebook_tooltip_blue_topnub = 0x7f020064;
        public static int com_facebook_tooltip_blue_xout = 0x7f020065;
        public static int com_facebook_top_background = 0x7f020066;
        public static int com_facebook_top_button = 0x7f020067;
        public static int com_facebook_usersettingsfragment_background_gradient = 0x7f020068;
        public static int image_broken = 0x7f0200c2;
        public static int image_loading = 0x7f0200c3;
        public static int image_unavailable = 0x7f0200c4;
        public static int media_slider_track = 0x7f0200ed;
        public static int media_slider_track_dark = 0x7f0200ee;
        public static int progress_seekbar = 0x7f020113;
        public static int selector_sharing_cancel = 0x7f020143;
        public static int selector_sharing_post = 0x7f020144;
        public static int selector_sharing_upload_photo = 0x7f020145;
        public static int sharing_border_shadow_tablet = 0x7f020155;
        public static int sharing_cancel_down = 0x7f020156;
        public static int sharing_cancel_up = 0x7f020157;
        public static int sharing_header = 0x7f020158;
        public static int sharing_photo_border = 0x7f020159;
        public static int sharing_post_down = 0x7f02015a;
        public static int sharing_post_up = 0x7f02015b;
        public static int sharing_shadow = 0x7f02015c;
        public static int sharing_upload_photo_down = 0x7f02015d;
        public static int sharing_upload_photo_up = 0x7f02015e;
    }
    public static final class id {
        public static int animator = 0x7f0b00af;
        public static int bottom = 0x7f0b001f;
        public static int box_count = 0x7f0b001c;
        public static int button = 0x7f0b001d;
        public static int center = 0x7f0b0022;
        public static int left = 0x7f0b0023;
        public static int right = 0x7f0b0024;
        public static int top = 0x7f0b0021;
        public static int character_count = 0x7f0b00d1;
        public static int character_count_row = 0x7f0b00d0;
        public static int character_limit = 0x7f0b00d2;
        public static int com_facebook_body_frame = 0x7f0b004b;
        public static int com_facebook_button_xout = 0x7f0b004d;
        public static int com_facebook_login_activity_progress_bar = 0x7f0b003b;
        public static int com_facebook_picker_activity_circle = 0x7f0b003a;
        public static int com_facebook_picker_checkbox = 0x7f0b003d;
        public static int com_facebook_picker_checkbox_stub = 0x7f0b0041;
        public static int com_facebook_picker_divider = 0x7f0b0045;
        public static int com_facebook_picker_done_button = 0x7f0b0044;
        public static int com_facebook_picker_image = 0x7f0b003e;
        public static int com_facebook_picker_list_section_header = 0x7f0b0042;
        public static int com_facebook_picker_list_view = 0x7f0b0039;
        public static int com_facebook_picker_profile_pic_stub = 0x7f0b003f;
        public static int com_facebook_picker_row_activity_circle = 0x7f0b003c;
        public static int com_facebook_picker_search_text = 0x7f0b004a;
        public static int com_facebook_picker_title = 0x7f0b0040;
        public static int com_facebook_picker_title_bar = 0x7f0b0047;
        public static int com_facebook_picker_title_bar_stub = 0x7f0b0046;
        public static int com_facebook_picker_top_bar = 0x7f0b0043;
        public static int com_facebook_search_bar_view = 0x7f0b0049;
        public static int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7f0b004f;
        public static int com_facebook_tooltip_bubble_view_text_body = 0x7f0b004e;
        public static int com_facebook_tooltip_bubble_view_top_pointer = 0x7f0b004c;
        public static int com_facebook_usersettingsfragment_login_button = 0x7f0b0052;
        public static int com_facebook_usersettingsfragment_logo_image = 0x7f0b0050;
        public static int com_facebook_usersettingsfragment_profile_name = 0x7f0b0051;
        public static int controls = 0x7f0b017a;
        public static int e = 0x7f0b0025;
        public static int inline = 0x7f0b0020;
        public static int large = 0x7f0b001a;
        public static int logout = 0x7f0b0182;
        public static int menu_index_path = 0x7f0b0000;
        public static int n = 0x7f0b0026;
        public static int ne = 0x7f0b0027;
        public static int none = 0x7f0b0005;
        public static int normal = 0x7f0b0007;
        public static int nw = 0x7f0b0028;
        public static int partial_words = 0x7f0b002d;
        public static int picker_subtitle = 0x7f0b0048;
        public static int play_pause_btn = 0x7f0b002f;
        public static int post_animator = 0x7f0b00d3;
        public static int preserve_words = 0x7f0b002e;
        public static int s = 0x7f0b0029;
        public static int se = 0x7f0b002a;
        public static int seek_bar = 0x7f0b017b;
        public static int seekbar = 0x7f0b0030;
        public static int share_button_cancel = 0x7f0b00cb;
        public static int share_button_photo = 0x7f0b00cf;
        public static int share_text = 0x7f0b00ce;
        public static int share_button_post = 0x7f0b00cd;
        public static int share_message = 0x7f0b00d4;
        public static int share_provider_group = 0x7f0b011a;
        public static int share_provider_title = 0x7f0b00cc;
        public static int small = 0x7f0b001b;
        public static int spinner_item_tag = 0x7f0b0001;
        public static int standard = 0x7f0b001e;
        public static int sw = 0x7f0b002b;
        public static int tag_loading = 0x7f0b0002;
        public static int video_view = 0x7f0b0179;
        public static int w = 0x7f0b002c;
        public static int webview_frame = 0x7f0b00ca;
    }
    public static final class layout {
        public static int audio_player_layout = 0x7f030000;
        public static int com_facebook_friendpickerfragment = 0x7f030003;
        public static int com_facebook_login_activity_layout = 0x7f030004;
        public static int com_facebook_picker_activity_circle_row = 0x7f030005;
        public static int com_facebook_picker_checkbox = 0x7f030006;
        public static int com_facebook_picker_image = 0x7f030007;
        public static int com_facebook_picker_list_row = 0x7f030008;
        public static int com_facebook_picker_list_section_header = 0x7f030009;
        public static int com_facebook_picker_search_box = 0x7f03000a;
        public static int com_facebook_picker_title_bar = 0x7f03000b;
        public static int com_facebook_picker_title_bar_stub = 0x7f03000c;
        public static int com_facebook_placepickerfragment = 0x7f03000d;
        public static int com_facebook_placepickerfragment_list_row = 0x7f03000e;
        public static int com_facebook_search_bar_layout = 0x7f03000f;
        public static int com_facebook_tooltip_bubble = 0x7f030010;
        public static int com_facebook_usersettingsfragment = 0x7f030011;
        public static int layout_login_post = 0x7f03003b;
        public static int layout_share_provider_list = 0x7f030050;
        public static int share_provider_button = 0x7f030068;
        public static int video_view_layout = 0x7f030073;
    }
    public static final class menu {
        public static int sharing_logout = 0x7f0c0000;
    }
    public static final class string {
        public static int io_fabric_android_build_id = 0x7f070023;
        public static int com_facebook_choose_friends = 0x7f070035;
        public static int com_facebook_dialogloginactivity_ok_button = 0x7f070024;
        public static int com_facebook_image_download_unknown_error = 0x7f070040;
        public static int com_facebook_internet_permission_error_message = 0x7f070039;
        public static int com_facebook_internet_permission_error_title = 0x7f070038;
        public static int com_facebook_like_button_liked = 0x7f070026;
        public static int com_facebook_like_button_not_liked = 0x7f070025;
        public static int com_facebook_loading = 0x7f070037;
        public static int com_facebook_loginview_cancel_action = 0x7f07002c;
        public static int com_facebook_loginview_log_in_button = 0x7f070028;
        public static int com_facebook_loginview_log_out_action = 0x7f07002b;
        public static int com_facebook_loginview_log_out_button = 0x7f070027;
        public static int com_facebook_loginview_logged_in_as = 0x7f070029;
        public static int com_facebook_loginview_logged_in_using_facebook = 0x7f07002a;
        public static int com_facebook_logo_content_description = 0x7f07002d;
        public static int com_facebook_nearby = 0x7f070036;
        public static int com_facebook_picker_done_button_text = 0x7f070034;
        public static int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f070032;
        public static int com_facebook_placepicker_subtitle_format = 0x7f070031;
        public static int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f070033;
        public static int com_facebook_requesterror_password_changed = 0x7f07003c;
        public static int com_facebook_requesterror_permissions = 0x7f07003e;
        public static int com_facebook_requesterror_reconnect = 0x7f07003d;
        public static int com_facebook_requesterror_relogin = 0x7f07003b;
        public static int com_facebook_requesterror_web_login = 0x7f07003a;
        public static int com_facebook_tooltip_default = 0x7f07003f;
        public static int com_facebook_usersettingsfragment_log_in_button = 0x7f07002e;
        public static int com_facebook_usersettingsfragment_logged_in = 0x7f07002f;
        public static int com_facebook_usersettingsfragment_not_logged_in = 0x7f070030;
        public static int SHARE_CANCEL = 0x7f070041;
        public static int SHARE_CLOSE = 0x7f070042;
        public static int SHARE_COULD_NOT_LOGIN = 0x7f070043;
        public static int SHARE_COULD_NOT_POST = 0x7f070044;
        public static int SHARE_DEFAULT_LINK = 0x7f070045;
        public static int SHARE_ERROR_TIMEOUT = 0x7f070046;
        public static int SHARE_ERROR_TITLE = 0x7f070047;
        public static int SHARE_ERROR_TWITTER_DUPLICATE_POST = 0x7f070048;
        public static int SHARE_ERROR_TWITTER_TOO_LONG = 0x7f070049;
        public static int SHARE_FLICKR_NO_PHOTO = 0x7f07004a;
        public static int SHARE_FLICKR_NO_TITLE = 0x7f07004b;
        public static int SHARE_LOGIN_ERROR_X = 0x7f07004c;
        public static int SHARE_LOGOUT = 0x7f07004d;
        public static int SHARE_OAUTH_CLOCK = 0x7f07004e;
        public static int SHARE_OAUTH_TOO_MANY_REQUESTS = 0x7f07004f;
        public static int SHARE_OK = 0x7f070050;
        public static int SHARE_PHOTO_SOURCE_CAMERA = 0x7f070051;
        public static int SHARE_PHOTO_SOURCE_CAMERA_ROLL = 0x7f070052;
        public static int SHARE_PHOTO_SOURCE_NONE = 0x7f070053;
        public static int SHARE_PHOTO_SOURCE_TITLE = 0x7f070054;
        public static int SHARE_POST = 0x7f070055;
        public static int SHARE_POST_ERROR_X = 0x7f070056;
        public static int SHARE_POST_SUCCESS = 0x7f070057;
        public static int SHARE_SERVICE_EMAIL = 0x7f070058;
        public static int SHARE_SERVICE_FACEBOOK = 0x7f070059;
        public static int SHARE_SERVICE_FLICKR = 0x7f07005a;
        public static int SHARE_SERVICE_INSTAGRAM = 0x7f07005b;
        public static int SHARE_SERVICE_MORE = 0x7f07005c;
        public static int SHARE_SERVICE_TWITTER = 0x7f07005d;
        public static int SHARE_TITLE = 0x7f07005e;
    }
    public static final class style {
        public static int share_text = 0x7f06000a;
        public static int com_facebook_loginview_default_style = 0x7f060005;
        public static int com_facebook_loginview_silver_style = 0x7f060006;
        public static int tooltip_bubble_text = 0x7f060007;
        public static int audio_play_pause_button = 0x7f060008;
        public static int share_header_text = 0x7f060009;
        public static int share_provider_button = 0x7f06000b;
        public static int share_header_button = 0x7f06000c;
        public static int share_message_area = 0x7f06000d;
        public static int share_message = 0x7f06000e;
        public static int share_character_count = 0x7f06000f;
        public static int share_character_limit = 0x7f060010;
    }
    public static final class styleable {
        public static final int[] AnchorLayout_Layout = {
            0x7f010041, 0x7f010042, 0x7f010043
        };
        public static int AnchorLayout_Layout_layout_alignAnchorTo = 0;
        public static int AnchorLayout_Layout_layout_alignAnchorToPoint = 1;
        public static int AnchorLayout_Layout_layout_alignAnchorWithPoint = 2;
        public static final int[] AudioPlayer = {
            0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055,
            0x7f010056, 0x7f010057, 0x7f010058
        };
        public static int AudioPlayer_layout = 4;
        public static int AudioPlayer_pauseButton = 1;
        public static int AudioPlayer_playButton = 0;
        public static int AudioPlayer_progress = 3;
        public static int AudioPlayer_thumb = 2;
        public static int AudioPlayer_timeBubble = 5;
        public static int AudioPlayer_timeBubbleFontSize = 7;
        public static int AudioPlayer_timeBubbleTypefaceFilename = 6;
        public static int AudioPlayer_timeBubbleYOffset = 8;
        public static final int[] BlurredImageView = {
            0x7f01005f, 0x7f010060
        };
        public static int BlurredImageView_blurAmount = 0;
        public static int BlurredImageView_blurRadius = 1;
        public static final int[] FileImageView = {
            0x7f010040, 0x7f01005b, 0x7f01005c, 0x7f01005d, 0x7f01005e
        };
        public static int FileImageView_loadSynchronously = 2;
        public static int FileImageView_loadWhenVisible = 3;
        public static int FileImageView_minimal = 1;
        public static int FileImageView_skipLoadAnimation = 0;
        public static int FileImageView_statusInBackground = 4;
        public static final int[] FractionalLinearLayout = {
            0x7f010061, 0x7f010062
        };
        public static int FractionalLinearLayout_heightPct = 1;
        public static int FractionalLinearLayout_widthPct = 0;
        public static final int[] HotSpotLayout = {
            0x7f010064, 0x7f010065
        };
        public static int HotSpotLayout_activateOnClick = 1;
        public static int HotSpotLayout_activateOnTouch = 0;
        public static final int[] InfiniteSpinner = {
            0x7f01003e, 0x7f01003f, 0x7f010047, 0x7f010048, 0x7f010049
        };
        public static int InfiniteSpinner_arrowDrawable = 3;
        public static int InfiniteSpinner_arrowOnTop = 4;
        public static int InfiniteSpinner_centerXOffset = 2;
        public static int InfiniteSpinner_forceHeightToDrawable = 1;
        public static int InfiniteSpinner_forceWidthToDrawable = 0;
        public static final int[] IrregularGridView = {
            0x7f010040, 0x7f010059, 0x7f01005a
        };
        public static int IrregularGridView_gridCount = 1;
        public static int IrregularGridView_preloadPages = 2;
        public static int IrregularGridView_skipLoadAnimation = 0;
        public static final int[] LazyLoadView = {
            0x7f010040
        };
        public static int LazyLoadView_skipLoadAnimation = 0;
        public static final int[] PanZoomableImageView = {
            0x7f010066
        };
        public static int PanZoomableImageView_zoomFactor = 0;
        public static final int[] ParallaxPagingView = {
            0x010100af, 0x7f010063
        };
        public static int ParallaxPagingView_android_gravity = 0;
        public static int ParallaxPagingView_snapToPage = 1;
        public static final int[] RotatedImageView = {
            0x7f01004b, 0x7f01004c
        };
        public static int RotatedImageView_rotate_point_x = 0;
        public static int RotatedImageView_rotate_point_y = 1;
        public static final int[] SlideoutLayout = {
            0x010100af
        };
        public static int SlideoutLayout_android_gravity = 0;
        public static final int[] TristanButton = {
            0x7f01003c, 0x7f01003d
        };
        public static int TristanButton_text_all_caps = 0;
        public static int TristanButton_typeface_filename = 1;
        public static final int[] TristanEditText = {
            0x7f01003c, 0x7f01003d
        };
        public static int TristanEditText_text_all_caps = 0;
        public static int TristanEditText_typeface_filename = 1;
        public static final int[] TristanImageView = {
            0x010100af, 0x7f01004d, 0x7f01004e, 0x7f01004f
        };
        public static int TristanImageView_android_gravity = 0;
        public static int TristanImageView_aspectPreservingStretchHorizontalPct = 1;
        public static int TristanImageView_aspectPreservingStretchVerticalPct = 2;
        public static int TristanImageView_dimOnTouch = 3;
        public static final int[] TristanRelativeLayout = {
            0x7f01003e, 0x7f01003f
        };
        public static final int[] TristanRelativeLayout_Layout = {
            0x7f010044, 0x7f010045, 0x7f010046
        };
        public static int TristanRelativeLayout_Layout_layout_alignCenter = 0;
        public static int TristanRelativeLayout_Layout_layout_alignCenterPoint = 1;
        public static int TristanRelativeLayout_Layout_layout_alignCenterSize = 2;
        public static int TristanRelativeLayout_forceHeightToDrawable = 1;
        public static int TristanRelativeLayout_forceWidthToDrawable = 0;
        public static final int[] TristanTextView = {
            0x7f01003c, 0x7f01003d, 0x7f01004a
        };
        public static int TristanTextView_multiline_ellipsize = 2;
        public static int TristanTextView_text_all_caps = 0;
        public static int TristanTextView_typeface_filename = 1;
        public static int TristanVideoView_play_pause_drawable = 0;
        public static final int[] TristanVideoView = {
            0x7f010067, 0x7f010068, 0x7f010069
        };
        public static int TristanVideoView_seek_bar_drawable = 1;
        public static int TristanVideoView_seek_thumb_drawable = 2;
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f01002c
        };
        public static int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_like_view = {
            0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b
        };
        public static int com_facebook_like_view_auxiliary_view_position = 3;
        public static int com_facebook_like_view_foreground_color = 0;
        public static int com_facebook_like_view_horizontal_alignment = 4;
        public static int com_facebook_like_view_object_id = 1;
        public static int com_facebook_like_view_style = 2;
        public static final int[] com_facebook_login_view = {
            0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034
        };
        public static int com_facebook_login_view_confirm_logout = 0;
        public static int com_facebook_login_view_fetch_user_info = 1;
        public static int com_facebook_login_view_login_text = 2;
        public static int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_picker_fragment = {
            0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a,
            0x7f01002b
        };
        public static int com_facebook_picker_fragment_done_button_background = 6;
        public static int com_facebook_picker_fragment_done_button_text = 4;
        public static int com_facebook_picker_fragment_extra_fields = 1;
        public static int com_facebook_picker_fragment_show_pictures = 0;
        public static int com_facebook_picker_fragment_show_title_bar = 2;
        public static int com_facebook_picker_fragment_title_bar_background = 5;
        public static int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030
        };
        public static int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static int com_facebook_place_picker_fragment_results_limit = 1;
        public static int com_facebook_place_picker_fragment_search_text = 2;
        public static int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010035, 0x7f010036
        };
        public static int com_facebook_profile_picture_view_is_cropped = 1;
        public static int com_facebook_profile_picture_view_preset_size = 0;
    }
}
