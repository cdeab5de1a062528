package com.sybenex.sdk;

public final class R {
	public static final class anim {
		public static final int slide_left = 2130968596;
		public static final int slide_right = 2130968597;
	}

	public static final class attr {
		public static final int riv_border_color = 2130772219;
		public static final int riv_border_width = 2130772218;
		public static final int riv_corner_radius = 2130772213;
		public static final int riv_corner_radius_bottom_left = 2130772216;
		public static final int riv_corner_radius_bottom_right = 2130772217;
		public static final int riv_corner_radius_top_left = 2130772214;
		public static final int riv_corner_radius_top_right = 2130772215;
		public static final int riv_mutate_background = 2130772220;
		public static final int riv_oval = 2130772221;
		public static final int riv_tile_mode = 2130772222;
		public static final int riv_tile_mode_x = 2130772223;
		public static final int riv_tile_mode_y = 2130772224;
	}

	public static final class color {
	
		public static final int inter_text_color_appname = 2131362007;
		public static final int offerwall_btn_color = 2131362281;
		public static final int offerwall_footer_color = 2131362282;
		public static final int offerwall_img_color_close = 2131362283;
		public static final int offerwall_main_bg = 2131362284;
		public static final int offerwall_txt_bg_color = 2131362285;
		public static final int offerwall_txt_color = 2131362286;
		public static final int offerwall_txt_color_darkblue = 2131362287;
		public static final int offerwall_txt_color_gray = 2131362288;
		public static final int offerwall_txt_color_white = 2131362289;
	}

	public static final class dimen {
		public static final int ic_adattrac_icon_Width = 2131165268;
		public static final int ic_info_icon_width = 2131165269;
		public static final int list_cell_height = 2131165270;
		public static final int list_padding_bottom = 2131165271;
		public static final int list_padding_left = 2131165272;
		public static final int list_padding_right = 2131165273;
		public static final int txt_offer_cat_size = 2131165274;
		public static final int txt_offer_hader_size = 2131165275;
		public static final int txt_offer_name_size = 2131165276;
		public static final int txt_padding_bottom = 2131165277;
		public static final int txt_padding_layout = 2131165278;
		public static final int txt_padding_left = 2131165279;
		public static final int txt_padding_right = 2131165280;
		public static final int txt_padding_top = 2131165281;
	}

	public static final class drawable {
		public static final int ad_cat_size_bg = 2130837579;
		public static final int ad_install_btn_bg = 2130837580;
		public static final int ad_install_btn_bg_round = 2130837581;
		public static final int sybenex_bg = 2130837582;
		public static final int ic_action_close = 2130837652;
		public static final int ic_action_close_round = 2130837653;
		public static final int ic_action_close_square = 2130837654;
		public static final int ic_action_info = 2130837656;
		public static final int ic_adattrac_icon = 2130837658;
		public static final int ic_launcher = 2130837674;
		public static final int ic_offerwall_abs_bg = 2130837676;
		public static final int ic_offerwall_down_arrow = 2130837677;
	}

	public static final class id {
		
		public static final int btn_land_install = 2131427538;
		public static final int btn_offer_install = 2131427597;

		public static final int clamp = 2131427389;
		public static final int img_cancel_view = 2131427540;

		public static final int img_land_icon = 2131427535;
		public static final int img_offerWall_close = 2131427598;
		public static final int img_offer_icon = 2131427592;
		public static final int lin_inter_provider = 2131427539;

		public static final int lin_offerWall_provider = 2131427600;
		public static final int lin_offer_ = 2131427594;
		public static final int list_offerwall = 2131427599;
		public static final int load_more_footer = 2131427546;
		public static final int load_more_progressBar = 2131427548;
		public static final int mirror = 2131427390;
		public static final int repeat = 2131427391;
		public static final int top_line = 2131427547;
		public static final int txt_land_appdiscp = 2131427537;
		public static final int txt_land_appname = 2131427536;
		public static final int txt_offer_category = 2131427595;
		public static final int txt_offer_name = 2131427593;
		public static final int txt_offer_size = 2131427596;
	}

	public static final class layout {
		public static final int interstitial_view_land = 2130903096;
		public static final int load_more_footer = 2130903099;
		public static final int offer_view_cell = 2130903118;
		public static final int offer_view_list = 2130903119;

	}

	public static final class string {
		public static final int ad_offer_abs_hader = 2131034180;
		public static final int ad_offer_btn_install = 2131034181;
		public static final int ad_offer_txt_ad = 2131034182;
		public static final int ad_offer_txt_sybenex = 2131034183;
		public static final int ad_offer_txt_poweredby = 2131034184;
		public static final int ad_provider = 2131034185;
		public static final int app_name = 2131034205;
		public static final int define_roundedimageview = 2131034214;
		public static final int error_internet = 2131034237;
		public static final int error_internet_dis = 2131034238;
		public static final int error_load = 2131034239;
		public static final int error_load_dis = 2131034240;
		public static final int error_loading = 2131034241;
		public static final int error_parsing_data = 2131034251;
		public static final int error_parsing_data_dis = 2131034252;
		public static final int error_server_data = 2131034259;
		public static final int error_server_data_dis = 2131034260;
		public static final int library_roundedimageview_author = 2131034265;
		public static final int library_roundedimageview_authorWebsite = 2131034266;
		public static final int library_roundedimageview_isOpenSource = 2131034267;
		public static final int library_roundedimageview_libraryDescription = 2131034268;
		public static final int library_roundedimageview_libraryName = 2131034269;
		public static final int library_roundedimageview_libraryVersion = 2131034270;
		public static final int library_roundedimageview_libraryWebsite = 2131034271;
		public static final int library_roundedimageview_licenseId = 2131034272;
		public static final int library_roundedimageview_repositoryLink = 2131034273;
		public static final int load_ad_banner = 2131034274;
		public static final int load_ad_banner_dis = 2131034275;
		public static final int load_ad_banner_show = 2131034276;
		public static final int load_ad_banner_show_dis = 2131034277;
		public static final int load_ad_interstitial = 2131034278;
		public static final int load_ad_interstitial_dis = 2131034279;
		public static final int load_ad_interstitial_show = 2131034280;
		public static final int load_ad_interstitial_show_dis = 2131034281;
		public static final int load_ad_offerwall = 2131034282;
		public static final int load_ad_offerwall_dis = 2131034283;
		public static final int load_ad_offerwall_show = 2131034284;
		public static final int load_ad_offerwall_show_dis = 2131034285;
	}

	public static final class styleable  {
		public static final int[] RoundedImageView = new int[] { android.R.attr.scaleType, 2130772213, 2130772214, 2130772215, 2130772216,
				2130772217, 2130772218, 2130772219, 2130772220, 2130772221,
				2130772222, 2130772223, 2130772224 };
		public static final int RoundedImageView_android_scaleType = 0;
		public static final int RoundedImageView_riv_border_color = 7;
		public static final int RoundedImageView_riv_border_width = 6;
		public static final int RoundedImageView_riv_corner_radius = 1;
		public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
		public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
		public static final int RoundedImageView_riv_corner_radius_top_left = 2;
		public static final int RoundedImageView_riv_corner_radius_top_right = 3;
		public static final int RoundedImageView_riv_mutate_background = 8;
		public static final int RoundedImageView_riv_oval = 9;
		public static final int RoundedImageView_riv_tile_mode = 10;
		public static final int RoundedImageView_riv_tile_mode_x = 11;
		public static final int RoundedImageView_riv_tile_mode_y = 12;
	}
}
