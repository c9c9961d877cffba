package hr.valvidor.dalcamtrap.field;

/**
 * Automatski generirana BuildConfig klasa.
 *
 * Sadrzi konstante kao sto su VERSION_NAME i APPLICATION_ID.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "hr.valvidor.dalcamtrap.field";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.0.19";
}
