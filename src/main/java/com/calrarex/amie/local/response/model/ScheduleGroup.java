package com.calrarex.amie.local.response.model;

import com.google.gson.annotations.SerializedName;

/**
 * Maps JSON keys ID and Name; toString returns the name so adapters that call toString show it.
 */
public class ScheduleGroup {

    @SerializedName("ID") public String id;
    @SerializedName("Name") public String name;

    @Override
    public String toString() {
        return name;
    }
}
