package appBase;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import properties.ConfigManager;

/**
 * Asks the update location (the update.check.url setting) for the latest version: a text whose
 * first line is the version number, e.g. "1.2.0".
 */
class LatestVersion
{
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /** What the update location answered. */
    record Result(String url, String latestVersion, String error)
    {
        boolean isError()
        {
            return error != null;
        }

        /** True when the latest version is newer than this build's version. */
        boolean isNewer()
        {
            return !isError() && compareVersions(latestVersion, AppVersion.getAppVersion()) > 0;
        }
    }

    private LatestVersion()
    {
    }

    /** Blocks for up to a few seconds; call off the FX thread. */
    static Result check()
    {
        String url = ConfigManager.getInstance().getAppConfigManager().getUpdateCheckUrl();
        if (url == null || url.isBlank())
        {
            return new Result(url, null, "No update location is set.");
        }
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build())
        {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim())).timeout(TIMEOUT).GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200)
            {
                return new Result(url, null, "The update location answered with status " + response.statusCode() + ".");
            }
            String latest = response.body().strip().lines().findFirst().orElse("").strip().replaceFirst("^[vV]", "");
            if (!latest.matches("\\d+(\\.\\d+)*"))
            {
                return new Result(url, null, "The update location did not answer with a version number.");
            }
            return new Result(url, latest, null);
        }
        catch (IOException | IllegalArgumentException e)
        {
            return new Result(url, null, "The update location could not be reached (" + e.getClass().getSimpleName()
                                         + (e.getMessage() != null ? ": " + e.getMessage() : "") + ").");
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return new Result(url, null, "The update check was interrupted.");
        }
    }

    /** Compares dotted version numbers part by part ("1.10" is newer than "1.9"; "1.2" equals "1.2.0"). */
    static int compareVersions(String a, String b)
    {
        String[] pa = a.replaceFirst("^[vV]", "").split("[.-]");
        String[] pb = b.replaceFirst("^[vV]", "").split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            int byPart = Long.compare(part(pa, i), part(pb, i));
            if (byPart != 0)
            {
                return byPart;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i)
    {
        if (i >= parts.length)
        {
            return 0;
        }
        try
        {
            return Long.parseLong(parts[i]);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
