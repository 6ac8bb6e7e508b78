/*
 * Holds the app's private permission name, the same string as PollService.PERM_PRIVATE.
 */
package com.welnevik.codevo.mailservice;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String PRIVATE = "com.welnevik.codevo.mailservice.fragmentmaillist.PRIVATE";
    }
}
