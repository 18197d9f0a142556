/*
 * Serves as the Gson target for a schedule list reply with title and messages.
 */
package com.calrarex.amie.local.response;

import com.google.gson.annotations.SerializedName;
import com.calrarex.amie.local.response.model.Schedule;

import java.util.ArrayList;
import java.util.List;

public class ScheduleListResponse {

    public String title;
    public String successMsg;
    public String errorMsg;

    /**
     * The JSON key is scheduleObj; the list stays empty when that key is absent.
     */
    @SerializedName("scheduleObj")
    public List<Schedule> scheduleList = new ArrayList<>();

}
