/*
 * Declares one cleanup hook for activities to release resources they hold.
 */
package com.belrorio.mailtemplates;

public interface ActivityDynamics {

    public void releaseResources();
}
