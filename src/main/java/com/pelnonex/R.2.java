package com.pelnonex;

public final class R {
	
	public static final class string {
        public static final int com_facebook_loginview_log_in_button=0x7f090023;
        public static final int com_facebook_loginview_log_out_button=0x7f090022;

        public static final int com_facebook_loginview_logged_in_as=0x7f090024;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f090025;
        public static final int com_facebook_loginview_log_out_action=0x7f090026;
        public static final int com_facebook_loginview_cancel_action=0x7f090027;
        public static final int com_facebook_logo_content_description=0x7f090028;
        public static final int com_facebook_loginfragment_log_in_button=0x7f090029;
        public static final int com_facebook_loginfragment_logged_in=0x7f09002a;
        public static final int com_facebook_loginfragment_not_logged_in=0x7f09002b;
        public static final int com_facebook_placepicker_subtitle_format=0x7f09002c;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f09002d;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f09002e;
        public static final int com_facebook_picker_done_button_text=0x7f09002f;
        public static final int com_facebook_choose_friends=0x7f090030;
        public static final int com_facebook_nearby=0x7f090031;
        public static final int notification_date_time_format=0x7f090032;
        public static final int photo_date_time_ago=0x7f090033;
        public static final int close=0x7f09003a;
        public static final int delete=0x7f090039;
        public static final int move=0x7f09003c;
        public static final int empty=0x7f09003b;
        public static final int no=0x7f090036;
        public static final int posting=0x7f090037;


		public static final int peoples=0x7f0900b2;
		public static final int photos=0x7f0900b0;

		public static final int cancel=0x7f0900b4;

		public static final int com_facebook_dialogloginactivity_ok_button = 0x7f090021;
		
		
		public static final int common_failed = 0x7f090034;
		
		public static final int common_google_play_services_install_title = 0x7f090007;
		public static final int common_google_play_services_install_text_phone = 0x7f090008;
		public static final int common_google_play_services_install_text_tablet = 0x7f090009;
		public static final int common_google_play_services_install_button = 0x7f09000a;
		public static final int common_google_play_services_update_title = 0x7f09000e;
		public static final int common_google_play_services_update_text = 0x7f09000f;
		public static final int common_google_play_services_update_button = 0x7f090018;
		public static final int common_google_play_services_enable_title = 0x7f09000b;
		public static final int common_google_play_services_enable_text = 0x7f09000c;
		public static final int common_google_play_services_enable_button = 0x7f09000d;

		public static final int common_google_play_services_network_error_title = 0x7f090010;
		public static final int common_google_play_services_network_error_text = 0x7f090011;
		public static final int common_google_play_services_invalid_account_title = 0x7f090012;
		public static final int common_google_play_services_invalid_account_text = 0x7f090013;
		public static final int common_google_play_services_unknown_issue = 0x7f090014;
		public static final int common_google_play_services_unsupported_title = 0x7f090015;
		public static final int common_google_play_services_unsupported_text = 0x7f090016;
		public static final int common_google_play_services_unsupported_date_text = 0x7f090017;
		public static final int common_signin_button_text = 0x7f090019;
		public static final int common_signin_button_text_long = 0x7f09001a;

		
		public static final int pull_to_refresh_pull_label = 0x7f090000;
		public static final int pull_to_refresh_refreshing_label = 0x7f090002;
		public static final int pull_to_refresh_release_label = 0x7f090001;
		
		public static final int pull_to_refresh_from_bottom_pull_label = 0x7f090003;
		public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f090005;
		public static final int pull_to_refresh_from_bottom_release_label = 0x7f090004;

		
		public static final int notifications_n_new_likes = 0x7f090238;
		public static final int notifications_messages_from = 0x7f090239;
		public static final int notifications_n_new_followers = 0x7f09023a;
		public static final int invite_via_kt = 0x7f09022f;
		public static final int invite_free_sms = 0x7f090233;
		public static final int invite_free_sms_banner_text = 0x7f090234;
		public static final int become_awesome = 0x7f090232;
		
		
		public static final int profile_follow = 0x7f09016a;
		public static final int profile_action_following = 0x7f090169;

		
		public static final int liked__TimeLineLikeLeftRow_java = 0x7f0901c8;

		
		public static final int photo_view_comment_send = 0x7f09007a;

		public static final int photo_view_share_on_facebook = 0x7f09007c;
		public static final int photo_view_share_on_twitter = 0x7f09007d;
		public static final int photo_view_share_on_vkontakte = 0x7f09007e;
		public static final int photo_view_share_email_photo = 0x7f09007b;
		public static final int photo_view_share_report_photo = 0x7f09007f;

		public static final int profile_stories = 0x7f090081;

		public static final int del_message = 0x7f09021a;
		
		public static final int choose_email_client_PhotoView = 0x7f090155;
		public static final int check_my_photo_on_we_heart_pics_PhotoView = 0x7f090151;
		public static final int check_photo_on_we_heart_pics_PhotoView = 0x7f090152;

		
		public static final int invite_last_scan = 0x7f090202;
		public static final int invite_add_email = 0x7f090201;
		public static final int invite_book_scan = 0x7f090200;
		public static final int compose_sms_chars_left = 0x7f0901fe;
		public static final int invite_sms_sending_fail = 0x7f0901fc;
		public static final int compose_sms_phone_num_hint = 0x7f0901fd;
		public static final int invite_vk_text = 0x7f090204;
		public static final int invite_vk_title = 0x7f090203;
		public static final int connect_social = 0x7f0901ff;
		public static final int invite_via_address_book = 0x7f0901f9;
		public static final int profile_awesome_gift = 0x7f090205;
		public static final int invite_via_tw = 0x7f0901f7;
		public static final int invite_via_vk = 0x7f0901f8;
		public static final int invite_via_fb = 0x7f0901f6;
		public static final int invite_via_email = 0x7f0901f5;
		public static final int invite_sms_sending = 0x7f0901fb;
		public static final int invite_sms_message = 0x7f0901fa;
		public static final int invite_via_sms = 0x7f0901f4;
		public static final int invite_title = 0x7f0901f3;
		public static final int daily_story = 0x7f0901f0;
		public static final int error_Splash = 0x7f0901b2;
		public static final int error_durning_retreiving_your_settings_Settings = 0x7f0901b1;
		public static final int explore_StaticStoryCategories = 0x7f0901b5;
		public static final int photo_promo_title = 0x7f090157;
		public static final int ok_Splash = 0x7f0901b4;
		public static final int photo_promo_info = 0x7f090159;
		public static final int photo_promo_views = 0x7f090158;
		public static final int no_email_and_password_Settings = 0x7f0901ab;
		public static final int photo_view_too_long = 0x7f090078;
		public static final int new_achievement = 0x7f090146;
		public static final int loading_WebAuth = 0x7f0901e3;
		public static final int error_durning_auth__PhotoPreview = 0x7f09014e;
		public static final int error_Auth = 0x7f0900c0;
		public static final int feed_likes = 0x7f0900d4;
		public static final int please_use_at_least_6_characters_password_Dialogs_java = 0x7f0901eb;
		public static final int feed_approve_subtitle = 0x7f0900d6;
		public static final int awesome_without_subscr = 0x7f09020b;
		public static final int help_tutorial_feed_go_to_tasks = 0x7f09010b;
		public static final int no_internet_connection_TimeLine = 0x7f0901c5;
		public static final int no_internet_connection_Auth = 0x7f0900ba;
		public static final int awesome_total = 0x7f09020f;
		public static final int no_user_with_this_email_Auth = 0x7f0900c5;
		public static final int feed_photo = 0x7f0900d3;
		public static final int doesnt_look_like_a_valid_email_Dialogs_java = 0x7f0901ea;
		public static final int please_use_at_least_6_characters_password_Auth = 0x7f0900bc;
		public static final int password_changed_TimeLine = 0x7f0901c3;
		public static final int password_was_sent_to_your_email_Auth = 0x7f0900c4;
		public static final int doesnt_look_like_a_valid_email_Auth = 0x7f0900b9;
		public static final int awesome_subs_active_untill = 0x7f090209;
		public static final int profile_followers_pattern = 0x7f09015f;
		public static final int no_internet_connection_Dialogs_java = 0x7f0901ee;
		public static final int ok_Dialogs_java = 0x7f0901ef;
		public static final int enter_your_first_and_last_name_Dialogs_java = 0x7f0901ed;

		
		public static final int photo_gallery_SelectAndCropImage = 0x7f0901a7;
		public static final int camera_SelectAndCropImage = 0x7f0901a6;
		
		public static final int filter_shore = 0x7f0900eb;
		public static final int filter_airy = 0x7f0900ec;
		public static final int filter_mild = 0x7f0900ea;
		public static final int filter_candy = 0x7f0900e9;
		public static final int filter_holla = 0x7f0900ee;
		public static final int filter_jango = 0x7f0900e5;
		public static final int filter_sunny = 0x7f0900e6;
		public static final int filter_iceberg = 0x7f0900ef;
		public static final int filter_fiery = 0x7f0900e8;
		public static final int filter_somber = 0x7f0900f0;
		public static final int filter_viola = 0x7f0900e1;
		public static final int filter_pinecone = 0x7f0900f2;
		public static final int filter_fibre = 0x7f0900e7;
		public static final int filter_sunset = 0x7f0900f1;
		public static final int filter_new = 0x7f090107;
		public static final int filter_marine = 0x7f0900e2;
		public static final int filter_albion = 0x7f0900ed;
		public static final int filter_bluesky = 0x7f0900de;
		public static final int filter_leafless = 0x7f0900f4;
		public static final int filter_sunfall = 0x7f0900f3;
		public static final int filter_cranberry = 0x7f0900f6;
		public static final int filter_moonlit = 0x7f0900f7;
		public static final int filter_sunday = 0x7f0900df;
		public static final int filter_noble = 0x7f0900e4;
		public static final int filter_original = 0x7f0900db;
		public static final int filter_raincoat = 0x7f0900f8;
		public static final int filter_savanna = 0x7f0900dd;
		public static final int filter_hay = 0x7f0900f5;
		public static final int filter_mojito = 0x7f0900dc;
		public static final int filter_terra = 0x7f0900e3;
		public static final int filter_azure = 0x7f0900e0;
		
		
		public static final int photo_view_type_your_reply = 0x7f090079;
		public static final int photo_taken_from_internet = 0x7f090156;
		public static final int photo_preview_sdcard_is_remote = 0x7f09014f;
		public static final int ok_PhotoPreview = 0x7f09014c;
		
		public static final int connecting_you_to_facebook = 0x7f090072;
		public static final int profile_awesome = 0x7f090160;
		
		public static final int help_tutorial_tribunal_text2 = 0x7f090110;

		public static final int awesome_title = 0x7f090208;
		
		public static final int menu_feed = 0x7f090139;
		public static final int menu_tops = 0x7f09013a;
		public static final int menu_tribunal = 0x7f09013c;
		public static final int menu_tasks = 0x7f09013b;


		public static final int help_tutorial_feed_text = 0x7f090109;

		public static final int help_themes_text2 = 0x7f09011d;
		public static final int help_tutorial_todo_text = 0x7f09010c;
		public static final int help_tutorial_todo_choose_task = 0x7f09010e;
		public static final int help_tutorial_todo_begin = 0x7f09010d;

		public static final int help_tribunal_rate = 0x7f090120;
		public static final int help_tribunal_views = 0x7f09011e;
		public static final int help_tribunal_text = 0x7f09011f;
		public static final int help_themes_text1 = 0x7f09011c;

		public static final int help_achievements_text = 0x7f090121;
		public static final int help_feed_text1 = 0x7f09011a;
		public static final int help_feed_text2 = 0x7f09011b;
		
		
		public static final int awesome_stay_tuned = 0x7f090213;
		
		public static final int crop_resize_or_move = 0x7f090071;
		public static final int new_faces_ok = 0x7f090073;
		public static final int new_faces_remove = 0x7f090074;
		
	
		public static final int profile_awesome_settings_top = 0x7f090161;
		public static final int feed_approve_title = 0x7f0900d5;
		public static final int new_achievement_share = 0x7f090147;
		
		public static final int layout_city = 0x7f090125;
		public static final int layout_hipster = 0x7f090128;
		public static final int layout_bermuda = 0x7f090129;
		public static final int layout_comic = 0x7f090124;
		public static final int layout_magic = 0x7f090122;

		
		public static final int profile_awesome_become_top = 0x7f090163;
		public static final int daily_reward_description = 0x7f0900cf;
		
		public static final int profile_awesome_settings_bottom = 0x7f090162;
		public static final int profile_awesome_become_bottom = 0x7f090164;
		
		public static final int profile_promote_profile_big = 0x7f090165;


		public static final int profile_promote_title = 0x7f09016d;
		public static final int profile_progress_description = 0x7f09015c;

		public static final int help_tutorial_feed_title = 0x7f090108;
		public static final int feedback_report_bug = 0x7f0900d7;

		
		public static final int progress_avatar = 0x7f090170;

		public static final int install_gmaps = 0x7f090245;

		public static final int notifications_Notifications = 0x7f090148;

		
		public static final int move_photo = 0x7f09023b;

		
		public static final int daily_reward_awesome_reward = 0x7f0900d1;
		public static final int feedback_rate_us = 0x7f0900d9;
		public static final int feedback_submit_idea = 0x7f0900d8;
		public static final int feedback_lets_be_friends = 0x7f0900da;
		
		public static final int drag_map = 0x7f09024b;
		public static final int location_recognized = 0x7f09024a;

		
		public static final int profile_progress = 0x7f09015b;
		public static final int profile_set_cover = 0x7f09015d;


		
		public static final int help_tutorial_approve_go = 0x7f090116;
		public static final int help_tutorial_approve_in_tribunal = 0x7f090117;
		public static final int help_tutorial_approve_title = 0x7f090113;
		public static final int help_tutorial_approve_text1 = 0x7f090114;
		public static final int help_tutorial_approve_text2 = 0x7f090115;
		public static final int help_tutorial_tribunal_begin = 0x7f090111;
		public static final int help_tutorial_tribunal_start_rate = 0x7f090112;
		
		public static final int progress_bio = 0x7f090174;

		public static final int progress_header_text = 0x7f09016f;

		public static final int photo_comments_count = 0x7f0901c7;
		public static final int progress_cover = 0x7f090172;
		public static final int progress_set_cover_description = 0x7f090173;
		public static final int progress_subscribe_description = 0x7f090179;
		public static final int progress_add_bio_description = 0x7f090175;
		public static final int progress_follow = 0x7f090178;
		
		public static final int progress_add_avatar_description = 0x7f090171;

		
		public static final int help_tutorial_tribunal_text = 0x7f09010f;
		
		public static final int clear_history = 0x7f09021d;

		
		public static final int layout_buy_zen = 0x7f090138;

		public static final int help_tutorial_feed_look_at_tasks = 0x7f09010a;
		
		
		public static final int menu_dialogs = 0x7f09013d;
		
		public static final int promote_photo_buy_views = 0x7f09018d;
		public static final int publish_promo_buy_price = 0x7f090194;
		public static final int promote_photo_go_to_tribunal = 0x7f09018e;
		public static final int promote_photo_go_to_tribunal_subtitle = 0x7f09018f;
		
		public static final int progress_photo = 0x7f09017c;
		public static final int progress_congrats_new_facilities = 0x7f09018b;
		
		public static final int daily_reward_awesome_account = 0x7f0900d0;
		public static final int daily_reward_title = 0x7f0900ce;
		
		
		public static final int complains_inappropriate_photo = 0x7f0900c8;
		public static final int complains_inappropriate_comments = 0x7f0900c9;
		public static final int complains_my_copyright_violation = 0x7f0900ca;
		public static final int complains_other = 0x7f0900cb;
		public static final int complains_inappropriate_photos = 0x7f0900cc;
		public static final int complains_abusive_private_messages = 0x7f0900cd;
		
		
		public static final int cannot_save_photo = 0x7f09021e;

		
		public static final int dialog_type_your_reply = 0x7f090220;
		
		public static final int publish_theme = 0x7f090195;
		
		public static final int preview_adjust_tint = 0x7f09014a;
		
		
		public static final int category = 0x7f090248;
		public static final int connecting_to_facebook_WebAuth = 0x7f0901e0;
		public static final int connecting_to_twitter_WebAuth = 0x7f0901e1;
		public static final int daily_DailyStorySet = 0x7f0900d2;
		public static final int daily_StaticStoryCategories = 0x7f0901b7;
		public static final int delete_photo = 0x7f09023c;
		public static final int dialogs = 0x7f090219;
		public static final int dist_km = 0x7f090241;
		public static final int dist_m = 0x7f090240;
		public static final int done = 0x7f09024c;
		public static final int download_photo = 0x7f09023e;
		
		public static final int event_achievement = 0x7f09004e;
		public static final int event_approved = 0x7f090049;
		public static final int event_by_user = 0x7f090040;
		public static final int event_comment = 0x7f090043;
		public static final int event_daily = 0x7f09004d;
		public static final int event_daily_down = 0x7f090051;
		public static final int event_daily_enter = 0x7f09004f;
		public static final int event_daily_result = 0x7f090052;
		public static final int event_daily_up = 0x7f090050;
		public static final int event_follow = 0x7f090045;
		public static final int event_liked = 0x7f090046;
		public static final int event_mentioned = 0x7f090042;
		public static final int event_message = 0x7f090048;
		public static final int event_new_message = 0x7f090057;
		public static final int event_new_photo = 0x7f090058;
		public static final int event_new_smile = 0x7f090059;
		public static final int event_popular_down = 0x7f090055;
		public static final int event_popular_enter = 0x7f090053;
		public static final int event_popular_result = 0x7f090056;
		public static final int event_popular_up = 0x7f090054;
		public static final int event_rejected = 0x7f09004a;
		public static final int event_replied = 0x7f090047;
		public static final int event_smile = 0x7f090044;
		public static final int event_tagged = 0x7f090041;
		public static final int event_verdict = 0x7f09004b;
		public static final int event_verdict2 = 0x7f09004c;
		
		public static final int facebook = 0x7f0900b5;
		
		public static final int filters_buy_awesome_and_get_filters_free = 0x7f0900f9;
		public static final int filters_buy_fibre = 0x7f090101;
		public static final int filters_buy_fiere = 0x7f090100;
		public static final int filters_buy_holla = 0x7f0900fd;
		public static final int filters_buy_jango = 0x7f0900ff;
		public static final int filters_buy_leafless = 0x7f090104;
		public static final int filters_buy_marine = 0x7f0900fb;
		public static final int filters_buy_mild = 0x7f0900fe;
		public static final int filters_buy_mojito = 0x7f090102;
		public static final int filters_buy_pinecone = 0x7f090106;
		public static final int filters_buy_raincoat = 0x7f090105;
		public static final int filters_buy_sunday = 0x7f0900fa;
		public static final int filters_buy_sunfall = 0x7f090103;
		public static final int filters_buy_viola = 0x7f0900fc;
		
		public static final int hashtags = 0x7f090244;
		public static final int help_tutorial_feed_approve_progress_text = 0x7f090118;
		public static final int help_tutorial_feed_approve_verdict_text = 0x7f090119;
		public static final int kakao_invite_text = 0x7f090235;
		
		public static final int layout_buy_comic = 0x7f090132;
		public static final int layout_buy_drama = 0x7f090133;
		public static final int layout_buy_hipster = 0x7f090134;
		public static final int layout_buy_letter = 0x7f090135;
		public static final int layout_buy_news = 0x7f090136;
		public static final int layout_buy_quote = 0x7f090137;
		public static final int layout_drama = 0x7f09012d;
		public static final int layout_letter = 0x7f09012c;
		public static final int layout_line = 0x7f09012f;
		public static final int layout_lucid = 0x7f090130;
		public static final int layout_memory = 0x7f090127;
		public static final int layout_news = 0x7f09012b;
		public static final int layout_none = 0x7f090131;
		public static final int layout_quote = 0x7f09012e;
		public static final int layout_ribbon = 0x7f09012a;
		public static final int layout_snatch = 0x7f090126;
		public static final int layout_zen = 0x7f090123;
		
		public static final int leave_dialog = 0x7f09021c;
		public static final int load_more = 0x7f0900b3;
		public static final int location = 0x7f09023f;
		public static final int need_awesome_account = 0x7f090231;
		public static final int new_email = 0x7f09008a;
		public static final int new_faces_Subscribers = 0x7f0901bf;
		public static final int no_internet_connection_WebAuth = 0x7f0901e2;
		public static final int notifications_n_new_messages = 0x7f090237;
		public static final int photo_saved = 0x7f09021f;
		public static final int photo_taken = 0x7f09023d;
		public static final int pick_a_source_MenuBase = 0x7f09013e;
		public static final int please_describe_the_problem_youre_experiencing_thank_you_for_helping_us_improve_we_heart_pics_MenuBase = 0x7f090142;
		public static final int plike_or_comment_this_photo_on_we_heart_pics_p_PhotoView = 0x7f090154;
		public static final int poi_hint_search = 0x7f09024e;
		public static final int preview_adjust_blur = 0x7f090149;
		public static final int privacy_policy_WebPage = 0x7f0901e4;
		
		public static final int profile_1k_limit = 0x7f09015e;
		public static final int profile_achievements_title = 0x7f090167;
		public static final int profile_block = 0x7f09016b;
		public static final int profile_promote_profile_small = 0x7f090166;
		public static final int profile_see_all = 0x7f090168;
		public static final int profile_unblock = 0x7f09016c;
		
		public static final int progress_add_avatar_percent = 0x7f090180;
		public static final int progress_add_bio_percent = 0x7f090182;
		public static final int progress_add_photo_description = 0x7f09017d;
		public static final int progress_add_photos_percent = 0x7f090186;
		public static final int progress_add_social_description = 0x7f090177;
		public static final int progress_add_social_percent = 0x7f090183;
		public static final int progress_congrats_gift = 0x7f09018a;
		public static final int progress_congrats_title_complete = 0x7f090189;
		public static final int progress_congrats_title_profile = 0x7f090188;
		public static final int progress_invite = 0x7f09017a;
		public static final int progress_invite_friends_description = 0x7f09017b;
		public static final int progress_invite_friends_percent = 0x7f090185;
		public static final int progress_rate = 0x7f09017e;
		public static final int progress_rate_description = 0x7f09017f;
		public static final int progress_rate_percent = 0x7f090187;
		public static final int progress_set_cover_percent = 0x7f090181;
		public static final int progress_social = 0x7f090176;
		public static final int progress_subscribe_percent = 0x7f090184;
		public static final int progress_title = 0x7f09016e;
		
		public static final int promote_photo_cancel_voting = 0x7f090190;
		public static final int promote_photo_cancel_voting_subtitle = 0x7f090191;
		public static final int promote_photo_promote = 0x7f09018c;
		public static final int publish_photo = 0x7f090246;
		public static final int publish_promo_buy_views = 0x7f090193;
		public static final int publish_promo_photo = 0x7f090192;
		
		public static final int push_notification_approved = 0x7f090064;
		public static final int push_notification_daily_down = 0x7f09005d;
		public static final int push_notification_daily_enter = 0x7f09005b;
		public static final int push_notification_daily_result = 0x7f09005e;
		public static final int push_notification_daily_reward_body = 0x7f090069;
		public static final int push_notification_daily_reward_title = 0x7f090068;
		public static final int push_notification_daily_up = 0x7f09005c;
		public static final int push_notification_enter_push = 0x7f09005f;
		public static final int push_notification_judged_body = 0x7f090067;
		public static final int push_notification_judged_title = 0x7f090066;
		public static final int push_notification_new_badge_body = 0x7f09006b;
		public static final int push_notification_new_badge_title = 0x7f09006a;
		public static final int push_notification_popular_down = 0x7f090061;
		public static final int push_notification_popular_result = 0x7f090062;
		
	}

}
