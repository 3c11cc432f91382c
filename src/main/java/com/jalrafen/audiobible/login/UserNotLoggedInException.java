package com.jalrafen.audiobible.login;

/**
 * Thrown by LoginManagerHelper.checkLogin when a call needs a signed-in user and none is.
 */
public class UserNotLoggedInException extends Exception
{
    private final String _emailAddress;

    public UserNotLoggedInException(String emailAddress)
    {
        super("User not logged in: " + emailAddress);
        _emailAddress = emailAddress;
    }

    /**
     * The address that the stored session last held, possibly empty.
     */
    public String getEmailAddress()
    {
        return _emailAddress;
    }
}
