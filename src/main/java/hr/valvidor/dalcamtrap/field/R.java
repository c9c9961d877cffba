package hr.valvidor.dalcamtrap.field;

/**
 * Automatski generirana R (resources) klasa.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130903044;
    public static int ic_launcher_foreground = 2130903045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361795;
  }

  public static final class style {
    private style() {}

    public static int Theme_DALcamtrapField = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131558400;
    public static int network_security_config = 2131558401;
  }
}
