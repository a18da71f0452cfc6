// Stand-in for the part of the InstallAnywhere installer that runs a custom code action: it is not the
// installer, only enough of it to load an action by class name and run it as an install would.
// Usage: Installer <action class> install|uninstall [NAME=VALUE ...]
package installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.HashMap;
import java.util.Map;

public class Installer
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> variables = new HashMap<>();
        for (int i = 2; i < args.length; i++)
        {
            int equals = args[i].indexOf('=');
            variables.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        CustomCodeAction action = Class.forName(args[0]).asSubclass(CustomCodeAction.class)
            .getDeclaredConstructor().newInstance();
        try
        {
            if ("install".equals(args[1]))
            {
                System.out.println(action.getInstallStatusMessage());
                action.install(new InstallerProxy(variables));
                System.out.println("Install finished.");
            }
            else
            {
                String message = action.getUninstallStatusMessage();
                if (message != null)
                {
                    System.out.println(message);
                }
                action.uninstall(new UninstallerProxy());
                System.out.println("Uninstall finished.");
            }
        }
        catch (FatalInstallException e)
        {
            System.err.println(args[1] + " failed: " + e.getMessage());
            System.exit(1);
        }
    }
}
