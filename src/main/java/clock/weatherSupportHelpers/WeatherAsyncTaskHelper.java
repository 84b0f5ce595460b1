/*
 * Fetches weather or location search results in the background and saves them to the "AppPrefs"
 * preferences. Each construction may start a JSONWeatherTask, which reads the operation, location
 * ID and temperature scale from preferences, calls WeatherHttpClient, parses the reply and, on the
 * main thread, stores the result and calls the listener. The key list, preferences, running task
 * and start-time gate are static, so every instance shares them and a new task cancels the one
 * before it.
 */
package clock.weatherSupportHelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import clock.Constants;
import clock.R;
import clock.activities.MainActivity;
import clock.fragments.WeatherSettingsFragment;
import clock.models.LocationSearchResults;
import clock.models.Weather;
import clock.parsers.JSONWeatherParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class WeatherAsyncTaskHelper {

    /**
     * Text for a keyword search; it is read only when the stored operation is not the
     * selected-location one.
     */
    public static String searchString;
    /**
     * When set, the next online construction writes placeholder values and lets a new task start
     * at once.
     */
    public static boolean shouldClearWeatherInfo = false;

    private Context context;
    private RefreshInterface mListener = null;

    public static final String LOG_TAG = "WeatherAsyncTaskHelper";

    private static SharedPreferences prefs;
    /**
     * Together with lastStartTime this limits selected-location fetches to one per 60 seconds
     * across all instances.
     */
    private static boolean isAsyncTaskAlreadyStarted = false;  //MORA BITI STATIC
    private static long lastStartTime = 0; //MORA BITI STATIC

    private static JSONWeatherTask taskInstance;
    private static List<String> apiAppIdsList; //MORA BITI STATIC


    public interface RefreshInterface {
        void OnRefreshFinish(Context context);
    }


    public WeatherAsyncTaskHelper(Context ctx, RefreshInterface listener) {

        initWeatherAsyncTaskHelper(ctx, listener);
    }


    private void initWeatherAsyncTaskHelper(Context ctx, RefreshInterface listener) {
        this.context = ctx;

        //postavimo sve API ID-eve iz vrednosti zapisanog u xml file –u u listu.
        if (apiAppIdsList == null) {
            // Loaded and shuffled once per process, so each run tries the API keys in a different
            // order.
            apiAppIdsList = new ArrayList<> (Arrays.asList(context.getResources().getStringArray(R.array.api_app_ids) ));
            //mešamo ID-eve
            Collections.shuffle(apiAppIdsList);
        }


        if (!MainActivity.isOnline(context)) {
            // Offline returns before prefs is set, so the clear flag stays set for the next call
            // and no listener is kept.
            return;
        }

        prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        if (shouldClearWeatherInfo){
            storeNoWeatherInfo();
            shouldClearWeatherInfo = false;
            isAsyncTaskAlreadyStarted = false;  //ovime omogucimo da se uradi ponovo startovanje asynktaska
        }



        //ako prođe 1m od starta, smatramo da je prethodni task završen.
        //u svim drugim slučajevima
        //kreće nova konekcija iako je bila stara konekcija aktivna ali ne duže od 1m.
        if (System.currentTimeMillis() > lastStartTime + 60 * 1000) {
            // A task started over a minute ago no longer blocks a new one; at lastStartTime 0 the
            // first call always passes.
            isAsyncTaskAlreadyStarted = false;
        }




        // Keyword searches start a task even inside the 60-second window; only selected-location
        // fetches are held back.
        if  (!isAsyncTaskAlreadyStarted ||  prefs.getInt("WeatherOperation", Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER) != Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER) {
            lastStartTime = System.currentTimeMillis();
            isAsyncTaskAlreadyStarted = true;
            this.mListener = listener;

            String cityLookupString = "";
            int operation = prefs.getInt("WeatherOperation", Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER);

                // 1 = pretraga po ID-u lokacije
                if (operation == Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER) {
                    // With no stored ID this yields "-1", which is still non-empty and is sent to
                    // the server.
                    cityLookupString = "" + prefs.getInt("LocationID", -1);
                } else {
                    // With no search text the lookup string stays empty; the task then sends no
                    // request and returns null.
                    if (searchString != null) {
                        cityLookupString = searchString;  //ovo je zapisano na ovom javnom mestu
                    }
                }

            if (taskInstance != null) {
                // A cancelled AsyncTask does not run onPostExecute, so only the newest task stores
                // results.
                taskInstance.cancel(true);
                taskInstance = null;
            }

            JSONWeatherTask  jsonTask = new JSONWeatherTask();
            jsonTask.localString = cityLookupString;
            taskInstance = jsonTask;  //čuvamo tekuću instancu da bismo je poništili ako hoćemo u nekom drugom refreshList-u
            taskInstance.execute(new String[] { cityLookupString });
        }
    }


    private void storeWeatherInfo(Weather weather) {

        // A reply without a location is treated like a failed fetch and gets placeholders.
        if (weather == null || weather.location == null) {
            storeNoWeatherInfo();
        } else {
            storeCorrectWeatherInfo(weather);
        }

    }

    private void storeCorrectWeatherInfo(Weather weather) {
        float currentTempFloat = weather.temperature.getTemp();
        String currentTempString;
        // "F" in any case selects Fahrenheit; any other value or no value gives Celsius. For
        // example, 293.15 K is stored as "20°C" or "68°F".
        if (prefs.getString("TemperatureScale", "").equalsIgnoreCase("F")) {
            currentTempString = String.valueOf(Math.round(kelvinToFahrenheit(currentTempFloat))) + "\u00b0F";
        } else {
            currentTempString = String.valueOf(Math.round(kelvinToCelsius(currentTempFloat))) + "\u00b0C";
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The update time and raw Kelvin value are written only here, so a failed fetch leaves the
        // last good ones in place.
        editor.putLong("LastWeatherUpdateTime", System.currentTimeMillis());
        editor.putFloat("TemperatureValueFloat", currentTempFloat);
        editor.putString("TemperatureValueString", currentTempString);
        editor.putString("WeatherIcon", "_" + weather.currentCondition.getIcon());
        editor.apply();
    }

    private void storeNoWeatherInfo() {

        String currentTempString;
        if (prefs.getString("TemperatureScale", "").equalsIgnoreCase("F")) {
            // Placeholders replace only the text and icon; the time and float value are kept.
            currentTempString = "--\u00b0F";
        } else {
            currentTempString =  "--\u00b0C";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TemperatureValueString", currentTempString);
        editor.putString("WeatherIcon", "");
        editor.apply();

    }

    public static float kelvinToCelsius(float temp) {
        return (float) (temp - 273.15);
    }

    public static float kelvinToFahrenheit(float temp) {
        // 293.15 K gives (293.15 - 273.15) * 1.8 + 32 = 68.
        return (float) ((temp - 273.15) * 1.8f + 32);
    }


    //**************************************************************************
    //***********************  internal class  *********************************
    //**************************************************************************

    public class JSONWeatherTask  extends AsyncTask<String, Void, Object> {

        private int currentOperation;
        String localString;

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        protected Object doInBackground(String... params)
        {
            // Read again on the background thread, so a change since the lookup string was built
            // decides which request is made.
            currentOperation = prefs.getInt("WeatherOperation", Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER);

            //cisto za uverenje
            String encodedSearchString;
            try {
                // Encoded because the HTTP client appends the value to the URL as it is; "New
                // York" becomes "New+York".
                encodedSearchString = URLEncoder.encode(params[0], "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                encodedSearchString = URLEncoder.encode(params[0]);
            }

            // Tries the shuffled keys in turn, moving to the next key only after a JSONException.
            for  (int i = 0; i < apiAppIdsList.size(); i++) {

                String testAppId = apiAppIdsList.get(i);  //api ključ koji prvi pokušava

                boolean tryNextIfExceptionHasHappen = false;
                try
                {
                    String data = "";
                    // With empty text or no connection nothing is fetched, no exception is thrown
                    // and the loop stops after the first key, returning null.
                    if (encodedSearchString.length() > 0 && MainActivity.isOnline(context)) {
                        // 1 = pretraga po ID-u lokacije
                        if (currentOperation == Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER)
                        {
                            data = ( (new WeatherHttpClient()).getWeatherData(encodedSearchString, true, testAppId));
                            // A parse JSONException here sends the loop on to the next key.
                            return JSONWeatherParser.getWeather(data);
                        }

                        // 2 = pretraga po ključnoj reči
                        if (currentOperation == Constants.WEATHER_OPERATION_SEARCH_TEXT_FOR_LOCATIONS) {

                            data = ( (new WeatherHttpClient()).searchKeywordForLocations(encodedSearchString, testAppId) );
                            LocationSearchResults locSearchResults = JSONWeatherParser.getLocationSearchResults(data);
                            if (locSearchResults != null) {
                                // Keeps the raw, unencoded text on the results, not the encoded
                                // form used in the URL.
                                locSearchResults.searchString = params[0];
                            }
                            //uradit će se sve u onPostExecute sve što treba
                            return locSearchResults;
                        }

                    }

                }
                catch(JSONException e) {
                    Log.i(LOG_TAG, "JSON Exception, pokusacemo sa sledecim api key" );
                    tryNextIfExceptionHasHappen = true;

                }
                catch (Exception e) {
                    // Any other failure ends the loop at once, so the result is null.
                    e.printStackTrace();
                    //kod opšte greške ne pokušavamo sa sledećim ključem
                    tryNextIfExceptionHasHappen = false;
                }

                //sledeći api ključ pokušavamo samo posle JSON greške
                if (!tryNextIfExceptionHasHappen) {
                    break;
                }

            }

            return null;

        }


        @Override
        protected void onPostExecute(Object param)
        {

            try {
                // A null result matches neither branch, so nothing is stored, but the listener
                // below is still called.
                if (param instanceof Weather) {

                    Weather weather = (Weather) param;
                    super.onPostExecute(weather);
                    storeWeatherInfo(weather);

                }

                else if (param instanceof LocationSearchResults) {

                    LocationSearchResults searchResults = (LocationSearchResults) param;

                    //čuvanje u preferences
                    if (searchResults.searchResults != null) {

                        // Saved only when the parser returned a result list.
                        WeatherSettingsFragment.saveResultsToPrefs(context, searchResults);

                    }


                    super.onPostExecute(searchResults);
                }


                // javljanje listeneru da je gotovo
                if (mListener != null) {
                    // Called for every outcome, including null, unless an exception was thrown
                    // above.
                    mListener.OnRefreshFinish(context);
                }



            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
