package clock.models;

/**
 * One weather report. location stays null until the parser has read it, which callers take as
 * "no weather"; the other parts always exist and keep their defaults until set.
 */
public class Weather {

    public Location location;
    public final CurrentCondition currentCondition = new CurrentCondition();
    public final Temperature temperature = new Temperature();
    public final Wind wind = new Wind();
    public final Clouds clouds = new Clouds();

    /**
     * The sky as described by the server, with the icon code used to pick the widget's icon.
     */
    public static class CurrentCondition {
        private int weatherId;
        private String descr;
        private String condition;
        private String icon;
        private int humidity;
        private int pressure;

        public void setWeatherId(int weatherId) {
            this.weatherId = weatherId;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setHumidity(int humidity) {
            this.humidity = humidity;
        }

        public void setPressure(int pressure) {
            this.pressure = pressure;
        }
    }

    /**
     * Temperatures in Kelvin, as the server sends them.
     */
    public static class Temperature {
        private float temp;
        private float minTemp;
        private float maxTemp;

        public float getTemp() {
            return temp;
        }

        public void setTemp(float temp) {
            this.temp = temp;
        }

        public void setMinTemp(float minTemp) {
            this.minTemp = minTemp;
        }

        public void setMaxTemp(float maxTemp) {
            this.maxTemp = maxTemp;
        }
    }

    public static class Wind {
        private float speed;
        /**
         * Direction the wind comes from, in degrees.
         */
        private float deg;

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public void setDeg(float deg) {
            this.deg = deg;
        }
    }

    public static class Clouds {
        /**
         * Cloud cover in percent.
         */
        private int perc;

        public void setPerc(int perc) {
            this.perc = perc;
        }
    }
}
