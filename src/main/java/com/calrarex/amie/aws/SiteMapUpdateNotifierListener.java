/*
 * The single event that SiteMapUpdateNotifier sends to each registered listener.
 */
package com.calrarex.amie.aws;

public interface SiteMapUpdateNotifierListener {
    void siteMapUpdated();
}
