// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), which no registry serves: only the members
// the action uses. InstallAnywhere itself supplies the real class at install time.
package com.zerog.ia.api.pub;

/** A failure that ends the install. */
public class FatalInstallException extends InstallException
{
    public FatalInstallException(String message)
    {
        super(message);
    }
}
