package appBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qis.QISManager;

/**
 * Utility class which loads and returns the application version. The version is set from the `appversion.properties`
 * file. At runtime the application number is accessible via the getAppVersion() method
 */
public class AppVersion
{
  /**
   * Accepts an optional leading "v" in either case and captures only major.minor. Any patch number
   * or suffix is ignored. For example, "v2.1.3-beta" gives "2.1".
   */
  public static final Pattern QIS_VERSION_NUMBER_PATTERN = Pattern.compile ("v?(?<majorMinorNumber>\\d+\\.\\d+)(\\.\\d+)?.*", Pattern.CASE_INSENSITIVE);

  // data members
  private final String appVersion;
  private final String expectedQisVersion;
  private final String appName = "Elsano Power Studio";

  private static AppVersion instance;

  private final double majorAsDouble;

  /**
   * Private constructor for singleton pattern.
   */
  private AppVersion()
  {
    // The leading slash resolves the resource from the classpath root, not relative to this
    // package.
    String propertiesFileName = "/appBase/appversion.properties";

    Properties properties = new Properties();
    try (InputStream inputStream = AppVersion.class.getResourceAsStream(propertiesFileName))
    {
      // If the resource is missing, the stream is null and load throws NullPointerException, which
      // the IOException handler below does not catch.
      properties.load(inputStream);
      // Both keys must be present, because getProperty returns null for an absent key and trim
      // would then throw.
      appVersion = properties.getProperty("app.version").trim();
      expectedQisVersion = properties.getProperty("app.expected.qis.version").trim();

      // attempt to extract the major and minor version numbers from the app version
      // e.g. "2.1.0" => 2.1
      Matcher matcher = QIS_VERSION_NUMBER_PATTERN.matcher (appVersion);

      if (matcher.matches())
      {
        // The group is always digits.digits, so this parse cannot fail. For example, "2.1.0" gives
        // 2.1.
        majorAsDouble = Double.parseDouble (matcher.group ("majorMinorNumber"));
      }
      else
      {
        // This is the sentinel that majorVersionNumber returns when appVersion has no major.minor
        // prefix.
        majorAsDouble = -1.0;
      }
    }
    catch (IOException e)
    {
      // On failure, instance stays null, so the next getInstance call tries to load the file
      // again.
      throw new RuntimeException(e);
    }
  }

  /**
   * Accessor for the singleton instance.
   *
   * @return the singleton instance.
   */
  public static synchronized AppVersion getInstance()
  {
    // Synchronization makes sure concurrent first calls build only one instance.
    if (instance == null)
    {
      instance = new AppVersion();
    }
    return instance;
  }

  /**
   * Retrieves the version of the application.
   *
   * @return the application version number as a String
   */
  public static String getAppVersion()
  {
    return AppVersion.getInstance().appVersion;
  }

  /**
   * Gets the qualified application version, which includes a prefix 'v' followed by the app version.
   *
   * @return the qualified application version as a String
   */
  public static String getQualifiedAppVersion()
  {
    return "v" + getAppVersion();
  }

  /**
   * Retrieves the name of the application.
   *
   * @return the name of the application as a String.
   */
  public static String getAppName()
  {
    // This forces the properties to load, so a missing or bad properties file fails here too, even
    // though the name is a constant.
    Objects.requireNonNull(AppVersion.getInstance());
    return "Elsano Power Studio";
  }

  /**
   * Returns the name of the application as a Filename safe string, by replacing spaces with the provided character.
   *
   * @param replaceSpaceWith the character to use as the replacement for spaces
   * @return the application name as a Filename safe string
   */
  public static String getAppNameAsFileName(String replaceSpaceWith)
  {
    Objects.requireNonNull(AppVersion.getInstance());
    return "Elsano Power Studio".replace(" ", replaceSpaceWith);
  }

  /**
   * Returns the QIS version.
   * <p>
   * Uses the version reported by the QIS server, with the "v" stripped out.
   *
   * @return the QIS version a string. If no QIS server is available, will return empty.
   */
  public static String qisVersion()
  {
    String qis_version = "";

    if ( QISManager.getInstance().getQISIOServer() != null )
    {
      qis_version = QISManager.getInstance().getQISIOServerBlocking().getVersion();
      // This removes every "v", not just a prefix. For example, "v1.45 " gives "1.45".
      qis_version = qis_version.replace("v","").trim();
    }

    return qis_version;
  }

  /**
   * {@code static getter} method for {@code expectedQisVersion}.
   *
   * @return the expected QIS version.
   */
  public static String getExpectedQisVersion()
  {
    return AppVersion.getInstance().expectedQisVersion;
  }

  /**
   * Accessor for {@code majorAsDouble}.
   *
   * @return the major and minor version number as a double, or -1.0 if it could not be parsed.
   */
  public static double majorVersionNumber() { return AppVersion.getInstance().majorAsDouble; }
}
