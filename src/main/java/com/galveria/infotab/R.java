package com.galveria.infotab;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131034200;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427331;
        public static int catalog_last_checked = 2131427339;
        public static int catalog_loading = 2131427340;
        public static int catalog_retry = 2131427341;
        public static int catalog_unavailable = 2131427342;
        public static int catalog_update_pending = 2131427343;
        public static int certificate_close = 2131427344;
        public static int certificate_pdf_size = 2131427345;
        public static int home_caption = 2131427403;
        public static int home_demo_content = 2131427404;
        public static int home_heading = 2131427405;
        public static int home_quick_sections = 2131427406;
        public static int home_source_date = 2131427407;
        public static int home_update_available = 2131427408;
        public static int home_updates = 2131427409;
        public static int install_file_invalid = 2131427412;
        public static int install_not_available = 2131427413;
        public static int install_permission_denied = 2131427414;
        public static int library_all = 2131427415;
        public static int library_cached_file = 2131427416;
        public static int library_cancel = 2131427417;
        public static int library_caption = 2131427418;
        public static int library_document_date = 2131427419;
        public static int library_downloading = 2131427420;
        public static int library_edition = 2131427421;
        public static int library_edition_missing = 2131427422;
        public static int library_empty = 2131427423;
        public static int library_error_catalog = 2131427424;
        public static int library_error_file = 2131427425;
        public static int library_error_network = 2131427426;
        public static int library_error_render = 2131427427;
        public static int library_error_space = 2131427428;
        public static int library_error_storage = 2131427429;
        public static int library_error_unavailable = 2131427430;
        public static int library_file_details = 2131427431;
        public static int library_image = 2131427432;
        public static int library_less = 2131427433;
        public static int library_loading = 2131427434;
        public static int library_more = 2131427435;
        public static int library_next = 2131427436;
        public static int library_no_results = 2131427437;
        public static int library_number = 2131427438;
        public static int library_open = 2131427439;
        public static int library_page = 2131427440;
        public static int library_page_loading = 2131427441;
        public static int library_previous = 2131427442;
        public static int library_published = 2131427443;
        public static int library_refresh = 2131427444;
        public static int library_retry = 2131427445;
        public static int library_saved = 2131427446;
        public static int library_saved_checking = 2131427447;
        public static int library_search = 2131427448;
        public static int library_selection_changed = 2131427449;
        public static int library_source = 2131427450;
        public static int library_title = 2131427451;
        public static int library_verified = 2131427452;
        public static int library_zoom_in = 2131427453;
        public static int library_zoom_out = 2131427454;
        public static int library_zoom_reset = 2131427455;
        public static int media_back = 2131427523;
        public static int media_change_source = 2131427524;
        public static int media_connect = 2131427525;
        public static int media_current_document = 2131427526;
        public static int media_current_url = 2131427527;
        public static int media_demo = 2131427528;
        public static int media_document_failed = 2131427529;
        public static int media_document_help = 2131427530;
        public static int media_home = 2131427531;
        public static int media_https_label = 2131427532;
        public static int media_invalid_url = 2131427533;
        public static int media_loading = 2131427534;
        public static int media_local_demo = 2131427535;
        public static int media_next_doctor = 2131427536;
        public static int media_no_override = 2131427537;
        public static int media_no_version = 2131427538;
        public static int media_not_connected = 2131427539;
        public static int media_not_connected_description = 2131427540;
        public static int media_offline_note = 2131427541;
        public static int media_pick_document = 2131427542;
        public static int media_playback_error = 2131427543;
        public static int media_playback_error_description = 2131427544;
        public static int media_retry = 2131427545;
        public static int media_save_failed = 2131427546;
        public static int media_save_url = 2131427547;
        public static int media_settings_description = 2131427548;
        public static int media_source_settings = 2131427549;
        public static int media_url_help = 2131427550;
        public static int media_url_help_debug = 2131427551;
        public static int media_use_catalog = 2131427552;
        public static int ui_about = 2131427568;
        public static int ui_about_caption = 2131427569;
        public static int ui_address = 2131427570;
        public static int ui_all_directions = 2131427571;
        public static int ui_all_prices = 2131427572;
        public static int ui_back = 2131427573;
        public static int ui_branches = 2131427574;
        public static int ui_certificates = 2131427575;
        public static int ui_choose_service = 2131427576;
        public static int ui_clinic_contacts_pending = 2131427577;
        public static int ui_clinic_demo_note = 2131427578;
        public static int ui_clinic_info = 2131427579;
        public static int ui_clinic_logo = 2131427580;
        public static int ui_close_photo = 2131427581;
        public static int ui_coming_materials = 2131427582;
        public static int ui_configure_video = 2131427583;
        public static int ui_continue = 2131427584;
        public static int ui_demo = 2131427585;
        public static int ui_demo_note = 2131427586;
        public static int ui_demo_price_date = 2131427587;
        public static int ui_demo_prices_note = 2131427588;
        public static int ui_demo_prices_title = 2131427589;
        public static int ui_direction_services = 2131427590;
        public static int ui_directions = 2131427591;
        public static int ui_doctor_demo = 2131427592;
        public static int ui_doctor_photo_later = 2131427593;
        public static int ui_doctor_profile = 2131427594;
        public static int ui_doctor_treatments = 2131427595;
        public static int ui_doctors = 2131427596;
        public static int ui_doctors_caption = 2131427597;
        public static int ui_doctors_intro = 2131427598;
        public static int ui_empty_caption = 2131427599;
        public static int ui_empty_title = 2131427600;
        public static int ui_experience = 2131427601;
        public static int ui_explore_treatment = 2131427602;
        public static int ui_featured = 2131427603;
        public static int ui_filter_prices = 2131427604;
        public static int ui_free = 2131427605;
        public static int ui_gallery = 2131427606;
        public static int ui_home = 2131427607;
        public static int ui_hours = 2131427608;
        public static int ui_image_loading = 2131427609;
        public static int ui_image_number = 2131427610;
        public static int ui_image_ready = 2131427611;
        public static int ui_image_unavailable = 2131427612;
        public static int ui_licenses = 2131427613;
        public static int ui_link_unavailable = 2131427614;
        public static int ui_meet_doctor = 2131427615;
        public static int ui_next_prices = 2131427616;
        public static int ui_no_prices = 2131427617;
        public static int ui_not_found = 2131427618;
        public static int ui_not_found_caption = 2131427619;
        public static int ui_open_profile = 2131427620;
        public static int ui_open_source = 2131427621;
        public static int ui_open_video = 2131427622;
        public static int ui_phone = 2131427623;
        public static int ui_photo_fullscreen = 2131427624;
        public static int ui_price_date = 2131427625;
        public static int ui_price_from = 2131427626;
        public static int ui_price_plan_note = 2131427627;
        public static int ui_price_plan_title = 2131427628;
        public static int ui_price_request = 2131427629;
        public static int ui_price_source_notice = 2131427630;
        public static int ui_prices = 2131427631;
        public static int ui_prices_caption = 2131427632;
        public static int ui_prices_for_service = 2131427633;
        public static int ui_prices_intro = 2131427634;
        public static int ui_prices_short = 2131427635;
        public static int ui_promotions = 2131427636;
        public static int ui_promotions_notice = 2131427637;
        public static int ui_ready_materials = 2131427638;
        public static int ui_refresh = 2131427639;
        public static int ui_refreshing = 2131427640;
        public static int ui_return_treatment = 2131427641;
        public static int ui_saved_materials = 2131427642;
        public static int ui_sections = 2131427643;
        public static int ui_see_prices = 2131427644;
        public static int ui_source_notice = 2131427645;
        public static int ui_staff = 2131427646;
        public static int ui_steps = 2131427647;
        public static int ui_steps_caption = 2131427648;
        public static int ui_treatment = 2131427649;
        public static int ui_updated_at = 2131427650;
        public static int ui_useful_links = 2131427651;
        public static int ui_video_collection_intro = 2131427652;
        public static int ui_video_draft_caption = 2131427653;
        public static int ui_video_material = 2131427654;
        public static int ui_video_not_ready = 2131427655;
        public static int ui_video_ready_caption = 2131427656;
        public static int ui_video_short = 2131427657;
        public static int ui_videos = 2131427658;
        public static int ui_videos_caption = 2131427659;
        public static int ui_watch_video = 2131427660;
        public static int ui_website = 2131427661;
        public static int ui_website_materials = 2131427662;
        public static int ui_website_price_date = 2131427663;
        public static int ui_welcome = 2131427664;
        public static int ui_welcome_caption = 2131427665;
        public static int ui_work_materials = 2131427666;
        public static int update_available = 2131427667;
        public static int update_cancel = 2131427668;
        public static int update_check = 2131427669;
        public static int update_checking = 2131427670;
        public static int update_current = 2131427671;
        public static int update_current_version = 2131427672;
        public static int update_download = 2131427673;
        public static int update_downloading = 2131427674;
        public static int update_incompatible = 2131427675;
        public static int update_install = 2131427676;
        public static int update_install_note = 2131427677;
        public static int update_invalid_file = 2131427678;
        public static int update_materials_action = 2131427679;
        public static int update_permission_action = 2131427680;
        public static int update_permission_note = 2131427681;
        public static int update_ready = 2131427682;
        public static int update_retry_download = 2131427683;
        public static int update_storage_failed = 2131427684;
        public static int update_storage_full = 2131427685;
        public static int update_title = 2131427686;
        public static int update_unavailable = 2131427687;
        public static int updates_materials_caption = 2131427688;
        public static int updates_materials_title = 2131427689;
        public static int updates_page_title = 2131427690;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_InfoTab = 2131492905;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131623936;
        public static int update_file_paths = 2131623937;
    }
}
