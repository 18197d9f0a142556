/*
 * Holds one contact's display name and phone number, both null until set.
 */
package com.calrarex.amie.model;

public class ContactItem {
    public String displayName;
    public String phoneNumber;
}
