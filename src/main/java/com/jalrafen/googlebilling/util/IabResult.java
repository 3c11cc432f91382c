package com.jalrafen.googlebilling.util;

/**
 * The outcome of a billing operation: the billing response code (or one of IabHelper's own
 * negative codes) and a message.
 */
public class IabResult
{
    private final int _response;
    private final String _message;

    public IabResult(int response, String message)
    {
        _response = response;
        if (message == null || message.trim().isEmpty())
        {
            _message = IabHelper.getResponseDesc(response);
        }
        else
        {
            _message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse()
    {
        return _response;
    }

    public String getMessage()
    {
        return _message;
    }

    public boolean isSuccess()
    {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + getMessage();
    }
}
