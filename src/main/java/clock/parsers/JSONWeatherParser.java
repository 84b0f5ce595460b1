/*
 * Turns JSON responses into model objects. getWeather fills a Weather from a current-weather
 * response, and getLocationSearchResults builds a list of id and "City, Country" entries from a
 * search response. Both read fields through small typed getters that throw on a missing or
 * mistyped key. Both also catch that failure themselves and return whatever was filled so far.
 */
package clock.parsers;

import clock.models.Location;
import clock.models.LocationSearchResults;
import clock.models.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

	/**
	 * Fields are read in order, so the first missing key stops parsing: if "main" is absent,
	 * location and current condition are set, but temperature, wind and clouds keep their
	 * defaults. Null or malformed data returns an unfilled Weather rather than throwing.
	 */
	public static Weather getWeather(String data) throws JSONException {
		Weather weather = new Weather();
		
		// We create out JSONObject from the data
		try {
			JSONObject jObj = new JSONObject(data);
			// We start extracting the info
			Location loc = new Location();
			
			JSONObject coordObj = getObject("coord", jObj);
			loc.setLatitude(getFloat("lat", coordObj));
			loc.setLongitude(getFloat("lon", coordObj));
			
			JSONObject sysObj = getObject("sys", jObj);
			loc.setCountry(getString("country", sysObj));
			loc.setSunrise(getInt("sunrise", sysObj));
			loc.setSunset(getInt("sunset", sysObj));
			loc.setCity(getString("name", jObj));
			weather.location = loc;
			
			// We get weather info (This is an array)
			JSONArray jArr = jObj.getJSONArray("weather");
			
			// We use only the first value
			JSONObject JSONWeather = jArr.getJSONObject(0);
			// If the "weather" array is empty, the read above throws, and everything from here on
			// stays unset.
			weather.currentCondition.setWeatherId(getInt("id", JSONWeather));
			weather.currentCondition.setDescr(getString("description", JSONWeather));
			weather.currentCondition.setCondition(getString("main", JSONWeather));
			weather.currentCondition.setIcon(getString("icon", JSONWeather));
			
			JSONObject mainObj = getObject("main", jObj);
			weather.currentCondition.setHumidity(getInt("humidity", mainObj));
			weather.currentCondition.setPressure(getInt("pressure", mainObj));
			weather.temperature.setMaxTemp(getFloat("temp_max", mainObj));
			weather.temperature.setMinTemp(getFloat("temp_min", mainObj));
			weather.temperature.setTemp(getFloat("temp", mainObj));

			// Wind
			JSONObject wObj = getObject("wind", jObj);
			weather.wind.setSpeed(getFloat("speed", wObj));
			weather.wind.setDeg(getFloat("deg", wObj));
			
			// Clouds
			JSONObject cObj = getObject("clouds", jObj);
			weather.clouds.setPerc(getInt("all", cObj));
			
		} catch (Exception ignored) {
		}

		return weather;
	}


	/**
	 * Returns null only for null data. If a later entry lacks a key, the array keeps its full
	 * length with null slots from that index on; e.g. 3 entries with the second broken give [info,
	 * null, null].
	 */
	public static LocationSearchResults getLocationSearchResults(String data) throws JSONException {
		if (data == null)
			return null;

		LocationSearchResults result = new LocationSearchResults();
		// We create out JSONObject from the data
		try {
			JSONObject jObj = new JSONObject(data);
			// We get the found locations (This is an array)
			JSONArray jArr = jObj.getJSONArray("list");
			result.searchResults = new LocationSearchResults.LocationInfo[jArr.length()];
			for (int i = 0; i < jArr.length(); i++){
				LocationSearchResults.LocationInfo info = result.new LocationInfo();
				JSONObject JSONWeather = jArr.getJSONObject(i);
				int id = getInt("id", JSONWeather);
				String cityName = getString("name", JSONWeather);
				String cityCountry = getString("country", getObject("sys", JSONWeather));
				info.setId(id);
				// For example, name "Oslo" and country "NO" give "Oslo, NO".
				info.setName(cityName + ", " + cityCountry);
				result.searchResults[i] = info;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}
	
	private static JSONObject getObject(String tagName, JSONObject jObj)  throws JSONException {
		return jObj.getJSONObject(tagName);
	}
	
	private static String getString(String tagName, JSONObject jObj) throws JSONException {
		return jObj.getString(tagName);
	}
	
	private static float  getFloat(String tagName, JSONObject jObj) throws JSONException {
		// JSON numbers are read as double and narrowed to float, so an integer value such as 12
		// becomes 12.0f.
		return (float) jObj.getDouble(tagName);
	}
	
	private static int  getInt(String tagName, JSONObject jObj) throws JSONException {
		return jObj.getInt(tagName);
	}


}
