package com.tellevik.upbc.cashier;

/**
 * 资源R
 */
public final class R {

    private R() {

    }

    public static final class id {

        private id() {

        }

        public static final int tellevik_fc_tv_amount = 2131231133;

        public static final int tellevik_fc_tv_subject = 2131231137;

        public static final int tellevik_fc_b_pay = 2131231121;

        public static final int tellevik_fc_el_pay_type = 2131231122;

        public static final int tellevik_fc_iv_close = 2131231124;

        public static final int tellevik_fc_tv_busi_mer_name = 2131231134;

        public static final int tellevik_le_iv_icon = 2131231139;

        public static final int tellevik_le_ll_bottom = 2131231140;

        public static final int tellevik_le_ll_list = 2131231141;

        public static final int tellevik_le_tv_text = 2131231142;

        public static final int tellevik_li_iv_icon = 2131231143;

        public static final int tellevik_li_iv_selected = 2131231144;

        public static final int tellevik_li_tv_name = 2131231146;

        public static final int tellevik_li_tv_tag = 2131231147;

        public static final int tellevik_ll_iv_loading = 2131231148;

        public static final int tellevik_da_tv_cancel = 2131231117;

        public static final int tellevik_da_tv_msg = 2131231118;

        public static final int tellevik_da_tv_ok = 2131231119;

        public static final int tellevik_da_tv_title = 2131231120;

        public static final int tellevik_fc_iv_CNY = 2131231123;

        public static final int tellevik_fc_ll_bottom = 2131231125;

        public static final int tellevik_fc_rl = 2131231126;

        public static final int tellevik_fc_rl_amount = 2131231127;

        public static final int tellevik_fc_rl_busi_mer_name = 2131231128;

        public static final int tellevik_fc_rl_order_detail = 2131231129;

        public static final int tellevik_fc_rl_subject = 2131231130;

        public static final int tellevik_fc_rl_top = 2131231131;

        public static final int tellevik_fc_sv_pay_type = 2131231132;

        public static final int tellevik_fc_tv_busi_mer_name_l = 2131231135;

        public static final int tellevik_fc_tv_choose_pay_type = 2131231136;

        public static final int tellevik_fc_tv_subject_l = 2131231138;

        public static final int tellevik_li_rl_name = 2131231145;
    }

    public static final class color {

        private color() {

        }

        public static final int tellevik_disabled = 2131034245;
        public static final int tellevik_error = 2131034246;
        public static final int tellevik_label = 2131034247;
        public static final int tellevik_light_gray = 2131034248;
        public static final int tellevik_primary = 2131034249;
        public static final int tellevik_primary_dark = 2131034250;
        public static final int tellevik_text = 2131034251;
        public static final int tellevik_transparent = 2131034252;
        public static final int tellevik_white = 2131034253;

    }

    public static final class drawable {

        private drawable() {

        }

        public static final int tellevik_button_confirm = 2131165408;
        public static final int tellevik_clickable_layout_cancel = 2131165409;
        public static final int tellevik_clickable_layout_confirm = 2131165410;
        public static final int tellevik_layout_circle_light_gray = 2131165411;
        public static final int tellevik_layout_circle_white = 2131165412;
        public static final int tellevik_layout_panel = 2131165413;
        public static final int tellevik_loading0 = 2131165414;
        public static final int tellevik_loading1 = 2131165415;
        public static final int tellevik_loading2 = 2131165416;
        public static final int tellevik_loading3 = 2131165417;
        public static final int tellevik_loading4 = 2131165418;
        public static final int tellevik_loading5 = 2131165419;
        public static final int tellevik_loading6 = 2131165420;
        public static final int tellevik_loading7 = 2131165421;
        public static final int tellevik_loading_animation = 2131165422;
        public static final int tellevik_tag = 2131165423;
    }

    public static final class mipmap {

        private mipmap() {

        }

        public static final int tellevik_base_arrow = 2131558413;

        public static final int tellevik_base_clear = 2131558414;

        public static final int tellevik_base_close = 2131558415;

        public static final int tellevik_base_loading = 2131558416;

        public static final int tellevik_base_rmb = 2131558417;

        public static final int tellevik_base_search = 2131558418;

        public static final int tellevik_base_selected = 2131558419;

        public static final int tellevik_base_service = 2131558420;

        public static final int tellevik_base_unselected = 2131558421;

        public static final int tellevik_pay_type_alipay = 2131558423;

        public static final int tellevik_pay_type_cuppay = 2131558424;

        public static final int tellevik_pay_type_wxpay = 2131558425;

        public static final int tellevik_cashier_title = 2131558422;
    }

    public static final class style {

        private style() {

        }

        public static final int tellevikCashierAnimStyle = 2131755427;

        public static final int tellevikCashierTheme = 2131755428;

        public static final int tellevikDialogTheme = 2131755429;

        public static final int tellevikLoadingDialogTheme = 2131755430;
    }

    public static final class anim {

        private anim() {

        }

        public static final int tellevik_cashier_dismiss = 2130772015;

        public static final int tellevik_cashier_show = 2130772016;
    }

    public static final class attr {

        private attr() {

        }

        public static final int tellevik_defCount = 2130903293;

        public static final int tellevik_duration = 2130903294;
    }

    public static final class layout {

        private layout() {

        }

        public static final int tellevik_dialog_alert = 2131427439;
        public static final int tellevik_fragment_cashier = 2131427440;
        public static final int tellevik_layout_expandable = 2131427441;
        public static final int tellevik_layout_list_item = 2131427442;
        public static final int tellevik_layout_loading = 2131427443;
    }

    public static final class styleable {

        private styleable() {

        }

        public static final int[] tellevik_ExpandableLayout = {
                R.attr.tellevik_defCount, R.attr.tellevik_duration
        };

        public static final int tellevik_ExpandableLayout_tellevik_defCount = 0;
        public static final int tellevik_ExpandableLayout_tellevik_duration = 1;
    }

    public static final class string {

        private string() {

        }

        public static final int tellevik_app_not_install = 2131689922;
        public static final int tellevik_back = 2131689923;
        public static final int tellevik_busi_mer_name = 2131689924;
        public static final int tellevik_cancel = 2131689925;
        public static final int tellevik_choose_bank = 2131689926;
        public static final int tellevik_choose_pay_type = 2131689927;
        public static final int tellevik_continue_pay = 2131689928;
        public static final int tellevik_empty_bank_list = 2131689929;
        public static final int tellevik_exit_msg = 2131689930;
        public static final int tellevik_hide_other_pay_type = 2131689931;
        public static final int tellevik_loading_msg = 2131689932;
        public static final int tellevik_ok = 2131689933;
        public static final int tellevik_pay = 2131689934;
        public static final int tellevik_pay_complete = 2131689936;
        public static final int tellevik_pay_uncertainty = 2131689937;
        public static final int tellevik_pay_callback = 2131689935;
        public static final int tellevik_search = 2131689938;
        public static final int tellevik_show_other_pay_type = 2131689939;
        public static final int tellevik_subject = 2131689940;
        public static final int tellevik_tips = 2131689943;
        public static final int tellevik_tip1 = 2131689941;
        public static final int tellevik_tip2 = 2131689942;
    }
}
