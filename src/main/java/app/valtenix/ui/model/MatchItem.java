/*
 * Holds one keyword-to-clip pairing read from JSON, and parse fills both fields from the object's
 * keys of the same names.
 */
package app.valtenix.ui.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchItem {
    public String keyword;
    public String sample;

    /**
     * Throws when the item lacks either field.
     */
    public void parse(JSONObject object) throws JSONException {
        keyword = object.getString("keyword");
        // If keyword was found but sample is missing, keyword stays assigned when this line
        // throws.
        sample = object.getString("sample");
    }
}
