// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), which no registry serves: the type alone,
// as the action calls none of its members. InstallAnywhere itself supplies the real class.
package com.zerog.ia.api.pub;

/** The uninstaller's side, handed to an action's uninstall. */
public class UninstallerProxy
{
}
