/*
 * Integer constants for three network kinds: wifi, mobile and internet.
 */
package com.calrarex.amie.receiver;

public interface NetworkInfo {

     int WIFI = 0;
     int MOBILE = 1;
     int INTERNET = 2;

}
