package com.alvotro.tablet;

/**
 * Symbolic resource IDs.
 */
public final class R {
  private R() {}

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131492864;
    public static int network_security_config = 2131492865;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131296257;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    public static int ic_launcher_round = 2131230722;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 2130968582;
    public static int ic_launcher_with_tab = 2130968583;
    public static int logo_bf = 2130968584;
    public static int logo_bf_tab = 2130968585;
  }
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2130837508;
  }
}
