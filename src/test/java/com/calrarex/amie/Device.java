package com.calrarex.amie;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.calrarex.amie.aws.AmiePubSubService;
import com.calrarex.amie.service.AmieCheckAwsService;
import com.calrarex.amie.service.AutoDetectOpenHabService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app under Robolectric: binding a bound service creates it
 * and hands its binder to the caller.
 */
public class Device {

    @SuppressWarnings("unchecked")
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> serviceClass : new Class[]{AmiePubSubService.class,
                AutoDetectOpenHabService.class, AmieCheckAwsService.class}) {
            Intent intent = new Intent(app, serviceClass);
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }
}
