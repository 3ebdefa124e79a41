package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131099682;
    public static int purple_200 = 2131099740;
    public static int purple_500 = 2131099741;
    public static int purple_700 = 2131099742;
    public static int teal_200 = 2131099755;
    public static int teal_700 = 2131099756;
    public static int white = 2131099761;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230836;
    public static int ic_launcher_foreground = 2131230837;
    public static int img_truckwala_icon = 2131230841;
    public static int img_truckwala_logo = 2131230842;
    public static int truckwala_logo = 2131230762;
    private drawable() {}
  }

  public static final class font {
    public static int inter = 2131296256;
    public static int jetbrains_mono = 2131296257;
    public static int plus_jakarta_sans = 2131296258;
    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755038;
    public static int default_web_client_id = 2131755071;
    public static int email_dispatch_callable_url = 2131755073;
    public static int firestore_database_id = 2131755084;
    public static int gcm_defaultSenderId = 2131755085;
    public static int google_api_key = 2131755089;
    public static int google_app_id = 2131755090;
    public static int google_crash_reporting_api_key = 2131755091;
    public static int google_storage_bucket = 2131755092;
    public static int msg91_functions_base_url = 2131755152;
    public static int nominatim_base_url = 2131755123;
    public static int password_reset_callable_url = 2131755155;
    public static int project_id = 2131755156;
    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 2131820816;
    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int file_paths = 2131951618;
    private xml() {}
  }
}
