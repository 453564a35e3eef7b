/*
 * Maps one place search hit. The location's pk, read through getLocId, is the id that
 * SearchHistory matches on.
 */
package vv.ddcc;

/**
 * A place found by a search, with its location.
 */
public class Place {

    String name;
    Location location;

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public static class Location {

        String pk;
        /**
         * Coordinates are kept as text, as Gson reads them into String fields.
         */
        String lat;
        String lng;

        public String getLocId() {
            return pk;
        }

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }
    }
}
