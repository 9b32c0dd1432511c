package com.pelnonex;

public final class R {
	public static final class styleable {
		public static final int com_facebook_profile_picture_view_preset_size = 0;
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_text = 3;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;

		public static final int DiagramView_fillNotColor = 0;
		public static final int DiagramView_fillCompleteColor = 1;
		public static final int DiagramView_strokeType = 2;
		public static final int DiagramView_strokeWidth = 3;
		public static final int WhpTextView_typeface = 0;
		public static final int WhpTextView_textStyle = 1;
		public static final int HeartBar_framesCount = 0;
		public static final int HeartBar_frameDuration = 1;
		public static final int HeartBar_drawable = 2;
		public static final int TapeView_dividerWidth = 0;
		public static final int TapeView_divider = 1;
		public static final int FlowLayout_orientation = 0;
		public static final int FlowLayout_horizontalSpacing = 1;
		public static final int FlowLayout_verticalSpacing = 2;
		public static final int FlowLayout_debugDraw = 3;
		public static final int FlowLayout_LayoutParams_layout_newLine = 0;
		public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
		public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;
		public static final int EcoGallery_gravity = 0;
		public static final int EcoGallery_animationDuration = 1;
		public static final int EcoGallery_unselectedAlpha = 2;
		public static final int EcoGallery_spacing = 3;
		public static final int AbsListView_listSelector = 0;
		public static final int AbsListView_drawSelectorOnTop = 1;
		public static final int AbsListView_stackFromBottom = 2;
		public static final int AbsListView_scrollingCache = 3;
		public static final int AbsListView_textFilterEnabled = 4;
		public static final int AbsListView_transcriptMode = 5;
		public static final int AbsListView_cacheColorHint = 6;
		public static final int AbsListView_fastScrollEnabled = 7;
		public static final int AbsListView_smoothScrollbar = 8;
		public static final int CustomAbsSpinner_entries = 0;
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
		public static final int CirclePageIndicator_android_orientation = 0;
		public static final int CirclePageIndicator_android_background = 1;
		public static final int CirclePageIndicator_strokeWidth = 2;
		public static final int CirclePageIndicator_centered = 3;
		public static final int CirclePageIndicator_strokeColor = 4;
		public static final int CirclePageIndicator_fillColor = 5;
		public static final int CirclePageIndicator_pageColor = 6;
		public static final int CirclePageIndicator_radius = 7;
		public static final int CirclePageIndicator_snap = 8;
		public static final int Panel_panelAnimationDuration = 0;
		public static final int Panel_position = 1;
		public static final int Panel_handle = 2;
		public static final int Panel_content = 3;
		public static final int Panel_linearFlying = 4;
		public static final int Panel_weight = 5;
		public static final int Panel_openedHandle = 6;
		public static final int Panel_closedHandle = 7;
		public static final int MagicTextView_strokeWidth = 0;
		public static final int MagicTextView_strokeColor = 1;
		public static final int MagicTextView_innerShadowColor = 2;
		public static final int MagicTextView_innerShadowRadius = 3;
		public static final int MagicTextView_innerShadowDx = 4;
		public static final int MagicTextView_innerShadowDy = 5;
		public static final int MagicTextView_outerShadowColor = 6;
		public static final int MagicTextView_outerShadowRadius = 7;
		public static final int MagicTextView_outerShadowDx = 8;
		public static final int MagicTextView_outerShadowDy = 9;
		public static final int MagicTextView_foreground = 10;
		public static final int MagicTextView_background = 11;
		public static final int MagicTextView_strokeMiter = 12;
		public static final int MagicTextView_strokeJoinStyle = 13;
		public static final int TagsTextView_hashTagColor = 0;
		public static final int TagsTextView_mentionColor = 1;
		public static final int LayoutTextView_android_enabled = 0;
		public static final int LayoutTextView_android_textSize = 1;
		public static final int LayoutTextView_android_typeface = 2;
		public static final int LayoutTextView_android_textStyle = 3;
		public static final int LayoutTextView_android_textColor = 4;
		public static final int LayoutTextView_android_ellipsize = 5;
		public static final int LayoutTextView_android_gravity = 6;
		public static final int LayoutTextView_android_text = 7;
		public static final int LayoutTextView_lines = 8;
		public static final int LayoutTextView_height = 9;
		public static final int LayoutTextView_width = 10;
		public static final int LayoutTextView_minEms = 11;
		public static final int LayoutTextView_lineSpacingExtra = 12;
		public static final int LayoutTextView_lineSpacingMultiplier = 13;
		public static final int LayoutTextView_rotate = 14;
		public static final int TimeLineListView_dividerHeight = 0;
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_uiCompass = 6;
		public static final int MapAttrs_uiRotateGestures = 7;
		public static final int MapAttrs_uiScrollGestures = 8;
		public static final int MapAttrs_uiTiltGestures = 9;
		public static final int MapAttrs_uiZoomControls = 10;
		public static final int MapAttrs_uiZoomGestures = 11;
		public static final int MapAttrs_useViewLifecycle = 12;
		public static final int MapAttrs_zOrderOnTop = 13;
		public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
		public static final int PullToRefresh_ptrHeaderBackground = 1;
		public static final int PullToRefresh_ptrHeaderTextColor = 2;
		public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
		public static final int PullToRefresh_ptrMode = 4;
		public static final int PullToRefresh_ptrShowIndicator = 5;
		public static final int PullToRefresh_ptrDrawable = 6;
		public static final int PullToRefresh_ptrDrawableStart = 7;
		public static final int PullToRefresh_ptrDrawableEnd = 8;
		public static final int PullToRefresh_ptrOverScroll = 9;
		public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
		public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
		public static final int PullToRefresh_ptrAnimationStyle = 12;
		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
		public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
		public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
		public static final int PullToRefresh_ptrAdapterViewBackground = 16;
		public static final int PullToRefresh_ptrDrawableTop = 17;
		public static final int PullToRefresh_ptrDrawableBottom = 18;
		public static final int TrapezeView_x1 = 0;
		public static final int TrapezeView_x2 = 1;
		public static final int TrapezeView_x3 = 2;
		public static final int TrapezeView_x4 = 3;
		public static final int TrapezeView_y1 = 4;
		public static final int TrapezeView_y2 = 5;
		public static final int TrapezeView_y3 = 6;
		public static final int TrapezeView_y4 = 7;
		public static final int TrapezeView_shapeColor = 8;
		public static final int TriangleView_corner1x = 0;
		public static final int TriangleView_corner1y = 1;
		public static final int TriangleView_corner2x = 2;
		public static final int TriangleView_corner2y = 3;
		public static final int TriangleView_corner3x = 4;
		public static final int TriangleView_corner3y = 5;
		public static final int TriangleView_triangleColor = 6;
		public static final int ContentView_contentScaleType = 0;
		public static final int ContentView_editable = 1;
		public static final int RoundedImageView_corner_radius = 0;

		public static final int[] View = { 16842851, 16842852, 16842853,
				16842854, 16842855, 16842856, 16842857, 16842879, 16842960,
				16842961, 16842962, 16842963, 16842964, 16842965, 16842966,
				16842967, 16842968, 16842969, 16842970, 16842971, 16842972,
				16842973, 16842974, 16842975, 16842976, 16842977, 16842978,
				16842979, 16842980, 16842981, 16842982, 16842983, 16842984,
				16842985, 16843071, 16843072, 16843285, 16843286, 16843342,
				16843358, 16843375, 16843379, 16843432, 16843433, 16843434 };
		public static final int View_android_background = 12;

		public static final int View_android_clickable = 29;

		public static final int View_android_contentDescription = 41;

		public static final int View_android_drawingCacheQuality = 32;

		public static final int View_android_duplicateParentState = 33;

		public static final int View_android_fadeScrollbars = 44;

		public static final int View_android_fadingEdge = 23;

		public static final int View_android_fadingEdgeLength = 24;

		public static final int View_android_fitsSystemWindows = 21;

		public static final int View_android_focusable = 18;

		public static final int View_android_focusableInTouchMode = 19;

		public static final int View_android_hapticFeedbackEnabled = 39;

		public static final int View_android_id = 8;

		public static final int View_android_isScrollContainer = 38;

		public static final int View_android_keepScreenOn = 37;

		public static final int View_android_longClickable = 30;

		public static final int View_android_minHeight = 35;

		public static final int View_android_minWidth = 34;

		public static final int View_android_nextFocusDown = 28;

		public static final int View_android_nextFocusLeft = 25;

		public static final int View_android_nextFocusRight = 26;

		public static final int View_android_nextFocusUp = 27;

		public static final int View_android_onClick = 40;

		public static final int View_android_padding = 13;

		public static final int View_android_paddingBottom = 17;

		public static final int View_android_paddingLeft = 14;

		public static final int View_android_paddingRight = 16;

		public static final int View_android_paddingTop = 15;

		public static final int View_android_saveEnabled = 31;

		public static final int View_android_scrollX = 10;

		public static final int View_android_scrollY = 11;

		public static final int View_android_scrollbarAlwaysDrawHorizontalTrack = 5;

		public static final int View_android_scrollbarAlwaysDrawVerticalTrack = 6;

		public static final int View_android_scrollbarDefaultDelayBeforeFade = 43;

		public static final int View_android_scrollbarFadeDuration = 42;

		public static final int View_android_scrollbarSize = 0;

		public static final int View_android_scrollbarStyle = 7;

		public static final int View_android_scrollbarThumbHorizontal = 1;

		public static final int View_android_scrollbarThumbVertical = 2;

		public static final int View_android_scrollbarTrackHorizontal = 3;

		public static final int View_android_scrollbarTrackVertical = 4;

		public static final int View_android_scrollbars = 22;

		public static final int View_android_soundEffectsEnabled = 36;

		public static final int View_android_tag = 9;

		public static final int View_android_visibility = 20;

		public static final int[] WhpTextView = { 2130772032, 2130772033 };

		public static final int[] AbsListView = { 2130772048, 2130772049,
				2130772050, 2130772051, 2130772052, 2130772053, 2130772054,
				2130772055, 2130772056 };
		public static final int[] AdsAttrs = { 2130771997, 2130771998,
				2130771999 };
		public static final int[] CirclePageIndicator = { 16842948, 16842964,
				2130772037, 2130772070, 2130772072, 2130772074, 2130772075,
				2130772076, 2130772077 };
		public static final int[] ContentView = { 2130772121, 2130772122 };
		public static final int[] CustomAbsSpinner = { 2130772062 };
		public static final int[] DiagramView = { 2130772034, 2130772035,
				2130772036, 2130772037 };
		public static final int[] EcoGallery = { 2130772057, 2130772058,
				2130772059, 2130772060 };
		public static final int[] FlowLayout = { 2130772031, 2130772039,
				2130772040, 2130772041 };
		public static final int[] FlowLayout_LayoutParams = { 2130772042,
				2130772043, 2130772044 };
		public static final int[] HeartBar = { 2130772045, 2130772046,
				2130772047 };
		public static final int[] LayoutTextView = { 16842766, 16842901,
				16842902, 16842903, 16842904, 16842923, 16842927, 16843087,
				2130771970, 2130771971, 2130771972, 2130771973, 2130771974,
				2130771975, 2130771976 };
		public static final int[] MagicTextView = { 2130772037, 2130772072,
				2130772088, 2130772089, 2130772090, 2130772091, 2130772092,
				2130772093, 2130772094, 2130772095, 2130772096, 2130772097,
				2130772098, 2130772099 };
		public static final int[] MapAttrs = { 2130772000, 2130772001,
				2130772002, 2130772003, 2130772004, 2130772005, 2130772006,
				2130772007, 2130772008, 2130772009, 2130772010, 2130772011,
				2130772012, 2130772013 };
		public static final int[] Panel = { 2130772078, 2130772079,
				2130772080, 2130772081, 2130772082, 2130772083, 2130772084,
				2130772085 };
		public static final int[] PullToRefresh = { 2130771978, 2130771979,
				2130771980, 2130771981, 2130771982, 2130771983, 2130771984,
				2130771985, 2130771986, 2130771987, 2130771988, 2130771989,
				2130771990, 2130771991, 2130771992, 2130771993, 2130771994,
				2130771995, 2130771996 };
		public static final int[] RoundedImageView = { 2130772120 };
		public static final int[] TagsTextView = { 2130772086, 2130772087 };
		public static final int[] TapeView = { 2130771968, 2130771969 };
		public static final int[] TimeLineListView = { 2130772038 };
		public static final int[] TrapezeView = { 2130772107, 2130772108,
				2130772109, 2130772110, 2130772111, 2130772112, 2130772113,
				2130772114, 2130772115 };
		public static final int[] TriangleView = { 2130772100, 2130772101,
				2130772102, 2130772103, 2130772104, 2130772105, 2130772106 };
		public static final int[] ViewPagerIndicator = { 2130772064,
				2130772065, 2130772066, 2130772067, 2130772068, 2130772069 };
		public static final int[] com_facebook_friend_picker_fragment = { 2130772021 };
		public static final int[] com_facebook_login_view = { 2130772026,
				2130772027, 2130772028, 2130772029 };
		public static final int[] com_facebook_picker_fragment = { 2130772014,
				2130772015, 2130772016, 2130772017, 2130772018, 2130772019,
				2130772020 };
		public static final int[] com_facebook_place_picker_fragment = {
				2130772022, 2130772023, 2130772024, 2130772025 };
		public static final int[] com_facebook_profile_picture_view = { 2130772030 };

	}

	public static final class style {
		public static final int Animation_ActivityFadeAnimation = 2131099665;
		public static final int ChatMenuTextItems = 2131099652;
		public static final int ContentViewDefaultStyle = 2131099683;
		public static final int DailyRewardDialog = 2131099680;
		public static final int DailyRewardDialogAnimation = 2131099679;
		public static final int DefaultDialog = 2131099682;
		public static final int DefaultDialogAnimation = 2131099681;
		public static final int EmptyStubView = 2131099673;
		public static final int EmptyView = 2131099672;
		public static final int HoloProgress = 2131099674;
		public static final int LayoutTextView = 2131099648;
		public static final int MenuTextItems = 2131099651;
		public static final int NotificationsText = 2131099659;
		public static final int PhotoViewAuthorPhotoText = 2131099655;
		public static final int SettingsGroup = 2131099666;
		public static final int SettingsGroupItem = 2131099669;
		public static final int SettingsGroupItem_Last = 2131099670;
		public static final int SettingsGroupTitle = 2131099668;
		public static final int SettingsGroup_First = 2131099667;
		public static final int SettingsNotificationCheckBox = 2131099671;
		public static final int SmileTabs = 2131099684;
		public static final int StoriesCategoriesDescrText = 2131099654;
		public static final int StoriesCategoriesLabelText = 2131099653;
		public static final int ThemeAnimationFade = 2131099687;
		public static final int ThemeDialogCustom = 2131099660;
		public static final int ThemeDialogCustomFullscreen = 2131099661;
		public static final int ThemeDialogCustomTransparent = 2131099662;
		public static final int ThemeDialogCustomTransparentRounded = 2131099663;
		public static final int Theme_RateUsDialog = 2131099664;
		public static final int TopPanelLabelNormalText = 2131099657;
		public static final int TopPanelLabelSelectedText = 2131099658;
		public static final int TopPanelLabelText = 2131099656;
		public static final int TopsTabTextView_Daily = 2131099676;
		public static final int TopsTabTextView_Popular = 2131099675;
		public static final int TopsTabTextView_Recent = 2131099677;
		public static final int PelnoNex = 2131099685;
		public static final int PelnoNex_Transparent = 2131099686;
		public static final int Widget_Holo_ProgressBar = 2131099678;
		public static final int com_facebook_loginview_default_style = 2131099649;
		public static final int com_facebook_loginview_silver_style = 2131099650;
	}

	public static final class string {
		public static final int auth_client_using_bad_version_title = 2131296283;
		public static final int auth_client_needs_enabling_title = 2131296284;
		public static final int auth_client_needs_installation_title = 2131296285;
		public static final int auth_client_needs_update_title = 2131296286;
		public static final int auth_client_play_services_err_notification_msg = 2131296287;
		public static final int auth_client_requested_by_msg = 2131296288;
		public static final int app_name = 2131296262;

		public static final int auth_create_account = 2131296804;
		public static final int about_user = 2131296319;
		public static final int add_your_photo = 2131296318;
		public static final int are_you_sure = 2131296312;
		public static final int achievements_title = 2131296440;
		public static final int awesome_settings_for_free_sequence = 2131296455;
		public static final int awesome_settings_for_free = 2131296454;

		public static final int awesome_per_month = 2131296781;
		public static final int awesome_save = 2131296782;

		public static final int awesome_sm_packs = 2131296786;

		public static final int auth_reg_with_email = 2131296803;
		public static final int auth_sign_in = 2131296802;
		public static final int auth_forgot = 2131296807;
		public static final int auth_privacy = 2131296806;
		public static final int auth_terms = 2131296805;
		public static final int auth_confirm_title = 2131296810;
		public static final int auth_confirm_text = 2131296811;
		public static final int auth_confirm_b = 2131296812;
		public static final int auth_reset_b = 2131296809;
		public static final int auth_done = 2131296814;
		public static final int auth_connect = 2131296813;
		public static final int auth_reset_pwd = 2131296808;
		public static final int auth_hint_email = 2131296364;
		public static final int auth_hint_password = 2131296365;
		public static final int auth_first_name = 2131296367;
		public static final int auth_last_name = 2131296368;
		public static final int auth_email_you_used_for_registration = 2131296366;
		public static final int _photos_TimeLineLikeLeftRow_java = 2131296713;
		public static final int _subscribers_Subscribers = 2131296701;
		public static final int _subscribtions_Subscribers = 2131296702;
		public static final int _by__PhotoView = 2131296595;
		public static final int _d_PelnoNexApplication_java = 2131296742;
		public static final int _h_PelnoNexApplication_java = 2131296743;
		public static final int _m_PelnoNexApplication_java = 2131296744;
		public static final int _1_m_PelnoNexApplication_java = 2131296745;
		public static final int all_categories = 2131296835;
		public static final int awesome_settings_will_not_saved = 2131296778;
		public static final int awesome_glimmer_eff = 2131296785;
		public static final int awesome_make_stand_out_name = 2131296784;
		public static final int awesome_gift_how_generous = 2131296788;
		public static final int awesome_gift_how_generous_highlighting = 2131296789;
		public static final int awesome_dialog_already = 2131296790;

		public static final int awesome_dialog_need_awsome = 2131296791;
		public static final int awesome_dialog_become_awsome = 2131296792;
		public static final int awesome_choose_subsr = 2131296780;

	}

}
