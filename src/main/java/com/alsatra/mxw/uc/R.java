package com.alsatra.mxw.uc;

public final class R {
	public static final class anim {
		public static final int anim_left_out = 0x7f040000;
		public static final int loading = 0x7f040001;
		public static final int push_left_in = 0x7f040002;
	}

	public static final class attr {
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f070000;

		public static final int activity_vertical_margin = 0x7f070001;
	}

	public static final class drawable {
		public static final int bg = 0x7f020000;
		public static final int ic_launcher = 0x7f020001;
		public static final int ic_notification_pull = 0x7f020002;
		public static final int ic_notification_status = 0x7f020003;
		public static final int loading_0 = 0x7f020004;
		public static final int loading_1 = 0x7f020005;
		public static final int loading_2 = 0x7f020006;
		public static final int loading_3 = 0x7f020007;
		public static final int uc = 0x7f020008;
	}

	public static final class id {
		public static final int animated = 0x7f080006;
		public static final int cg = 0x7f080009;
		public static final int edit = 0x7f080004;
		public static final int glview = 0x7f080005;
		public static final int icon = 0x7f080000;
		public static final int mBg = 0x7f080007;
		public static final int mBg2 = 0x7f080008;
		public static final int main = 0x7f080003;
		public static final int text = 0x7f080002;
		public static final int title = 0x7f080001;
	}

	public static final class layout {
		public static final int custom_notitfication_layout = 0x7f030000;
		public static final int gl = 0x7f030001;
		public static final int main = 0x7f030002;
	}

	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int cancel_or_login_operation = 0x7f050010;
		public static final int dlg_btn_cancel = 0x7f050007;
		public static final int dlg_btn_done = 0x7f050006;
		public static final int dlg_btn_exit = 0x7f050003;
		public static final int dlg_btn_no = 0x7f05001c;
		public static final int dlg_btn_yes = 0x7f05001b;
		public static final int dlg_error_msg = 0x7f050002;

		public static final int dlg_exit_msg = 0x7f050004;

		public static final int dlg_gprs_net_msg = 0x7f05001e;

		public static final int dlg_please_net_set_msg = 0x7f05001a;
		public static final int dlg_title_alert = 0x7f05001f;
		public static final int dlg_title_error = 0x7f050001;

		public static final int dlg_title_exit = 0x7f050005;
		public static final int guest_formal_login_success = 0x7f05000f;

		public static final int guest_switch_register_success = 0x7f05000e;
		public static final int mode_guest_login = 0x7f05000d;

		public static final int mxw_push_notifacation_title = 0x7f050019;

		public static final int order_submitted = 0x7f050017;
		public static final int order_submitted_and_message_sended = 0x7f050016;

		public static final int pay_but_not_login = 0x7f050012;

		public static final int pay_params_error = 0x7f050018;
		public static final int switch_or_login_fail = 0x7f050011;
		public static final int toast_login_cancel = 0x7f05000b;

		public static final int toast_login_fail = 0x7f05000a;
		public static final int toast_login_success = 0x7f050009;
		public static final int toast_not_guest_login = 0x7f05000c;
		public static final int toast_pay_cancel = 0x7f050015;
		public static final int toast_pay_fail = 0x7f050014;
		public static final int toast_pay_success = 0x7f050013;
		public static final int toast_net_connected = 0x7f05001d;
		public static final int toast_session_invalid = 0x7f050008;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;

		public static final int AppTheme = 0x7f060001;
	}
}
