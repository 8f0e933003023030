/*
 * Plain holder for two public integer fields, both starting at 0.
 */
package com.welvirex.governorphilipkingps.push;

public class WelvirexPushNotification
{
    public int schoolid = 0;
    public int sid = 0;

    public WelvirexPushNotification()
    {

    }
}
