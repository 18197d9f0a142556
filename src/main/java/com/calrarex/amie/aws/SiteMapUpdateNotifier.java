/*
 * Keeps a list of listeners and calls siteMapUpdated on each one, in the order they were added. A
 * listener added twice is called twice, and remove takes out one occurrence. Listeners must not
 * add or remove listeners during notification, because the ArrayList iterator would throw.
 */
package com.calrarex.amie.aws;

import java.util.ArrayList;
import java.util.List;

public class SiteMapUpdateNotifier {
    private List<SiteMapUpdateNotifierListener> notifierListenerList = new ArrayList<SiteMapUpdateNotifierListener>();
    public void addSiteMapUpdateNotifierListener(SiteMapUpdateNotifierListener listener){
        notifierListenerList.add(listener);
    }
    public void removeSiteMapUpdateNotifierListener(SiteMapUpdateNotifierListener listener){
        notifierListenerList.remove(listener);
    }
    public void notifySiteMapUpdate(){
        for(SiteMapUpdateNotifierListener listener:notifierListenerList){
            listener.siteMapUpdated();
        }
    }
}
