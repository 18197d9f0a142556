/*
 * Holds a list of ContactItem that starts empty rather than null.
 */
package com.calrarex.amie.model;

import java.util.ArrayList;
import java.util.List;

public class ContactStore {
    public List<ContactItem> contactItems = new ArrayList<>();
}
