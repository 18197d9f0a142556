/*
 * Serves as the Gson target for a schedule-edit reply: plain fields are filled by reflection,
 * while the transient ones are skipped by Gson and set afterwards by ScheduleEditDeserializer.
 */
package com.calrarex.amie.local.response;

import com.calrarex.amie.local.response.model.ScheduleGroup;
import com.calrarex.amie.local.response.model.ScheduleScene;

import java.util.List;

public class ScheduleEditResponse {

    public String title;
    public String successMsg;
    public String errorMsg;

    public String selectedGroup;

    public List<ScheduleGroup> groups;
    public List<ScheduleScene> scenes;

    /**
     * transient keeps Gson's reflective pass off these four; the deserializer reads dimmable,
     * scheduleAction and selectedDays from the JSON by hand.
     */
    public transient Integer dimmable;
    public transient String actionString;
    public transient Integer actionValue;

    public String scheduleDate;
    public String scheduleTime;
    public String scheduleRepeat;
    public transient List<String> selectedDays;

    public Integer rangeMin;
    public Integer rangeMax;

}
