/*
 * Holds a street address built either from an Android geocoder result or from JSON whose layout is
 * chosen by Type. The JSON constructors store the type before calling init, so init can hand the
 * JSON to the Google autocomplete parser or the Google place-details parser, or parse nothing for
 * Type.Address and NotSet. Subclasses override init to read their own JSON layouts into these same
 * fields. Both Google parsers read keys with opt methods, so missing keys leave fields at their
 * defaults or at empty strings instead of throwing.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Address extends BaseEntity implements Serializable {
    public enum Type
    {
        Address,
        GoogleAddress,
        GooglePlaceDetail,
        NotSet
    }

    /**
     * Stays NotSet for the no-argument and geocoder constructors, so init parses nothing for them.
     */
    private Type type = Type.NotSet;
    public String street;
    public String city;
    public String postalCode;
    public String state;
    public String country;
    public double latitude;
    public double longitude;
    public String id;

    public Address() {
        super("");
    }

    public Address(android.location.Address address) {
        super((JSONObject)null);

        // Street falls back to the thoroughfare only when the first address line is null, and city
        // falls back to the sub-locality only when the locality is null.
        street = address.getAddressLine(0);
        if(street == null)
            street = address.getThoroughfare();
        city = address.getLocality();
        if(city == null)
            city = address.getSubLocality();
        postalCode = address.getPostalCode();
        state = address.getAdminArea();
        country = address.getCountryCode();
        latitude = address.getLatitude();
        longitude = address.getLongitude();

        // The fallbacks run first, so only values still null after them become empty strings, and
        // these five fields can be read without null checks; id is left null.
        if(street == null)
            street = "";
        if(city == null)
            city = "";
        if(postalCode == null)
            postalCode = "";
        if(state == null)
            state = "";
        if(country == null)
            country = "";
    }
    public Address(String data) {
        super(data);
        type = Type.Address;

        init();
    }

    public Address(String data, Type type) {
        super(data);
        this.type = type;

        init();
    }

    public Address(JSONObject data) {
        super(data);
        type = Type.Address;

        init();
    }

    public Address(JSONObject data, Type type) {
        super(data);
        this.type = type;

        init();
    }

    @Override
    public JSONObject getData() {
        return super.getData();
    }

    @Override
    protected void init() {
        // Type.Address matches neither branch below either, so for it init leaves every field as
        // it was.
        if(type == Type.NotSet)
            return;

        if(type == Type.GoogleAddress) {
            initAsGoogleAddress();
        }
        else if(type == Type.GooglePlaceDetail) {
            initAsGooglePlacesDetail();
        }
    }

    private void initAsGoogleAddress() {
        // "terms" holds street, city, state and country, in that order
        id = data.optString("place_id");
        // Terms are read by position, so a reply with two terms sets street and city and leaves
        // state and country untouched.
        JSONArray terms = data.optJSONArray("terms");
        if(terms != null) {
            if(terms.length() > 0)
                street = terms.optJSONObject(0).optString("value", "");

            if(terms.length() > 1)
                city = terms.optJSONObject(1).optString("value", "");

            if(terms.length() > 2)
                state = terms.optJSONObject(2).optString("value", "");

            if(terms.length() > 3)
                country = terms.optJSONObject(3).optString("value", "");
        }
    }

    /**
     * A reply without a result, such as an error, gives an empty address. A missing geometry or
     * location leaves both coordinates at 0.
     */
    private void initAsGooglePlacesDetail() {
        JSONObject res = data.optJSONObject("result");
        if (res == null)
            res = new JSONObject();
        JSONObject geometry = res.optJSONObject("geometry");
        JSONObject obj = geometry != null ? geometry.optJSONObject("location") : null;
        if(obj != null) {
            if(obj.has("lng"))
                longitude = obj.optDouble("lng");
            if(obj.has("lat"))
                latitude = obj.optDouble("lat");
        }

        street = "";
        JSONArray components = res.optJSONArray("address_components");
        if(components != null) {
            String number = findValue(components, "street_number");
            String route = findValue(components, "route");

            // Joining and then trimming drops the extra space when a part is empty: number "12"
            // and route "Main St" give "12 Main St", and a missing number gives "Main St".
            street = (number + " " + route).trim();

            city = findValue(components, "locality");
            // findValue returns "" rather than null when nothing matches, so the length check is
            // what triggers the fallback to administrative_area_level_3.
            if(city == null || city.length() == 0) {
                city = findValue(components, "administrative_area_level_3");
            }
            postalCode = findValue(components, "postal_code");

            // State and country take the short name, such as "CA" and "US", while the other parts
            // take the long name.
            state = findValue(components,"administrative_area_level_1", true);
            country = findValue(components,"country", true);
        }
    }

    private String findValue(JSONArray components, String token) {
        return findValue(components, token, false);
    }

    /**
     * Scans the components in order and returns the chosen name of the first one whose types list
     * contains the token, skipping entries that are not objects; with no match it returns "".
     */
    private String findValue(JSONArray components, String token, boolean shouldReturnShort) {
        String res = "";
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            if(component == null)
                continue;

            JSONArray types = component.optJSONArray("types");
            if(foundTokenInTypes(types, token)) {
                if(shouldReturnShort)
                    res = component.optString("short_name", "");
                else
                    res = component.optString("long_name", "");
                break;
            }
        }

        return res;
    }

    /**
     * A null types array counts as no match.
     */
    private boolean foundTokenInTypes(JSONArray types, String token) {
        if(types != null) {
            for (int i = 0; i < types.length(); i++) {
                String type = types.optString(i);
                if(type != null && type.equals(token)) {
                    return true;
                }
            }
        }
        return false;
    }
}
