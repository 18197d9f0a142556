// Stand-in for the Places service's place (no registry serves the Places classes): a picked place
// and its name.
package com.google.android.gms.location.places;

public class Place {
    private final CharSequence name;

    public Place(CharSequence name) {
        this.name = name;
    }

    public CharSequence getName() {
        return name;
    }
}
