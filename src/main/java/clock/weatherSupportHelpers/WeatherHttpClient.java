/*
 * Builds weather-server URLs carrying an API key and returns the raw reply bodies. getWeatherData
 * fetches current weather by location ID or by name, searchKeywordForLocations queries the find
 * endpoint, and isServerAvailable tries a test connection and keeps the result for 20 seconds. The
 * availability state is static, so all instances share one cached answer.
 */
package clock.weatherSupportHelpers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WeatherHttpClient {

    public static final String LOG_TAG = "WeatherHttpClient";

    /**
     * Minimum gap between two real availability checks, in milliseconds.
     */
    private static final long MIN_SERVER_AVAILABILITY_CHECK_INTERVAL = 20 * 1000;  //millisekundi su
    private static long lastServerAvailabilityCheckTime = 0;
    private static boolean isServerAvailable = false;



    // The weather server's base; the system property weather.server points it elsewhere.
    private static String SERVER = System.getProperty("weather.server", "https://api.openweathermap.org");
    /**
     * Query text and then APP_ID_PREFIX plus the key are appended; ID 123 with key k gives SERVER
     * + "/data/2.5/weather?id=123&APPID=k" from the ID form below.
     */
    private static String BASE_URL = SERVER + "/data/2.5/weather?q=";
    private static  String BASE_URL_BY_ID = SERVER + "/data/2.5/weather?id=";
    private static String IMG_URL = "https://openweathermap.org/img/w/";
    private static String APP_ID_PREFIX = "&APPID=";


    private static String SEARCH_URL_PREFIX = SERVER + "/data/2.5/find?q=";
    /**
     * Added after the keyword and before the API key.
     */
    private static String SEARCH_URL_SUFIX = "&type=like&mode=json";


    public boolean isServerAvailable() {

        // With a check at t = 0, a call at 15 s returns the cached answer with no network use,
        // while one at 25 s checks again.
        if (System.currentTimeMillis() - lastServerAvailabilityCheckTime < MIN_SERVER_AVAILABILITY_CHECK_INTERVAL) {
            //onda samo vrati ono što je zapisano. ovaj parametar postaje true ako uspe konekcija sa serverom
            return isServerAvailable;
        }

        // Set before the attempt, so a failed check is also cached for 20 seconds.
        lastServerAvailabilityCheckTime = System.currentTimeMillis();

        HttpURLConnection urlConnection = null;
        try {
            URL urlTarget = new URL(SERVER + "/data/2.5/weather?q=abcdefg&type=like&mode=json");
            urlConnection = (HttpURLConnection) urlTarget.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // No request body: output on would turn the GET into a POST.
            urlConnection.setDoOutput(false);
            // Only a connect timeout is set; reading has no timeout here.
            urlConnection.setConnectTimeout(70000);
            // Success means only that the connection opened; the response status is never read.
            urlConnection.connect();
            urlConnection.disconnect();
            isServerAvailable = true;
            return true;
        } catch (Throwable t) {
            Log.i(LOG_TAG, "HttpClient, server nedostupan");
            isServerAvailable = false;
            return false;
        } finally {
            try {
                urlConnection.disconnect();
            }
            catch (Throwable t) {
            }
        }
    }


    /**
     * Returns the body with every line ending in "\r\n", or null if the request fails, the server
     * answers with an error status or the read fails.
     */
    public String getWeatherData(String params, boolean useLocationId, String testAppId) {

        HttpURLConnection con = null;
        InputStream is = null;
        StringBuffer tempBuf = null;

        try {
            //useLocationId: pretraga po ID-u lokacije umesto po nazivu
            String URL_PREFIX = useLocationId ? BASE_URL_BY_ID : BASE_URL;
            // params goes into the URL as given, so the caller must URL-encode it.
            con = (HttpURLConnection) (new URL(URL_PREFIX + params + APP_ID_PREFIX + testAppId)).openConnection();

            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setConnectTimeout(70000);
            con.connect();
            tempBuf = new StringBuffer();

            //citamo kao gusi
            is = con.getInputStream();
            // Decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null)
                tempBuf.append(line + "\r\n");

            is.close(); //uvek zatvaramo streamove
            con.disconnect();

        } catch (Throwable t) {
            // Any failure drops text already read, so a caller gets either a whole body or null.
            tempBuf = null;
            Log.i(LOG_TAG, "HttpClient, getWeatherData, greska kod konekcije. Location: "+params + ", useLocationId: "+ useLocationId);
        } finally {
            try {
                is.close();
            } catch (Throwable t) {
            }
            try {
                con.disconnect();
            }
            catch (Throwable t) {
            }
        }

        if (tempBuf == null) {
            return null;
        }
        else
            return tempBuf.toString();
    }


    public String searchKeywordForLocations(String keyword, String testAppId) {
        URL url;
        URLConnection urlConn = null;
        String searchPatternPrefix = SEARCH_URL_PREFIX;

        try {
            // The keyword is appended as given and must already be URL-encoded.
            url = new URL(searchPatternPrefix + keyword+ SEARCH_URL_SUFIX + APP_ID_PREFIX + testAppId );
            urlConn = url.openConnection();
            urlConn.setRequestProperty("Accept-Charset", "UTF-8");
            // Shorter limits than getWeatherData: 7 s to connect and 11 s to read.
            urlConn.setConnectTimeout(7000);
            urlConn.setReadTimeout(11000);

        }
        catch (MalformedURLException e) {
            // If the URL cannot be built or opened, urlConn stays null and the method returns null
            // below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder result = new StringBuilder();


        try {
            // getResponseCode makes the request; only a 200 reply is read, and any other status
            // returns null.
            if (urlConn != null && ((HttpURLConnection) urlConn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                //citamo kao gusi
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with no separator, unlike getWeatherData, which ends each
                    // line with "\r\n".
                    result.append(line);
                }
                bufferedReader.close();
                return result.toString();
            }
            return null;
        } catch (Exception e) {
            // A failed read is only logged; the method then returns null.
            Log.i(LOG_TAG, "HttpClient, searchKeywordForLocations, greska kod konekcije. keyword: "+keyword );
        } finally {
            if (urlConn != null) {
                ((HttpURLConnection) urlConn).disconnect();
            }
        }

        return null;

    }


}
