package com.cyvilix.v3;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f030002;
        public static int ic_launcher_bg = 0x7f030005;
        public static int purple_200 = 0x7f030008;
        public static int purple_500 = 0x7f030009;
        public static int purple_700 = 0x7f03000a;
        public static int teal_200 = 0x7f03000b;
        public static int teal_700 = 0x7f03000c;
        public static int white = 0x7f03000f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_cyvilix_foreground = 0x7f050007;
        public static int cyvilix_logo = 0x7f050008;
        public static int tv_banner = 0x7f050016;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int add_m3u_connecting = 0x7f0a0000;
        public static int add_m3u_empty = 0x7f0a0001;
        public static int add_m3u_file_read_failed = 0x7f0a0002;
        public static int add_m3u_importing = 0x7f0a0003;
        public static int add_m3u_invalid_url = 0x7f0a0004;
        public static int add_m3u_network_error = 0x7f0a0005;
        public static int add_m3u_no_channels = 0x7f0a0006;
        public static int add_m3u_parsing = 0x7f0a0007;
        public static int add_m3u_reading_file = 0x7f0a0008;
        public static int add_m3u_saving_with_count = 0x7f0a0009;
        public static int add_m3u_server_error = 0x7f0a000a;
        public static int add_xtream_auth_failed = 0x7f0a000b;
        public static int add_xtream_connection_failed = 0x7f0a000c;
        public static int add_xtream_save_failed = 0x7f0a000d;
        public static int add_xtream_verifying = 0x7f0a000e;
        public static int app_name = 0x7f0a0010;
        public static int common_back = 0x7f0a001a;
        public static int common_cancel = 0x7f0a001b;
        public static int common_delete = 0x7f0a001c;
        public static int common_edit = 0x7f0a001d;
        public static int common_hide = 0x7f0a001e;
        public static int common_loading = 0x7f0a001f;
        public static int common_ok = 0x7f0a0020;
        public static int common_pause = 0x7f0a0021;
        public static int common_play = 0x7f0a0022;
        public static int common_refresh = 0x7f0a0023;
        public static int common_retry = 0x7f0a0024;
        public static int common_save = 0x7f0a0025;
        public static int common_search = 0x7f0a0026;
        public static int common_show = 0x7f0a0027;
        public static int common_unnamed = 0x7f0a0028;
        public static int content_back = 0x7f0a0029;
        public static int detail_director = 0x7f0a002b;
        public static int detail_episode_count_format = 0x7f0a002c;
        public static int detail_episode_default = 0x7f0a002d;
        public static int detail_favorite_add = 0x7f0a002e;
        public static int detail_favorite_remove = 0x7f0a002f;
        public static int detail_loading_movie = 0x7f0a0030;
        public static int detail_loading_playlist = 0x7f0a0031;
        public static int detail_loading_series = 0x7f0a0032;
        public static int detail_no_episodes = 0x7f0a0033;
        public static int detail_no_seasons = 0x7f0a0034;
        public static int detail_seasons_failed = 0x7f0a0035;
        public static int detail_seasons_loading = 0x7f0a0036;
        public static int detail_trailer_failed = 0x7f0a0037;
        public static int detail_watch = 0x7f0a0038;
        public static int download_cancel = 0x7f0a0039;
        public static int download_channel_description = 0x7f0a003a;
        public static int download_channel_name = 0x7f0a003b;
        public static int download_status_completed = 0x7f0a003c;
        public static int download_status_downloading = 0x7f0a003d;
        public static int download_status_downloading_pending = 0x7f0a003e;
        public static int download_status_downloading_progress = 0x7f0a003f;
        public static int download_status_failed = 0x7f0a0040;
        public static int download_status_queued = 0x7f0a0041;
        public static int downloads = 0x7f0a0042;
        public static int empty_add_playlist = 0x7f0a0043;
        public static int empty_categories_hidden = 0x7f0a0044;
        public static int empty_category_no_live = 0x7f0a0045;
        public static int empty_category_no_movies = 0x7f0a0046;
        public static int empty_category_no_series = 0x7f0a0047;
        public static int empty_category_search_no_live = 0x7f0a0048;
        public static int empty_category_search_no_movies = 0x7f0a0049;
        public static int empty_category_search_no_series = 0x7f0a004a;
        public static int empty_favorites_live = 0x7f0a004b;
        public static int empty_favorites_series = 0x7f0a004c;
        public static int empty_favorites_vod = 0x7f0a004d;
        public static int empty_no_categories = 0x7f0a004e;
        public static int empty_no_downloads = 0x7f0a004f;
        public static int empty_no_history = 0x7f0a0050;
        public static int empty_no_playlists = 0x7f0a0051;
        public static int empty_search_idle = 0x7f0a0052;
        public static int empty_search_no_results = 0x7f0a0053;
        public static int empty_shelf_no_content = 0x7f0a0054;
        public static int error_generic = 0x7f0a0055;
        public static int error_player_init = 0x7f0a0056;
        public static int error_server_unreachable = 0x7f0a0057;
        public static int error_timeout = 0x7f0a0058;
        public static int external_player_not_found = 0x7f0a0059;
        public static int hero_brand_desc = 0x7f0a005a;
        public static int hero_brand_title = 0x7f0a005b;
        public static int hero_details = 0x7f0a005c;
        public static int hero_explore = 0x7f0a005d;
        public static int hero_watch = 0x7f0a005e;
        public static int home_kicker_brand = 0x7f0a005f;
        public static int home_kicker_continue = 0x7f0a0060;
        public static int home_kicker_new = 0x7f0a0061;
        public static int kicker_foryou = 0x7f0a0064;
        public static int kicker_live = 0x7f0a0065;
        public static int library_search_placeholder = 0x7f0a0066;
        public static int m3u_load_error_generic = 0x7f0a009f;
        public static int m3u_other_group = 0x7f0a00a0;
        public static int manage_local_downloads = 0x7f0a0067;
        public static int mpv_error_av_init = 0x7f0a00a1;
        public static int mpv_error_check_network = 0x7f0a00a2;
        public static int mpv_error_forbidden = 0x7f0a00a3;
        public static int mpv_error_not_found = 0x7f0a00a4;
        public static int mpv_error_nothing_to_play = 0x7f0a00a5;
        public static int mpv_error_playback_init = 0x7f0a00a6;
        public static int mpv_error_unauthorized = 0x7f0a00a7;
        public static int mpv_error_unsupported = 0x7f0a00a8;
        public static int picker_live_categories = 0x7f0a00ab;
        public static int picker_series_categories = 0x7f0a00ac;
        public static int picker_vod_categories = 0x7f0a00ad;
        public static int player_brightness = 0x7f0a00ae;
        public static int player_episode_default_format = 0x7f0a00af;
        public static int player_mpv_recent_logs = 0x7f0a00b0;
        public static int player_next_episode = 0x7f0a00b1;
        public static int player_playback_unavailable = 0x7f0a00b2;
        public static int player_section_audio = 0x7f0a00b3;
        public static int player_section_subtitles = 0x7f0a00b4;
        public static int player_section_video = 0x7f0a00b5;
        public static int player_seek_back_10 = 0x7f0a00b6;
        public static int player_seek_fwd_10 = 0x7f0a00b7;
        public static int player_subtitles = 0x7f0a00b8;
        public static int player_tracks = 0x7f0a00b9;
        public static int player_try_again_later = 0x7f0a00ba;
        public static int player_volume = 0x7f0a00bb;
        public static int playlist_title_history = 0x7f0a00bc;
        public static int playlist_view_history = 0x7f0a00bd;
        public static int resolve_channel_not_found = 0x7f0a00be;
        public static int resolve_episode_not_found = 0x7f0a00bf;
        public static int resolve_movie_not_found = 0x7f0a00c0;
        public static int resolve_player_init_failed = 0x7f0a00c1;
        public static int resolve_playlist_not_found = 0x7f0a00c2;
        public static int row_recent_channels = 0x7f0a00c3;
        public static int row_recent_movies = 0x7f0a00c4;
        public static int row_recent_series = 0x7f0a00c5;
        public static int row_see_all = 0x7f0a00c6;
        public static int screen_downloads = 0x7f0a00c7;
        public static int screen_favorites = 0x7f0a00c8;
        public static int screen_home = 0x7f0a00c9;
        public static int screen_live_tv = 0x7f0a00ca;
        public static int screen_m3u_channels = 0x7f0a00cb;
        public static int screen_movies = 0x7f0a00cc;
        public static int screen_playlists = 0x7f0a00cd;
        public static int screen_search = 0x7f0a00ce;
        public static int screen_series = 0x7f0a00cf;
        public static int screen_settings = 0x7f0a00d0;
        public static int screen_watch_history = 0x7f0a00d1;
        public static int search_min_chars = 0x7f0a00d2;
        public static int search_more_results = 0x7f0a00d3;
        public static int search_no_results_for = 0x7f0a00d4;
        public static int search_type_all = 0x7f0a00d5;
        public static int search_type_live = 0x7f0a00d6;
        public static int settings_active_connection = 0x7f0a00d8;
        public static int settings_adult_filter = 0x7f0a00d9;
        public static int settings_adult_filter_subtitle = 0x7f0a00da;
        public static int settings_card_about = 0x7f0a00db;
        public static int settings_card_content = 0x7f0a00dc;
        public static int settings_card_library = 0x7f0a00dd;
        public static int settings_card_player = 0x7f0a00de;
        public static int settings_card_playlist_info = 0x7f0a00df;
        public static int settings_card_server = 0x7f0a00e0;
        public static int settings_card_stats = 0x7f0a00e1;
        public static int settings_card_subscription = 0x7f0a00e2;
        public static int settings_days_left = 0x7f0a00e3;
        public static int settings_expired = 0x7f0a00e4;
        public static int settings_expires_today = 0x7f0a00e5;
        public static int settings_github_label = 0x7f0a00e6;
        public static int settings_github_subtitle = 0x7f0a00e7;
        public static int settings_library_downloads = 0x7f0a00e8;
        public static int settings_library_downloads_subtitle = 0x7f0a00e9;
        public static int settings_library_history = 0x7f0a00ea;
        public static int settings_library_history_subtitle = 0x7f0a00eb;
        public static int settings_live_count = 0x7f0a00ec;
        public static int settings_loading_info = 0x7f0a00ed;
        public static int settings_max_connection = 0x7f0a00ee;
        public static int settings_name = 0x7f0a00ef;
        public static int settings_password = 0x7f0a00f0;
        public static int settings_player_bg = 0x7f0a00f1;
        public static int settings_player_bg_subtitle = 0x7f0a00f2;
        public static int settings_player_long_press = 0x7f0a00f3;
        public static int settings_player_long_press_subtitle = 0x7f0a00f4;
        public static int settings_re_download = 0x7f0a00f5;
        public static int settings_series_count = 0x7f0a00f6;
        public static int settings_server = 0x7f0a00f7;
        public static int settings_subscription_status = 0x7f0a00f8;
        public static int settings_subscription_unknown = 0x7f0a00f9;
        public static int settings_unknown_error = 0x7f0a00fa;
        public static int settings_unlimited = 0x7f0a00fb;
        public static int settings_unlimited_or_unknown = 0x7f0a00fc;
        public static int settings_user = 0x7f0a00fd;
        public static int settings_version = 0x7f0a00fe;
        public static int settings_vod_count = 0x7f0a00ff;
        public static int shelf_continue_watching = 0x7f0a0100;
        public static int shelf_recently_added = 0x7f0a0101;
        public static int subtitle_background = 0x7f0a0106;
        public static int subtitle_delay_seconds = 0x7f0a0107;
        public static int subtitle_font_size = 0x7f0a0108;
        public static int subtitle_italic = 0x7f0a0109;
        public static int subtitle_outline = 0x7f0a010a;
        public static int subtitle_sheet_title = 0x7f0a010b;
        public static int sync_categories = 0x7f0a010d;
        public static int sync_clearing = 0x7f0a010e;
        public static int sync_list_preparing = 0x7f0a010f;
        public static int sync_live = 0x7f0a0110;
        public static int sync_movies = 0x7f0a0111;
        public static int sync_persisting = 0x7f0a0112;
        public static int sync_preparing = 0x7f0a0113;
        public static int sync_series = 0x7f0a0114;
        public static int track_index = 0x7f0a0119;
        public static int track_off = 0x7f0a011a;
        public static int xtream_error_decoding = 0x7f0a011b;
        public static int xtream_error_invalid_url = 0x7f0a011c;
        public static int xtream_error_network = 0x7f0a011d;
        public static int xtream_error_server = 0x7f0a011e;
        public static int zap_categories = 0x7f0a011f;
        public static int zap_category = 0x7f0a0120;
        public static int zap_channels_count = 0x7f0a0121;
        public static int zap_epg = 0x7f0a0122;
        public static int zap_epg_none = 0x7f0a0123;
        public static int zap_favorite = 0x7f0a0124;
        public static int zap_fullscreen = 0x7f0a0125;
        public static int zap_info = 0x7f0a0126;
        public static int zap_reconnect = 0x7f0a0127;
        public static int zap_search_channel = 0x7f0a0128;
    }

    public static final class style {
        private style() {}

        public static int Theme_CyviLix = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;
        public static int update_file_paths = 0x7f0d0003;
    }

}
