package com.pelnonex;

public final class R {
    public static final class string {

        public static final int push_notification_votes=0x7f090065;
        public static final int push_notification_top_your_photo=0x7f09005a;
        public static final int push_notification_rejected=0x7f090063;
        public static final int push_notification_popular_up=0x7f090060;

        public static final int rate_label=0x7f0901a3;
        public static final int rate_get_charges=0x7f0901a4;
        public static final int rate_charges_info=0x7f0901a5;

        public static final int rate_points_approved=0x7f090196;
        public static final int rate_points_appstore=0x7f090197;
        public static final int rate_points_avatar=0x7f090198;
        public static final int rate_points_bio=0x7f090199;
        public static final int rate_points_connect=0x7f09019a;
        public static final int rate_points_cover=0x7f09019b;
        public static final int rate_points_invite=0x7f09019c;
        public static final int rate_points_photo_promo=0x7f09019d;
        public static final int rate_points_profile_promo=0x7f09019e;
        public static final int rate_points_share=0x7f09019f;
        public static final int rate_points_share_self=0x7f0901a0;
        public static final int rate_get_more_views=0x7f0901d6;
        public static final int rate_views_you_have=0x7f0901d4;
        public static final int rate_purchases_label=0x7f0901d5;
        public static final int rate_us_description=0x7f0901a1;
        public static final int rate_us_if_problem=0x7f0901a2;

        public static final int report_report=0x7f090206;
        public static final int report_text=0x7f090207;

        public static final int reset_password_new_password=0x7f090082;
        public static final int reset_password_for_user=0x7f090083;
        public static final int reset_password_hint=0x7f090084;
        public static final int reset_password_done=0x7f090085;

        public static final int search_StaticStoryCategories=0x7f0901b6;

        public static final int select_category_skip=0x7f090086;
        public static final int select_new_category=0x7f090242;
        public static final int select_poi=0x7f09024d;
        public static final int select_story_categories=0x7f090087;

        public static final int send_email_MenuBase=0x7f090145;

        public static final int set_Settings=0x7f0901aa;

        public static final int set_email_and_password=0x7f0900ab;
        public static final int set_email_email=0x7f0900ac;
        public static final int set_email_cancel=0x7f0900ae;
        public static final int set_email_done=0x7f0900ad;
        public static final int set_name_change_name=0x7f09008d;
        public static final int set_name_last_name=0x7f09008e;
        public static final int set_name_done=0x7f09008f;
        public static final int set_name_cancel=0x7f090090;
        public static final int set_name_set_email_and_password=0x7f090091;
        public static final int set_name_first_name=0x7f090092;
        public static final int set_passw_your_password=0x7f090093;
        public static final int set_passw_password=0x7f090094;
        public static final int set_passw_proceed=0x7f090095;
        public static final int set_passw_cancel=0x7f090096;
        public static final int set_email_passw_account=0x7f090088;
        public static final int set_email_passw_password=0x7f090089;
        public static final int setg_email_done=0x7f09008b;
        public static final int set_email_hint=0x7f09008c;

        public static final int settings_Settings=0x7f0901a8;
        public static final int settings_account=0x7f09009b;
        public static final int settings_change_password=0x7f09009a;
        public static final int settings_email_change=0x7f090099;
        public static final int settings_social=0x7f090098;
        public static final int settings_add_pelnonex_to_facebook_timeline=0x7f090097;

        public static final int settings_notifications=0x7f09009c;
        public static final int settings_news_about_we_heart_pics=0x7f09009e;
        public static final int settings_daily_newsletter=0x7f09009d;
        public static final int settings_news=0x7f09009f;
        public static final int settings_likes=0x7f0900a0;
        public static final int settings_followers=0x7f0900a1;
        public static final int settings_comments=0x7f0900a2;
        public static final int settings_mentions=0x7f0900a3;
        public static final int settings_dialogs_messages=0x7f0900a4;

        public static final int settings_logout=0x7f0900a5;
        public static final int settings_delete_account=0x7f0900a6;

        public static final int settings_delete_account_warning=0x7f0900a7;
        public static final int show_profile=0x7f09021b;
        public static final int something_goes_wrong__Settings=0x7f0901ad;
        public static final int something_goes_wrong__Auth=0x7f0900bf;
        public static final int something_goes_wrong_PhotoView=0x7f090150;
        public static final int something_goes_wrong__PhotoPreview=0x7f09014d;
        public static final int something_went_wrong=0x7f09003d;
        public static final int something_went_wrong_Auth=0x7f0900bb;
        public static final int something_went_wrong_TimeLine=0x7f0901c4;
        public static final int stories=0x7f0900b1;
        public static final int stories_hint_search=0x7f0900af;

        public static final int remove_SubsAdapter_java=0x7f0901bb;
        public static final int wait_SubsAdapter_java=0x7f0901ba;
        public static final int subsribe_SubsAdapter_java=0x7f0901bc;
        public static final int subscribers_subscribe=0x7f0900a8;
        public static final int story_is_over=0x7f0901b8;
        public static final int story_is_over_description=0x7f0901b9;

        public static final int this_account_is_already_linked_with_we_heart_pics_Auth=0x7f0900be;
        public static final int this_account_is_already_linked_with_we_heart_pics_PhotoPreview=0x7f09014b;
        public static final int this_account_is_already_linked_with_we_heart_pics_Settings=0x7f0901ac;
        public static final int this_email_already_registered_Auth=0x7f0900c1;
        public static final int this_email_already_registered_Settings=0x7f0901af;
        public static final int this_email_pending_confirmation_Auth=0x7f0900c2;

        public static final int your_phone_has_no_avaliable_internet_connection_Splash=0x7f0901b3;
        public static final int take_photo_next=0x7f090075;
        public static final int take_photo_hint_add_description=0x7f090076;
        public static final int take_photo_too_long=0x7f090077;
        public static final int tap_to_choose=0x7f090247;
        public static final int tasks_prizes=0x7f0901cd;
        public static final int tasks_stories_opened=0x7f0901cc;
        public static final int tasks_story_closed=0x7f0901cf;
        public static final int tasks_story_closed_info=0x7f0901d0;
        public static final int tasks_story_locked=0x7f0901ce;
        public static final int tasks_tab_achievements=0x7f0901cb;
        public static final int tasks_tab_themes=0x7f0901ca;
        public static final int terms_of_service_WebPage=0x7f0901e5;

        public static final int themes=0x7f0901c0;
        public static final int themes_daily=0x7f0901c1;
        public static final int themes_choice=0x7f0901c2;

        public static final int time_in_last_day=0x7f090236;
        public static final int timeline_by=0x7f0900a9;
        public static final int timeline_joined_pelnonex=0x7f0900aa;

        public static final int tops_tab_daily=0x7f0901d2;
        public static final int tops_tab_popular=0x7f0901d1;
        public static final int tops_tab_recent=0x7f0901d3;

        public static final int unknown_error_Settings=0x7f0901ae;
        public static final int upload_finished_MenuBase=0x7f09013f;
        public static final int upload_failed_MenuBase=0x7f090140;

        public static final int user_awesome_already=0x7f090230;
        public static final int username_blocked_you=0x7f09015a;

        public static final int verdict_add_new_photo=0x7f0901de;
        public static final int verdict_approved=0x7f0901d8;
        public static final int verdict_declined=0x7f0901d9;
        public static final int verdict_new_story=0x7f0901dc;
        public static final int verdict_reward=0x7f0901df;
        public static final int verdict_reward_views=0x7f0901da;
        public static final int verdict_reward_views_subtitle=0x7f0901db;
        public static final int verdict_tribunal_make_decision=0x7f0901d7;
        public static final int verdict_try_more=0x7f0901dd;

        public static final int vkontakte=0x7f0900b7;
        public static final int twitter=0x7f0900b6;
        public static final int working=0x7f090221;
        public static final int we_heart_pics_bug_MenuBase=0x7f090141;
        public static final int we_appreciate_any_and_all_suggestions_thank_you_for_helping_us_improve_we_heart_pics_MenuBase=0x7f090144;
        public static final int we_heart_pics_idea_MenuBase=0x7f090143;

        public static final int we_have_sent_instructions_to_your_email=0x7f090080;
        public static final int wrong_format_error=0x7f0901f1;
        public static final int wrong_photo_size=0x7f0901f2;
        public static final int wrong_email_and_password_combination_Auth=0x7f0900c3;
        public static final int wrong_password_Settings=0x7f0901b0;
        public static final int what_location_name=0x7f090249;

        public static final int yes=0x7f090035;
        public static final int you__TimeLine=0x7f0901c6;
        public static final int you_cant_unlink_all_accounts_Settings=0x7f0901a9;
        public static final int you_cant_use_more_than_16_characters_password_Auth=0x7f0900bd;
        public static final int you_cant_use_more_than_16_characters_password_Dialogs_java=0x7f0901ec;

    }


    public static final class raw {
        public static final int blur_fh_old=0x7f050000;
        public static final int blur_fragment_horizontal=0x7f050001;
        public static final int blur_fragment_vertical=0x7f050002;
        public static final int blur_fv_old=0x7f050003;
        public static final int blur_vertex=0x7f050004;
        public static final int filter_bj=0x7f050005;
        public static final int filter_coates=0x7f050006;
        public static final int filter_cranberry=0x7f050007;
        public static final int filter_dutch=0x7f050008;
        public static final int filter_formula=0x7f050009;
        public static final int filter_hay=0x7f05000a;
        public static final int filter_helga=0x7f05000b;
        public static final int filter_horos=0x7f05000c;
        public static final int filter_leafless=0x7f05000d;
        public static final int filter_lukas=0x7f05000e;
        public static final int filter_moonlit=0x7f05000f;
        public static final int filter_morocco1=0x7f050010;
        public static final int filter_pinecone=0x7f050011;
        public static final int filter_raincoat=0x7f050012;
        public static final int filter_subtle=0x7f050013;
        public static final int filter_sun=0x7f050014;
        public static final int filter_sunfall=0x7f050015;
        public static final int filter_up=0x7f050016;
        public static final int filter_yasmin=0x7f050017;
        public static final int filter_zombie=0x7f050018;
        public static final int per_pixel_fragment_shader=0x7f050019;
        public static final int per_pixel_vertex_shader=0x7f05001a;
        public static final int point_fragment_shader=0x7f05001b;
        public static final int point_vertex_shader=0x7f05001c;
        public static final int smile_pack_big_ico_6=0x7f05001d;
        public static final int smile_pack_ico_6=0x7f05001e;
        public static final int smile_tab_panda_normal=0x7f05001f;
        public static final int smile_tab_panda_pressed=0x7f050020;
        public static final int test_fragment=0x7f050021;
        public static final int test_vertex=0x7f050022;
    }


    public static final class plurals {
        public static final int push_notification_votes=0x7f0d0000;
        public static final int views=0x7f0d0001;
        public static final int daily_reward_days=0x7f0d0002;
        public static final int photo_promo_views_left=0x7f0d0003;
        public static final int profile_following=0x7f0d0004;
        public static final int profile_followers=0x7f0d0005;
        public static final int profile_photos=0x7f0d0006;
        public static final int photo_comments_plurals=0x7f0d0007;
        public static final int awesome_month_plural=0x7f0d0008;
        public static final int gift_message_awesome_account=0x7f0d0009;
        public static final int gave_awesome_account=0x7f0d000a;
    }

    public static final class layout {
        public static final int achievements_lay=0x7f030000;
        public static final int add_email=0x7f030001;
        public static final int approve_photo_item=0x7f030002;
        public static final int auth_login_lay=0x7f030003;
        public static final int awesome_account=0x7f030004;
        public static final int awesome_filter_example=0x7f030005;
        public static final int awesome_smile_item=0x7f030006;
        public static final int awsome_already_dialog=0x7f030007;
        public static final int awsome_gift=0x7f030008;
        public static final int badge_info=0x7f030009;
        public static final int badge_item=0x7f03000a;
        public static final int badge_line=0x7f03000b;
        public static final int badge_new=0x7f03000c;
        public static final int banner_item=0x7f03000d;
        public static final int banners=0x7f03000e;
        public static final int base_lay=0x7f03000f;
        public static final int category_select_yes_no_overlay_move=0x7f030010;
        public static final int chat_menu=0x7f030011;
        public static final int clock_lay=0x7f030012;
        public static final int com_facebook_friendpickerfragment=0x7f030013;
        public static final int com_facebook_loginfragment=0x7f030014;
        public static final int com_facebook_picker_activity_circle_row=0x7f030015;
        public static final int com_facebook_picker_checkbox=0x7f030016;
        public static final int com_facebook_picker_image=0x7f030017;
        public static final int com_facebook_picker_list_row=0x7f030018;
        public static final int com_facebook_picker_list_section_header=0x7f030019;
        public static final int com_facebook_picker_search_box=0x7f03001a;
        public static final int com_facebook_picker_title_bar=0x7f03001b;
        public static final int com_facebook_picker_title_bar_stub=0x7f03001c;
        public static final int com_facebook_placepickerfragment=0x7f03001d;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03001e;
        public static final int comment_item=0x7f03001f;
        public static final int complains_photo=0x7f030020;
        public static final int complains_profile=0x7f030021;
        public static final int compose_email=0x7f030022;
        public static final int compose_sms_lay=0x7f030023;
        public static final int contact_item=0x7f030024;
        public static final int crop_selector=0x7f030025;
        public static final int daily_header=0x7f030026;
        public static final int daily_reward=0x7f030027;
        public static final int daily_reward_item=0x7f030028;
        public static final int daily_reward_item_big=0x7f030029;
        public static final int delete_account_dialog=0x7f03002a;
        public static final int delete_photo_dialog=0x7f03002b;
        public static final int delete_photo_glyph=0x7f03002c;
        public static final int dialog_item=0x7f03002d;
        public static final int dialog_lay=0x7f03002e;
        public static final int dialogs_lay=0x7f03002f;
        public static final int dlg_already_awesome=0x7f030030;
        public static final int dlg_need_awesome_account=0x7f030031;
        public static final int edit_caption_lay=0x7f030032;
        public static final int edit_text_lay=0x7f030033;
        public static final int empty_lay=0x7f030034;
        public static final int event_message=0x7f030035;
        public static final int explore_item_load_more=0x7f030036;
        public static final int explore_item_photo=0x7f030037;
        public static final int explore_item_suggestion=0x7f030038;
        public static final int explore_item_user=0x7f030039;
        public static final int explore_type=0x7f03003a;
        public static final int explore_type_invisible=0x7f03003b;
        public static final int feed_approve_header=0x7f03003c;
        public static final int feed_item_photo=0x7f03003d;
        public static final int feed_lay=0x7f03003e;
        public static final int feed_like_divider=0x7f03003f;
        public static final int feed_like_item=0x7f030040;
        public static final int feed_like_title=0x7f030041;
        public static final int feed_tab_bar=0x7f030042;
        public static final int feedback_dialog=0x7f030043;
        public static final int filter_buy_card=0x7f030044;
        public static final int filter_buy_card_header=0x7f030045;
        public static final int filter_lay=0x7f030046;
        public static final int filters_divider=0x7f030047;
        public static final int follow_limit_dialog=0x7f030048;
        public static final int full_map=0x7f030049;
        public static final int full_screen_view_image=0x7f03004a;
        public static final int glyph=0x7f03004b;
        public static final int header_progress_bar_lay=0x7f03004c;
        public static final int help_feed=0x7f03004d;
        public static final int help_simple=0x7f03004e;
        public static final int invite_lay=0x7f03004f;
        public static final int like_photo_glyph=0x7f030050;
        public static final int likers_item_lay=0x7f030051;
        public static final int list_loading_more=0x7f030052;
        public static final int main=0x7f030053;
        public static final int main_header_lay=0x7f030054;
        public static final int mention_item=0x7f030055;
        public static final int menu_lay=0x7f030056;
        public static final int message_item=0x7f030057;
        public static final int message_item_gift=0x7f030058;
        public static final int new_faces_item=0x7f030059;
        public static final int notification_item=0x7f03005a;
        public static final int notification_panel=0x7f03005b;
        public static final int notifications_lay=0x7f03005c;
        public static final int photo_gallery_item=0x7f03005d;
        public static final int photo_my_actions=0x7f03005e;
        public static final int photo_promo_info=0x7f03005f;
        public static final int photo_view_header_lay=0x7f030060;
        public static final int photo_view_lay=0x7f030061;
        public static final int photo_view_share=0x7f030062;
        public static final int photo_view_taken_from_internet=0x7f030063;
        public static final int photofeed_joined_item=0x7f030064;
        public static final int poi_item=0x7f030065;
        public static final int pop_photo_first_lay=0x7f030066;
        public static final int pop_photo_item_loading=0x7f030067;
        public static final int pop_photo_lay=0x7f030068;
        public static final int pop_photo_row=0x7f030069;
        public static final int pop_photo_second_lay=0x7f03006a;
        public static final int pop_photo_second_row_lay=0x7f03006b;
        public static final int post_photo_glyph=0x7f03006c;
        public static final int profile_lay=0x7f03006d;
        public static final int profile_list_lay=0x7f03006e;
        public static final int profile_progress_complete=0x7f03006f;
        public static final int profile_progress_item=0x7f030070;
        public static final int profile_progress_lay=0x7f030071;
        public static final int profile_promo=0x7f030072;
        public static final int progress_dialog=0x7f030073;
        public static final int promo_photo_item=0x7f030074;
        public static final int promo_photo_lay=0x7f030075;
        public static final int promote_photo_dialog=0x7f030076;
        public static final int publish_categories_header=0x7f030077;
        public static final int publish_footer_lay=0x7f030078;
        public static final int publish_lay=0x7f030079;
        public static final int publish_list_lay=0x7f03007a;
        public static final int pull_to_refresh_header_horizontal=0x7f03007b;
        public static final int pull_to_refresh_header_vertical=0x7f03007c;
        public static final int pull_to_refresh_lay=0x7f03007d;
        public static final int rate=0x7f03007e;
        public static final int rate_block=0x7f03007f;
        public static final int rate_purchase=0x7f030080;
        public static final int rate_purchase_row=0x7f030081;
        public static final int rate_us_dialog=0x7f030082;
        public static final int report_dialog=0x7f030083;
        public static final int reset_password_lay=0x7f030084;
        public static final int save_photo_glyph=0x7f030085;
        public static final int search_user_lay=0x7f030086;
        public static final int select_location_map=0x7f030087;
        public static final int select_poi_header=0x7f030088;
        public static final int select_poi_lay=0x7f030089;
        public static final int select_story_lay=0x7f03008a;
        public static final int send_instructions=0x7f03008b;
        public static final int set_email=0x7f03008c;
        public static final int set_email_passw=0x7f03008d;
        public static final int set_name=0x7f03008e;
        public static final int set_passw=0x7f03008f;
        public static final int settings=0x7f030090;
        public static final int share_button=0x7f030091;
        public static final int smile_pack_preview_content=0x7f030092;
        public static final int smile_pack_preview_dialog=0x7f030093;
        public static final int smile_pack_preview_label=0x7f030094;
        public static final int smiles_lay=0x7f030095;
        public static final int splash=0x7f030096;
        public static final int stories_cat_lay=0x7f030097;
        public static final int stories_categories_item_image_2=0x7f030098;
        public static final int stories_search_row=0x7f030099;
        public static final int story_category_item=0x7f03009a;
        public static final int story_closed_info=0x7f03009b;
        public static final int story_info=0x7f03009c;
        public static final int story_info_add_photo=0x7f03009d;
        public static final int story_info_triangles=0x7f03009e;
        public static final int story_is_over_dialog=0x7f03009f;
        public static final int story_item=0x7f0300a0;
        public static final int story_line=0x7f0300a1;
        public static final int story_set_item_row=0x7f0300a2;
        public static final int storyset_item=0x7f0300a3;
        public static final int storyset_lay=0x7f0300a4;
        public static final int subs_header_lay=0x7f0300a5;
        public static final int subscr_plan_row=0x7f0300a6;
        public static final int subscribers_item=0x7f0300a7;
        public static final int subscribers_lay=0x7f0300a8;
        public static final int tab_bar_list_view_header=0x7f0300a9;
        public static final int themes_choice_lay=0x7f0300aa;
        public static final int themes_header=0x7f0300ab;
        public static final int themes_lay=0x7f0300ac;
        public static final int to_do_lay=0x7f0300ad;
        public static final int to_do_tab_bar=0x7f0300ae;
        public static final int too_long_glyph=0x7f0300af;
        public static final int tops_header=0x7f0300b0;
        public static final int turorial_tribunal=0x7f0300b1;
        public static final int tutorial_feed=0x7f0300b2;
        public static final int tutorial_feed_approve=0x7f0300b3;
        public static final int user_list_lay=0x7f0300b4;
        public static final int verdict=0x7f0300b5;
        public static final int web_auth_lay=0x7f0300b6;
        public static final int web_page_lay=0x7f0300b7;
        public static final int working_glyph=0x7f0300b8;
    }

    public static final class integer {
        public static final int google_play_services_version=0x7f0b0000;

        public static final int default_circle_indicator_orientation=0x7f0b0001;
    }

    public static final class id {
        public static final int Helvetica=0x7f070015;
        public static final int HelveticaNeue=0x7f070016;
        public static final int ImageView01=0x7f0701d0;
        public static final int ImageView02=0x7f0701d1;
        public static final int ImageView03=0x7f0701d2;
        public static final int ImageView04=0x7f0701d3;
        public static final int ImageView05=0x7f0701d4;
        public static final int ImageView06=0x7f0701d5;
        public static final int LinearLayout=0x7f0700d8;
        public static final int LinearLayout1=0x7f07009b;
        public static final int account_buttons=0x7f07030f;
        public static final int account_email=0x7f07030e;
        public static final int account_title=0x7f07030d;
        public static final int all_photo_dev=0x7f0702a9;
        public static final int alwaysScroll=0x7f07001d;
        public static final int animator=0x7f07011e;
        public static final int approveProgress=0x7f07015d;
        public static final int approveTape=0x7f07037d;
        public static final int bAdd=0x7f0702f0;
        public static final int bAwesomeSettings=0x7f070267;
        public static final int bCancel=0x7f070032;
        public static final int bClear=0x7f0702ed;
        public static final int bClearHistory=0x7f0700e0;
        public static final int bComments=0x7f07016f;
        public static final int bCrop=0x7f0702cf;
        public static final int bCropCancel=0x7f0702cb;
        public static final int bCropDone=0x7f0702c7;
        public static final int bDel=0x7f0702e8;
        public static final int bDelete=0x7f070129;
        public static final int bDeleteAccount=0x7f07032e;
        public static final int bDialogs=0x7f0701e1;
        public static final int bDone=0x7f070031;
        public static final int bDoneFrame=0x7f0702c6;
        public static final int bDownload=0x7f070235;
        public static final int bDownloadLay=0x7f070234;
        public static final int bEmail=0x7f07022b;
        public static final int bEmailLay=0x7f070229;
        public static final int bFBConnect=0x7f0701bf;
    }
}
