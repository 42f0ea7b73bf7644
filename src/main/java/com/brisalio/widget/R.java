package com.brisalio.widget;

public final class R {
    public static final class styleable {
        public static final int[] AnchorLayout_Layout = {
                2130772033, 2130772034, 2130772035
        };
        public static int AnchorLayout_Layout_layout_alignAnchorTo = 0x00000000;
        public static int AnchorLayout_Layout_layout_alignAnchorToPoint = 0x00000001;
        public static int AnchorLayout_Layout_layout_alignAnchorWithPoint = 0x00000002;
        public static final int[] AudioPlayer = {
                2130772048, 2130772049, 2130772050, 2130772051,
                2130772052, 2130772053, 2130772054, 2130772055,
                2130772056
        };
        public static int AudioPlayer_layout = 0x00000004;
        public static int AudioPlayer_pauseButton = 0x00000001;
        public static int AudioPlayer_playButton = 0x00000000;
        public static int AudioPlayer_progress = 0x00000003;
        public static int AudioPlayer_thumb = 0x00000002;
        public static int AudioPlayer_timeBubble = 0x00000005;
        public static int AudioPlayer_timeBubbleFontSize = 0x00000007;
        public static int AudioPlayer_timeBubbleTypefaceFilename = 0x00000006;
        public static int AudioPlayer_timeBubbleYOffset = 0x00000008;
        public static final int[] BlurredImageView = {
                2130772063, 2130772064
        };
        public static int BlurredImageView_blurAmount = 0x00000000;
        public static int BlurredImageView_blurRadius = 0x00000001;
        public static final int[] FileImageView = {
                2130772032, 2130772059, 2130772060, 2130772061,
                2130772062
        };
        public static int FileImageView_loadSynchronously = 0x00000002;
        public static int FileImageView_loadWhenVisible = 0x00000003;
        public static int FileImageView_minimal = 0x00000001;
        public static int FileImageView_skipLoadAnimation = 0x00000000;
        public static int FileImageView_statusInBackground = 0x00000004;
        public static final int[] FractionalLinearLayout = {
                2130772065, 2130772066
        };
        public static int FractionalLinearLayout_heightPct = 0x00000001;
        public static int FractionalLinearLayout_widthPct = 0x00000000;
        public static final int[] HotSpotLayout = {
                2130772068, 2130772069
        };
        public static int HotSpotLayout_activateOnClick = 0x00000001;
        public static int HotSpotLayout_activateOnTouch = 0x00000000;
        public static final int[] InfiniteSpinner = {
                2130772030, 2130772031, 2130772039, 2130772040,
                2130772041
        };
        public static int InfiniteSpinner_arrowDrawable = 0x00000003;
        public static int InfiniteSpinner_arrowOnTop = 0x00000004;
        public static int InfiniteSpinner_centerXOffset = 0x00000002;
        public static int InfiniteSpinner_forceHeightToDrawable = 0x00000001;
        public static int InfiniteSpinner_forceWidthToDrawable = 0x00000000;
        public static final int[] IrregularGridView = {
                2130772032, 2130772057, 2130772058
        };
        public static int IrregularGridView_gridCount = 0x00000001;
        public static int IrregularGridView_preloadPages = 0x00000002;
        public static int IrregularGridView_skipLoadAnimation = 0x00000000;
        public static final int[] LazyLoadView = {
                2130772032
        };
        public static int LazyLoadView_skipLoadAnimation = 0x00000000;
        public static final int[] PanZoomableImageView = {
                2130772070
        };
        public static int PanZoomableImageView_zoomFactor = 0x00000000;
        public static final int[] ParallaxPagingView = {
                16842927, 2130772067
        };
        public static int ParallaxPagingView_android_gravity = 0x00000000;
        public static int ParallaxPagingView_snapToPage = 0x00000001;
        public static final int[] RotatedImageView = {
                2130772043, 2130772044
        };
        public static int RotatedImageView_rotate_point_x = 0x00000000;
        public static int RotatedImageView_rotate_point_y = 0x00000001;
        public static final int[] SlideoutLayout = {
                16842927
        };
        public static int SlideoutLayout_android_gravity = 0x00000000;
        public static final int[] TristanButton = {
                2130772028, 2130772029
        };
        public static int TristanButton_text_all_caps = 0x00000000;
        public static int TristanButton_typeface_filename = 0x00000001;
        public static final int[] TristanEditText = {
                2130772028, 2130772029
        };
        public static int TristanEditText_text_all_caps = 0x00000000;
        public static int TristanEditText_typeface_filename = 0x00000001;
        public static final int[] TristanImageView = {
                16842927, 2130772045, 2130772046, 2130772047
        };
        public static int TristanImageView_android_gravity = 0x00000000;
        public static int TristanImageView_aspectPreservingStretchHorizontalPct = 0x00000001;
        public static int TristanImageView_aspectPreservingStretchVerticalPct = 0x00000002;
        public static int TristanImageView_dimOnTouch = 0x00000003;
        public static final int[] TristanRelativeLayout = {
                2130772030, 2130772031
        };
        public static final int[] TristanRelativeLayout_Layout = {
                2130772036, 2130772037, 2130772038
        };
        public static int TristanRelativeLayout_Layout_layout_alignCenter = 0x00000000;
        public static int TristanRelativeLayout_Layout_layout_alignCenterPoint = 0x00000001;
        public static int TristanRelativeLayout_Layout_layout_alignCenterSize = 0x00000002;
        public static int TristanRelativeLayout_forceHeightToDrawable = 0x00000001;
        public static int TristanRelativeLayout_forceWidthToDrawable = 0x00000000;
        public static final int[] TristanTextView = {
                2130772028, 2130772029, 2130772042
        };
        public static int TristanTextView_multiline_ellipsize = 0x00000002;
        public static int TristanTextView_text_all_caps = 0x00000000;
        public static int TristanTextView_typeface_filename = 0x00000001;
        public static final int[] TristanVideoView = {
                2130772071, 2130772072, 2130772073
        };
        public static int TristanVideoView_play_pause_drawable = 0x00000000;
        public static int TristanVideoView_seek_bar_drawable = 0x00000001;
        public static int TristanVideoView_seek_thumb_drawable = 0x00000002;
    }

    public static final class style {
        public static int audio_play_pause_button = 2131099656;
    }

    public static final class string {
        public static int io_fabric_android_build_id = 2131165219;
    }

    public static final class layout {
        public static int audio_player_layout = 2130903040;
        public static int video_view_layout = 2130903155;
    }

    public static final class id {
        public static int center = 2131427362;
        public static int controls = 2131427706;
        public static int e = 2131427365;
        public static int menu_index_path = 2131427328;
        public static int n = 2131427366;
        public static int ne = 2131427367;
        public static int none = 2131427333;
        public static int nw = 2131427368;
        public static int partial_words = 2131427373;
        public static int play_pause_btn = 2131427375;
        public static int preserve_words = 2131427374;
        public static int s = 2131427369;
        public static int se = 2131427370;
        public static int seek_bar = 2131427707;
        public static int seekbar = 2131427376;
        public static int spinner_item_tag = 2131427329;
        public static int sw = 2131427371;
        public static int tag_loading = 2131427330;
        public static int video_view = 2131427705;
        public static int w = 2131427372;
    }

    public static final class drawable {
        public static int audio_player_seekbar_drawable = 2130837887;
        public static int image_broken = 2130837698;
        public static int image_loading = 2130837699;
        public static int image_unavailable = 2130837700;
        public static int media_slider_track = 2130837741;
        public static int media_slider_track_dark = 2130837742;
        public static int progress_seekbar = 2130837779;
    }

    public static final class dimen {
        public static int audio_player_button_padding = 2131361827;
        public static int audio_player_padding_bottom = 2131361825;
        public static int audio_player_padding_top = 2131361824;
        public static int audio_player_seekbar_height = 2131361821;
        public static int audio_player_seekbar_horizontal_padding = 2131361826;
        public static int audio_player_seekbar_max_height = 2131361823;
        public static int audio_player_seekbar_min_height = 2131361822;
        public static int audio_player_side_padding_left = 2131361828;
        public static int audio_player_side_padding_right = 2131361829;
        public static int audio_player_time_bubble_default_font_size = 2131361830;
        public static int drag_distance_activate = 2131361831;
        public static int fling_velocity_activate = 2131361832;
        public static int spinner_fling_velocity_activate = 2131361833;
    }

    public static final class attr {
        public static int activateOnClick = 2130772069;
        public static int activateOnTouch = 2130772068;
        public static int arrowDrawable = 2130772040;
        public static int arrowOnTop = 2130772041;
        public static int aspectPreservingStretchHorizontalPct = 2130772045;
        public static int aspectPreservingStretchVerticalPct = 2130772046;
        public static int blurAmount = 2130772063;
        public static int blurRadius = 2130772064;
        public static int centerXOffset = 2130772039;
        public static int dimOnTouch = 2130772047;
        public static int forceHeightToDrawable = 2130772031;
        public static int forceWidthToDrawable = 2130772030;
        public static int gridCount = 2130772057;
        public static int heightPct = 2130772066;
        public static int layout = 2130772052;
        public static int layout_alignAnchorTo = 2130772033;
        public static int layout_alignAnchorToPoint = 2130772034;
        public static int layout_alignAnchorWithPoint = 2130772035;
        public static int layout_alignCenter = 2130772036;
        public static int layout_alignCenterPoint = 2130772037;
        public static int layout_alignCenterSize = 2130772038;
        public static int loadSynchronously = 2130772060;
        public static int loadWhenVisible = 2130772061;
        public static int minimal = 2130772059;
        public static int multiline_ellipsize = 2130772042;
        public static int pauseButton = 2130772049;
        public static int playButton = 2130772048;
        public static int play_pause_drawable = 2130772071;
        public static int preloadPages = 2130772058;
        public static int progress = 2130772051;
        public static int rotate_point_x = 2130772043;
        public static int rotate_point_y = 2130772044;
        public static int seek_bar_drawable = 2130772072;
        public static int seek_thumb_drawable = 2130772073;
        public static int skipLoadAnimation = 2130772032;
        public static int snapToPage = 2130772067;
        public static int statusInBackground = 2130772062;
        public static int text_all_caps = 2130772028;
        public static int thumb = 2130772050;
        public static int timeBubble = 2130772053;
        public static int timeBubbleFontSize = 2130772055;
        public static int timeBubbleTypefaceFilename = 2130772054;
        public static int timeBubbleYOffset = 2130772056;
        public static int typeface_filename = 2130772029;
        public static int widthPct = 2130772065;
        public static int zoomFactor = 2130772070;
    }
}
