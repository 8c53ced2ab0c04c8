package com.solravex.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427358;
        public static int activity_detail = 2131427356;
        public static int activity_search = 2131427359;
        public static int activity_type = 2131427360;
        public static int activity_login = 2131427357;
        public static int fragment_home = 2131427362;
        public static int fragment_profile = 2131427363;
        public static int view_action_user = 2131427381;
        public static int item_doc = 2131427367;
        public static int item_section = 2131427370;
        public static int item_detail_header = 2131427366;
        public static int item_related = 2131427369;
        public static int item_preview = 2131427368;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class id {
        private id() {}
        public static int refresh = 2131230877;
        public static int tabFree = 2131230919;
        public static int tabHot = 2131230920;
        public static int btnSearch = 2131230801;
        public static int tag = 2131230922;
        public static int cover = 2131230813;
        public static int title = 2131230941;
        public static int views = 2131230957;
        public static int rv = 2131230890;
        public static int loading = 2131230856;
        public static int detailTitle = 2131230819;
        public static int detailMeta = 2131230818;
        public static int sectionTitle = 2131230905;
        public static int btnOpenSite = 2131230798;
        public static int btnBuy = 2131230790;
        public static int content = 2131230811;
        public static int chips = 2131230808;
        public static int ext = 2131230830;
        public static int relTitle = 2131230878;
        public static int relViews = 2131230879;
        public static int preview = 2131230873;
        public static int etSearch = 2131230825;
        public static int childScroll = 2131230807;
        public static int childChips = 2131230806;
        public static int boxLogin = 2131230787;
        public static int linkToReg = 2131230852;
        public static int linkToReset = 2131230853;
        public static int lgUname = 2131230846;
        public static int lgUpass = 2131230847;
        public static int btnDoLogin = 2131230792;
        public static int boxReg = 2131230788;
        public static int linkRegBack = 2131230850;
        public static int rgUname = 2131230883;
        public static int rgUpass = 2131230884;
        public static int rgEmail = 2131230882;
        public static int rgCode = 2131230881;
        public static int btnRegCode = 2131230799;
        public static int btnDoReg = 2131230793;
        public static int boxReset = 2131230789;
        public static int linkResetBack = 2131230851;
        public static int rsEmail = 2131230888;
        public static int rsCode = 2131230887;
        public static int btnResetCode = 2131230800;
        public static int rsUpass = 2131230889;
        public static int btnDoReset = 2131230794;
        public static int userBox = 2131230952;
        public static int ivAvatar = 2131230845;
        public static int tvUserName = 2131230946;
        public static int tvVip = 2131230947;
        public static int btnLogout = 2131230797;
        public static int btnFeedback = 2131230795;
        public static int btnCopy = 2131230791;
        public static int navHome = 2131230861;
        public static int navProfile = 2131230862;
        public static int actionAvatar = 2131230759;
        public static int actionLogin = 2131230760;
        public static int loginBox = 2131230857;
        public static int etUname = 2131230826;
        public static int etUpass = 2131230827;
        public static int btnLogin = 2131230796;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }
    public static final class color {
        private color() {}
        public static int bg_gray = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int text_main = 2131034202;
        public static int text_sub = 2131034203;
    }
    public static final class style {
        private style() {}
        public static int Theme_Solravex = 2131624202;
    }
}
