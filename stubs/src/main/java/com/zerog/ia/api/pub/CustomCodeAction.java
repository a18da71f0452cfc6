// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), which no registry serves: only the members
// the action uses. InstallAnywhere itself supplies the real class at install time.
package com.zerog.ia.api.pub;

/** An action that the installer loads by class name and runs during an install or uninstall. */
public abstract class CustomCodeAction
{
    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    /** The message the installer shows while install runs. */
    public abstract String getInstallStatusMessage();

    /** The message the installer shows while uninstall runs, or null for none. */
    public abstract String getUninstallStatusMessage();
}
