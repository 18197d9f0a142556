package com.calrarex.amie.ui.activity.interfaces;

import com.calrarex.amie.local.response.model.Schedule;

/**
 * Interfaces Schedule Edit and Delete button clicked
 */
public interface OnScheduleEditDeleteClickable {
    /**
     * Both callbacks receive the rule whose edit or delete button was pressed, so the implementer
     * decides what to do with that rule.
     */
    void onScheduleEditClicked(Schedule.RuleData ruleData);

    void onScheduleDeleteClicked(Schedule.RuleData ruleData);
}
