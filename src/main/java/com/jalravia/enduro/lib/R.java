package com.jalravia.enduro.lib;

/**
 * Helper class that has references to resources from included modules.
 */
public final class R {
  private R() {}

  /**
   * Resource IDs for animations.
   */
  public static final class anim {
    private anim() {}
    public static final int fade_in = 2130771996;
  }

  /**
   * Resource IDs for arrays.
   */
  public static final class array {
    private array() {}
    public static final int listArray = 2130903040;
    public static final int listArrayOSM = 2130903041;
    public static final int listColor = 2130903042;
    public static final int listColor2 = 2130903043;
    public static final int listColorValues = 2130903044;
    public static final int listMapBase = 2130903045;
    public static final int listMapBaseValues = 2130903046;
    public static final int listMarkerTextColor = 2130903047;
    public static final int listMarkerTextColorValues = 2130903048;
    public static final int listMarkerType = 2130903049;
    public static final int listMarkerTypeValues = 2130903050;
    public static final int listShowHours = 2130903051;
    public static final int listShowHoursValues = 2130903052;
    public static final int listUnitValues = 2130903053;
    public static final int listUnits = 2130903054;
    public static final int listValues = 2130903055;
    public static final int listValuesOSM = 2130903056;
    public static final int rainbow = 2130903057;
  }

  /**
   * Resource IDs for colors.
   */
  public static final class color {
    private color() {}
    public static final int azure = 2131099677;
    public static final int background = 2131099678;
    public static final int blue = 2131099683;
    public static final int bright_pink = 2131099690;
    public static final int chartreuse = 2131099703;
    public static final int colorAccent = 2131099704;
    public static final int colorActivated = 2131099705;
    public static final int colorBlack = 2131099706;
    public static final int colorDarkGrey = 2131099707;
    public static final int colorGPXTrack2 = 2131099708;
    public static final int colorGPXTrackDH2 = 2131099709;
    public static final int colorLightGray = 2131099710;
    public static final int colorLightGray2 = 2131099711;
    public static final int colorLightGray3 = 2131099712;
    public static final int colorOptionsSeparator = 2131099713;
    public static final int colorPrimaryDark = 2131099714;
    public static final int colorPrimaryShadow = 2131099715;
    public static final int colorProgr = 2131099716;
    public static final int colorRed = 2131099717;
    public static final int colorSemiTransparent = 2131099718;
    public static final int colorSemiTransparent2 = 2131099719;
    public static final int colorSemiTransparentB = 2131099720;
    public static final int colorSemiTransparentW = 2131099721;
    public static final int colorSemiTransparentWhite = 2131099722;
    public static final int colorTextSecondary = 2131099723;
    public static final int colorThumbLight = 2131099724;
    public static final int colorThumbNormal = 2131099725;
    public static final int colorTransparent = 2131099726;
    public static final int colorWhite = 2131099727;
    public static final int cyan = 2131099739;
    public static final int gpx_stats_item = 2131099786;
    public static final int gpx_stats_item_amb = 2131099787;
    public static final int gray_settings_item = 2131099788;
    public static final int green = 2131099789;
    public static final int ic_banner_background = 2131099792;
    public static final int ic_launcher_background = 2131099793;
    public static final int ic_launcher_inv_background = 2131099794;
    public static final int magenta = 2131100401;
    public static final int orange = 2131100624;
    public static final int red = 2131100634;
    public static final int selecteditem = 2131100641;
    public static final int spl_backgrnd = 2131100642;
    public static final int spl_icon = 2131100643;
    public static final int spl_icon1 = 2131100644;
    public static final int spl_icon2 = 2131100645;
    public static final int spring_green = 2131100646;
    public static final int violet = 2131100655;
    public static final int yellow = 2131100656;
  }

  /**
   * Resource IDs for drawables.
   */
  public static final class drawable {
    private drawable() {}
    public static final int baseline_add_circle_outline_24 = 2131230849;
    public static final int baseline_animation_24 = 2131230850;
    public static final int baseline_control_camera_24 = 2131230854;
    public static final int baseline_draw_24 = 2131230856;
    public static final int baseline_explore_24 = 2131230858;
    public static final int baseline_remove_circle_outline_24 = 2131230863;
    public static final int baseline_route_24 = 2131230864;
    public static final int baseline_sensors_24 = 2131230867;
    public static final int baseline_settings_24 = 2131230868;
    public static final int baseline_speed_24 = 2131230869;
    public static final int baseline_start_record_24 = 2131230870;
    public static final int baseline_stop_record_24 = 2131230871;
    public static final int baseline_zoom_in_24 = 2131230872;
    public static final int blue_arrow_drop_up_24 = 2131230876;
    public static final int et_432 = 2131230916;
    public static final int et_432_0 = 2131230917;
    public static final int et_432_1 = 2131230918;
    public static final int et_432_2 = 2131230919;
    public static final int et_icon = 2131230920;
    public static final int et_launcher_foreground_432 = 2131230921;
    public static final int green_arrow_drop_up_24 = 2131230926;
    public static final int ic_mylocation = 2131230962;
    public static final int ic_sound = 2131230971;
    public static final int purple_arrow_drop_up_24 = 2131231062;
    public static final int red_arrow_drop_up_24 = 2131231063;
    public static final int rounded_corner_b = 2131231065;
    public static final int rounded_corner_w = 2131231066;
    public static final int self_arrow_drop_up_24 = 2131231070;
    public static final int shadow_drawable = 2131231071;
    public static final int vector_anim_spl = 2131231083;
    public static final int white_arrow_drop_up_24 = 2131231084;
    public static final int yellow_arrow_drop_up_24 = 2131231085;
  }

  /**
   * Resource IDs for fonts.
   */
  public static final class font {
    private font() {}
    public static final int ocrastd = 2131296256;
    public static final int resbld = 2131296257;
    public static final int resreg = 2131296258;
    public static final int ressq = 2131296259;
  }

  /**
   * Resource IDs for other types.
   */
  public static final class id {
    private id() {}
    public static final int message = 2131362205;
  }

  public static final class layout {
    private layout() {}
    public static final int layout_bs_progress_dialog = 2131558467;
    public static final int switch_layout = 2131558571;
  }

  /**
   * Resource IDs from the Mipmap Folder.
   */
  public static final class mipmap {
    private mipmap() {}
    public static final int ic_beacon = 2131755010;
    public static final int ic_endpath = 2131755011;
    public static final int ic_friend = 2131755012;
    public static final int ic_friend2 = 2131755013;
    public static final int ic_friend2b = 2131755014;
    public static final int ic_friend2g = 2131755015;
    public static final int ic_friend2m = 2131755016;
    public static final int ic_friend2y = 2131755017;
    public static final int ic_friend4 = 2131755018;
    public static final int ic_friend4b = 2131755019;
    public static final int ic_friend4g = 2131755020;
    public static final int ic_friend4m = 2131755021;
    public static final int ic_friend4y = 2131755022;
    public static final int ic_friendb = 2131755023;
    public static final int ic_friendg = 2131755024;
    public static final int ic_friendm = 2131755025;
    public static final int ic_friendy = 2131755026;
    public static final int ic_launcher = 2131755029;
    public static final int ic_launcher_foreground = 2131755030;
    public static final int ic_launcher_inv = 2131755031;
    public static final int ic_launcher_inv_foreground = 2131755032;
    public static final int ic_launcher_inv_round = 2131755033;
    public static final int ic_launcher_round = 2131755034;
    public static final int ic_selfpos = 2131755038;
    public static final int ic_selfpos_w = 2131755039;
    public static final int ic_start_record = 2131755040;
    public static final int ic_startpath = 2131755041;
    public static final int ic_stop_record = 2131755042;
    public static final int ic_tag = 2131755043;
    public static final int ic_tage = 2131755044;
    public static final int ic_tagm = 2131755045;
    public static final int ic_tags = 2131755046;
    public static final int ic_tagss = 2131755047;
    public static final int ic_tagw = 2131755048;
  }

  public static final class raw {
    private raw() {}
    public static final int map_style = 2131886083;
    public static final int map_style_blue = 2131886084;
    public static final int map_style_bluish = 2131886085;
  }

  /**
   * Resource IDs for strings.
   */
  public static final class string {
    private string() {}
    public static final int accept = 2131951645;
    public static final int accessLocation = 2131951646;
    public static final int add = 2131951647;
    public static final int alt = 2131951648;
    public static final int altitude = 2131951649;
    public static final int altitudeDiff = 2131951650;
    public static final int altitudeLong = 2131951651;
    public static final int animation = 2131951655;
    public static final int app_name = 2131951656;
    public static final int apply = 2131951658;
    public static final int arrow = 2131951659;
    public static final int arrownt = 2131951660;
    public static final int as_fast_as_possible = 2131951661;
    public static final int atuZoom = 2131951662;
    public static final int autoRotate = 2131951663;
    public static final int autorecord_switch = 2131951664;
    public static final int autorecord_switchDescr = 2131951665;
    public static final int autostart_switch = 2131951666;
    public static final int autostart_switchDescr = 2131951667;
    public static final int batteryLevel = 2131951670;
    public static final int beacon_hint = 2131951671;
    public static final int beacon_on = 2131951672;
    public static final int beep = 2131951673;
    public static final int blue = 2131951675;
    public static final int bwText = 2131951681;
    public static final int cancel = 2131951699;
    public static final int cant_contain_symb = 2131951700;
    public static final int changeGroupInv = 2131951702;
    public static final int changing_group = 2131951703;
    public static final int choose_the_group = 2131951707;
    public static final int clearTracks = 2131951708;
    public static final int color = 2131951710;
    public static final int coloredText = 2131951711;
    public static final int creatingLink = 2131951733;
    public static final int days = 2131951735;
    public static final int days_ago = 2131951736;
    public static final int defaultGroupWarning = 2131951737;
    public static final int default_it = 2131951738;
    public static final int default_itnt = 2131951739;
    public static final int delete = 2131951741;
    public static final int deleteConf = 2131951742;
    public static final int disclos = 2131951743;
    public static final int disclosure = 2131951744;
    public static final int dismiss = 2131951745;
    public static final int distance = 2131951746;
    public static final int distanceDH = 2131951747;
    public static final int do_not_show_again = 2131951748;
    public static final int donate = 2131951749;
    public static final int editTag = 2131951750;
    public static final int edit_location = 2131951751;
    public static final int exitBtn = 2131951754;
    public static final int exit_text_question = 2131951755;
    public static final int feet = 2131951764;
    public static final int finish = 2131951766;
    public static final int finishRecording = 2131951767;
    public static final int followSelected = 2131951770;
    public static final int fromGroup = 2131951782;
    public static final int general = 2131951784;
    public static final int go_premium = 2131951785;
    public static final int google_maps_key = 2131951789;
    public static final int googleplaysubs = 2131951791;
    public static final int gpsRefrashRate = 2131951792;
    public static final int gps_background_info = 2131951793;
    public static final int gps_delay_descr = 2131951794;
    public static final int gps_is_not_accessible = 2131951795;
    public static final int gps_udpate_delay = 2131951796;
    public static final int gps_warning = 2131951797;
    public static final int green = 2131951798;
    public static final int group_already_exists = 2131951799;
    public static final int group_cant_be_empty = 2131951800;
    public static final int hideBtn = 2131951801;
    public static final int hours = 2131951804;
    public static final int hours_ago = 2131951805;
    public static final int iam = 2131951806;
    public static final int icon_color = 2131951807;
    public static final int icon_text_color = 2131951809;
    public static final int important = 2131951810;
    public static final int in_move = 2131951811;
    public static final int invitation_message = 2131951812;
    public static final int invite = 2131951813;
    public static final int inviteFriends = 2131951814;
    public static final int keepscron_switch = 2131951816;
    public static final int keepscron_switchDescr = 2131951817;
    public static final int kilometers = 2131951818;
    public static final int kmh = 2131951819;
    public static final int kmz = 2131951820;
    public static final int kmzRemoved = 2131951821;
    public static final int kmzVisibility = 2131951822;
    public static final int loadKMZ = 2131951823;
    public static final int loadTrack = 2131951824;
    public static final int load_tiles = 2131951825;
    public static final int loadingTrack = 2131951826;
    public static final int make_public_request = 2131951844;
    public static final int make_public_request_descr = 2131951845;
    public static final int map = 2131951846;
    public static final int map_base = 2131951847;
    public static final int map_base1 = 2131951848;
    public static final int map_base2 = 2131951849;
    public static final int map_type = 2131951851;
    public static final int map_type1 = 2131951852;
    public static final int map_type1OSM = 2131951853;
    public static final int map_type2 = 2131951854;
    public static final int map_type2OSM = 2131951855;
    public static final int map_type3 = 2131951856;
    public static final int map_type3OSM = 2131951857;
    public static final int map_type4 = 2131951858;
    public static final int map_type4OSM = 2131951859;
    public static final int map_type5 = 2131951860;
    public static final int map_type5OSM = 2131951861;
    public static final int map_type6 = 2131951862;
    public static final int map_type6OSM = 2131951863;
    public static final int map_type7 = 2131951864;
    public static final int map_type7OSM = 2131951865;
    public static final int map_type8OSM = 2131951866;
    public static final int map_type9OSM = 2131951867;
    public static final int marker_type = 2131951872;
    public static final int markers = 2131951873;
    public static final int markersTextColor = 2131951874;
    public static final int meters = 2131951897;
    public static final int miles = 2131951898;
    public static final int milesh = 2131951899;
    public static final int min = 2131951900;
    public static final int min_ago = 2131951901;
    public static final int mobile_app_off = 2131951902;
    public static final int mobile_data_warning = 2131951903;
    public static final int moveToast = 2131951906;
    public static final int mult_groups_notallowed = 2131951973;
    public static final int newTag = 2131951980;
    public static final int new_group = 2131951981;
    public static final int new_group_header = 2131951982;
    public static final int next = 2131951983;
    public static final int noShareApp = 2131951984;
    public static final int no_device_connection = 2131951985;
    public static final int no_internet = 2131951986;
    public static final int nothanks = 2131951988;
    public static final int notification = 2131951989;
    public static final int notificationSumm = 2131951990;
    public static final int notificationSumm2 = 2131951991;
    public static final int off = 2131951995;
    public static final int ok = 2131952005;
    public static final int on = 2131952006;
    public static final int onTheMap = 2131952007;
    public static final int once_in = 2131952008;
    public static final int open_settings = 2131952009;
    public static final int optimizedMode = 2131952010;
    public static final int optimizedModeSum = 2131952011;
    public static final int other = 2131952012;
    public static final int playServicesWaring = 2131952018;
    public static final int pleaseWait = 2131952019;
    public static final int pleasetakeamoment = 2131952020;
    public static final int point = 2131952021;
    public static final int points = 2131952022;
    public static final int pointsList = 2131952023;
    public static final int powerSaveMessage = 2131952024;
    public static final int powerSaverWarning = 2131952025;
    public static final int pref_beacon = 2131952026;
    public static final int pref_default_display_name = 2131952027;
    public static final int pref_groupid_display_name = 2131952028;
    public static final int pref_groupid_display_name2 = 2131952029;
    public static final int pref_groupid_display_nameDescr = 2131952030;
    public static final int pref_path = 2131952031;
    public static final int pref_title_display_name = 2131952032;
    public static final int premium_details1 = 2131952034;
    public static final int premium_details3 = 2131952035;
    public static final int premium_details3Descr = 2131952036;
    public static final int premium_details4 = 2131952037;
    public static final int premium_details4Descr = 2131952038;
    public static final int premium_features = 2131952039;
    public static final int prev = 2131952040;
    public static final int publ_gr_cantbeused = 2131952042;
    public static final int publ_gr_descr = 2131952043;
    public static final int purple = 2131952045;
    public static final int random = 2131952046;
    public static final int rate = 2131952047;
    public static final int rateBtn = 2131952048;
    public static final int recordPathWarning = 2131952049;
    public static final int record_on = 2131952050;
    public static final int recording = 2131952051;
    public static final int recording_track = 2131952052;
    public static final int red = 2131952053;
    public static final int redeem = 2131952054;
    public static final int reliableAccuracy = 2131952055;
    public static final int remindmelater = 2131952056;
    public static final int remove = 2131952057;
    public static final int rename = 2131952058;
    public static final int rewarded_ad_btn = 2131952059;
    public static final int rewarded_ad_warn = 2131952060;
    public static final int rotation = 2131952062;
    public static final int round = 2131952063;
    public static final int roundnt = 2131952064;
    public static final int sec = 2131952077;
    public static final int sec_ = 2131952078;
    public static final int sec_ago = 2131952079;
    public static final int select_directory = 2131952080;
    public static final int settings = 2131952085;
    public static final int share = 2131952086;
    public static final int shareDisabled = 2131952087;
    public static final int shareLink = 2131952088;
    public static final int sharePoint = 2131952089;
    public static final int sharedTrackVisibilityToast = 2131952090;
    public static final int sharedVisibilityToast = 2131952091;
    public static final int sharing_location = 2131952092;
    public static final int showHours = 2131952093;
    public static final int show_zoom_ctrl = 2131952094;
    public static final int snippet = 2131952098;
    public static final int spd = 2131952099;
    public static final int speed = 2131952100;
    public static final int speedAvg = 2131952101;
    public static final int speedMax = 2131952102;
    public static final int start = 2131952103;
    public static final int startRecording = 2131952104;
    public static final int subscr_price = 2131952107;
    public static final int subscr_price_descr = 2131952108;
    public static final int subscribe = 2131952109;
    public static final int the_rest_settings_note = 2131952111;
    public static final int time = 2131952112;
    public static final int title = 2131952113;
    public static final int trackData = 2131952115;
    public static final int trackDataRemoved = 2131952116;
    public static final int trackList = 2131952117;
    public static final int trackWasSaved = 2131952118;
    public static final int track_data_folder = 2131952119;
    public static final int track_recordint_hint = 2131952120;
    public static final int transferring_gpx_files_from_wear_os = 2131952121;
    public static final int units = 2131952122;
    public static final int units_type1 = 2131952123;
    public static final int units_type2 = 2131952124;
    public static final int user_manual = 2131952126;
    public static final int vers = 2131952129;
    public static final int visibleGroupTracksLimit = 2131952130;
    public static final int visible_to_group = 2131952131;
    public static final int visible_to_groupTr = 2131952132;
    public static final int waiting_for_gps = 2131952133;
    public static final int white = 2131952135;
    public static final int wrong_folder = 2131952136;
    public static final int wrong_gr_count = 2131952137;
    public static final int wrong_group_length = 2131952138;
    public static final int yellow = 2131952139;
  }

  /**
   * Resource IDs for styles.
   */
  public static final class style {
    private style() {}
    public static final int Dialog = 2132017456;
    public static final int MySwitchTextStyle = 2132017498;
    public static final int NavigationDrawerStyle = 2132017499;
    public static final int Transparent = 2132018043;
  }
}
