package com.calrarex.amie.local.response.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calrarex.amie.local.response.ScheduleEditResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a ScheduleEditResponse in two passes: a plain Gson fills the non-transient fields, then
 * the three transient ones are read by hand from the same JSON object, each with its own fallback.
 * The communicator registers it only when the requested class is ScheduleEditResponse.
 */
public class ScheduleEditDeserializer implements JsonDeserializer<ScheduleEditResponse> {

    @Override public ScheduleEditResponse deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        boolean actionValueParsed = false;

        // A fresh Gson has no adapter registered for ScheduleEditResponse, so the call below does
        // not recurse into this deserializer.
        Gson gson = new Gson();

        ScheduleEditResponse response = gson.fromJson(json, ScheduleEditResponse.class);

        try {
            // A missing key gives null and a NullPointerException, a non-numeric value a format
            // exception; both fall back to 0, so "dimmable":"yes" yields 0.
            response.dimmable = jsonObject.get("dimmable").getAsInt();
        } catch (Exception e) {
            response.dimmable = 0;
        }

        try {
            // scheduleAction is tried as a number first, so 75 sets actionValue; only if that
            // throws, as for "on", is it kept as actionString, so at most one of the two is set.
            response.actionValue = jsonObject.get("scheduleAction").getAsInt();
            actionValueParsed = true;
        } catch (Exception ignore) {
        }
        if (!actionValueParsed) {
            try {
                response.actionString = jsonObject.get("scheduleAction").getAsString();
            } catch (Exception ignore) {
            }
        }

        List<String> days;
        // Accepts an array or a single value: ["Mon","Tue"] becomes two entries and "Mon" a
        // one-item list. A JSON null gives a list holding one null, while a missing key makes get
        // return null so isJsonArray throws out of deserialize.
        if (jsonObject.get("selectedDays").isJsonArray()) {
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            days = gson.fromJson(jsonObject.get("selectedDays"), listType);
        } else {
            String day = gson.fromJson(jsonObject.get("selectedDays"), String.class);
            days = new ArrayList<>();
            days.add(day);
        }
        response.selectedDays = days;

        return response;
    }
}
