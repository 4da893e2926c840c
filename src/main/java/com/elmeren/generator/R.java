package com.elmeren.generator;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int duanxin_default_sms_demo = 2130968576;
    public static int huawei_call_incall = 2130968577;
    public static int huawei_call_incoming = 2130968578;
    public static int ic_arrow_back = 2130968619;
    public static int ic_simulated_phone = 2130968585;
    public static int ic_wechat_login = 2130968586;
    public static int login_app_logo = 2130968587;
    public static int sim_call_add = 2130968601;
    public static int sim_call_laba = 2130968602;
    public static int sim_call_ly = 2130968603;
    public static int sim_call_msg = 2130968604;
    public static int sim_call_persion = 2130968605;
    public static int sim_call_soft = 2130968606;
    public static int sim_call_sp = 2130968607;
    public static int sim_call_stop = 2130968608;
    public static int sim_call_timer = 2130968609;
    public static int sim_call_yy = 2130968610;
    public static int simulated_call_bg_huawei = 2130968611;
    public static int simulated_call_bg_oppo = 2130968612;
    public static int simulated_call_bg_vivo = 2130968613;
    public static int simulated_call_bg_wechat = 2130968614;
    public static int simulated_call_bg_xiaomi = 2130968615;
    public static int sms_generation_example = 2130968616;
    public static int startup_background = 2130968617;
    public static int yanshitu = 2130968618;

    private drawable() {
    }
  }

  public static final class raw {
    public static int call_audio_laoban = 2131296256;
    public static int call_audio_laolao = 2131296257;
    public static int call_audio_nanpengyou = 2131296258;
    public static int call_generation_tutorial = 2131296259;
    public static int sms_generation_tutorial = 2131296260;

    private raw() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131361796;
    public static int call_generation_reminder = 2131361801;
    public static int membership_agreement_h5_url = 2131361860;
    public static int privacy_policy_h5_url = 2131361865;
    public static int sms_default_dialog_body = 2131361870;
    public static int sms_default_dialog_title = 2131361871;
    public static int sms_generation_rules_reminder = 2131361872;
    public static int sms_generation_rules_title = 2131361873;
    public static int sms_usage_reminder = 2131361874;
    public static int user_agreement_h5_url = 2131361895;

    private string() {
    }
  }

  public static final class color {
    public static int startup_window_blue = 2130837510;

    private color() {
    }
  }

  public static final class style {
    public static int Theme_CallRecordGenerator = 2131427336;
    public static int Theme_CallRecordGenerator_Startup = 2131427337;
    public static int Theme_CallRecordGenerator_Wallpaper = 2131427338;

    private style() {
    }
  }
}
