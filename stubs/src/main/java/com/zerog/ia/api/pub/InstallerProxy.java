// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), which no registry serves: only the members
// the action uses. InstallAnywhere itself supplies the real class at install time.
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The installer's side, handed to an action's install: it resolves installer variables. */
public class InstallerProxy
{
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

    private final Map<String, String> variables;

    public InstallerProxy(Map<String, String> variables)
    {
        this.variables = new HashMap<>(variables);
    }

    /** Replaces each $NAME$ in text with that variable's value; an unknown variable becomes empty. */
    public String substitute(String text)
    {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            String value = variables.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
