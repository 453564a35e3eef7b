/*
 * Wraps the place search results, an empty list when the key is absent.
 */
package vv.ddcc;

import java.util.ArrayList;
import java.util.List;

/**
 * The places a search found.
 */
public class PlacesResponse {

    List<Place> places = new ArrayList<>();

    public List<Place> getPlaces() {
        return places;
    }
}
