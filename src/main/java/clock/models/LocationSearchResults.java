package clock.models;

/**
 * Locations found for one search string. searchResults may hold null slots, see
 * JSONWeatherParser.getLocationSearchResults.
 */
public class LocationSearchResults {

    public String searchString;
    public LocationInfo[] searchResults;

    /**
     * One found location: the server's city ID and a display name such as "Paris, FR".
     */
    public class LocationInfo {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
