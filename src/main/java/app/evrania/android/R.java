package app.evrania.android;

/**
 * Resource identifiers for the Android runtime.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099719;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230915;

    public static int logo_dark = 2131230916;

    public static int logo_light = 2131230917;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131755037;
    public static int welcome_tagline = 2131755294;
    public static int welcome_subtitle = 2131755293;
    public static int welcome_scan_button = 2131755292;
    public static int welcome_manual_toggle = 2131755291;
    public static int manual_event_token = 2131755224;
    public static int manual_alert_title = 2131755223;
    public static int manual_alert_message_format = 2131755222;
    public static int manual_where_find = 2131755227;
    public static int manual_footer_format = 2131755225;
    public static int manual_open_gallery = 2131755226;
    public static int welcome_invalid_qr = 2131755290;
    public static int scanner_nav_title = 2131755241;
    public static int gallery_title = 2131755140;
    public static int language = 2131755144;
    public static int language_english = 2131755145;
    public static int language_greek = 2131755146;
    public static int your_name = 2131755295;
    public static int uploader_name = 2131755286;
    public static int columns = 2131755054;
    public static int reactions = 2131755239;
    public static int comments = 2131755061;
    public static int add_comment = 2131755035;
    public static int comments_sheet_title = 2131755062;
    public static int upload = 2131755263;
    public static int pick_photos = 2131755236;
    public static int upload_title = 2131755285;
    public static int story_your_story = 2131755257;
    public static int save = 2131755240;
    public static int cancel = 2131755046;
    public static int close = 2131755048;
    public static int done = 2131755084;
    public static int notice = 2131755233;
    public static int uploading = 2131755287;
    public static int loading = 2131755164;
    public static int upload_clear_all = 2131755265;
    public static int upload_media_video = 2131755275;
    public static int upload_remove_accessibility = 2131755279;
    public static int upload_status_uploaded = 2131755284;
    public static int upload_status_failed = 2131755283;
    public static int upload_retry = 2131755280;
    public static int upload_discard_title = 2131755269;
    public static int upload_discard_message = 2131755268;
    public static int upload_discard_confirm = 2131755266;
    public static int upload_discard_keep = 2131755267;
    public static int upload_leave_title = 2131755274;
    public static int upload_leave_message = 2131755272;
    public static int upload_leave_confirm = 2131755271;
    public static int upload_leave_stay = 2131755273;
    public static int upload_name_required = 2131755276;
    public static int upload_progress_format = 2131755277;
    public static int upload_ready_format = 2131755278;
    public static int upload_selected_count = 2131755282;
    public static int upload_add_more = 2131755264;
    public static int live_window_none_title = 2131755159;
    public static int live_window_none_body = 2131755158;
    public static int live_window_scheduled_title = 2131755162;
    public static int live_window_scheduled_body = 2131755161;
    public static int live_window_lapsed_title = 2131755157;
    public static int live_window_lapsed_body = 2131755156;
    public static int live_window_opens_at_fallback = 2131755160;
    public static int live_window_countdown_label = 2131755153;
    public static int live_window_countdown_days = 2131755151;
    public static int live_window_countdown_hours = 2131755152;
    public static int live_window_countdown_minutes = 2131755154;
    public static int live_window_countdown_seconds = 2131755155;
    public static int comment_placeholder = 2131755060;
    public static int comment_edit = 2131755058;
    public static int comment_like_accessibility = 2131755059;
    public static int comment_delete = 2131755056;
    public static int comment_delete_confirm_title = 2131755057;
    public static int load_earlier_comments = 2131755163;
    public static int display_name_footer = 2131755083;
    public static int gallery_options = 2131755138;
    public static int image_failed = 2131755141;
    public static int column_one = 2131755051;
    public static int column_two = 2131755053;
    public static int column_three = 2131755052;
    public static int columns_layout_a11y = 2131755055;
    public static int leave_gallery_button_a11y = 2131755147;
    public static int leave_gallery_title = 2131755150;
    public static int leave_gallery_message = 2131755149;
    public static int leave_gallery_confirm = 2131755148;
    public static int no_photos_yet = 2131755231;
    public static int photo_picker_could_not_read = 2131755234;
    public static int photo_picker_unsupported_type = 2131755235;
    public static int gallery_social_bootstrap_failed = 2131755139;
    public static int video_unavailable_title = 2131755289;
    public static int video_unavailable_body = 2131755288;
    public static int no_photos_footer = 2131755230;
    public static int name_min_length_notice = 2131755228;
    public static int story_name_required = 2131755253;
    public static int story_alt = 2131755250;
    public static int story_pick_photo = 2131755254;
    public static int story_name_gate_title = 2131755252;
    public static int story_name_gate_description = 2131755251;
    public static int story_upload_title = 2131755256;
    public static int story_upload_description = 2131755255;
    public static int upload_item_number = 2131755270;
    public static int upload_review_footer = 2131755281;
    public static int camera_permission_rationale = 2131755045;
    public static int scanner_unavailable_title = 2131755243;
    public static int scanner_unavailable_body = 2131755242;
    public static int cant_load_gallery = 2131755047;

    private string() {}
  }

  public static final class style {
    public static int Theme_Evrania = 2131820852;

    private style() {}
  }

}
