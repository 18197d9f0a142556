/*
 * Models one schedule group for Gson: its name and the rules under it, each with id, text and
 * trigger type.
 */
package com.calrarex.amie.local.response.model;

import java.util.List;

public class Schedule {

    public String groupName;
    public List<RuleData> ruleData;

    public static class RuleData {
        public String scheduleId;
        public String scheduleString;
        public String triggerType;
    }
}
