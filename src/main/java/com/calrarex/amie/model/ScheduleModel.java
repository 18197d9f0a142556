/*
 * Holds a mutable schedule draft: group id, action, date and time start null, repeat defaults to
 * Daily, days to an empty list.
 */
package com.calrarex.amie.model;

import java.util.ArrayList;
import java.util.List;

public class ScheduleModel {

    public String groupId;
    public String action;

    public String date;
    public String time;

    public String repeat = "Daily";
    public List<String> days = new ArrayList<>();

}
