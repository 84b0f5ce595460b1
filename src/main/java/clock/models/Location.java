package clock.models;

/**
 * Place a weather report belongs to, as filled in by JSONWeatherParser.getWeather.
 */
public class Location {

    private float latitude;
    private float longitude;
    private String country;
    /**
     * Unix time in seconds, as the server sends it.
     */
    private long sunrise;
    /**
     * Unix time in seconds, as the server sends it.
     */
    private long sunset;
    private String city;

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
