// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), which no registry serves: only the members
// the action uses. InstallAnywhere itself supplies the real class at install time.
package com.zerog.ia.api.pub;

/** A failure that an action reports to the installer. */
public class InstallException extends Exception
{
    public InstallException(String message)
    {
        super(message);
    }
}
