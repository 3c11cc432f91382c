package com.jalrafen.audiobible.login;

import java.util.List;

/**
 * The app's entry on the login server: its name, links, support address and the email options
 * that a user of this app may choose from.
 */
public class ApplicationInfo
{
    public String appID;
    public String name;
    public String privacyStatement;
    public String website;
    public String supportEmail;
    public List<EmailOption> emailOptions;
}
