/*
 * Wraps a failed IabResult in a checked exception so the synchronous billing calls can throw it.
 * Every constructor ends in the two-argument one, which uses the result's message as the exception
 * message and keeps the result for getResult.
 */
package com.jalrafen.googlebilling.util;

/**
 * Thrown by the synchronous billing calls; it carries the failed IabResult.
 */
public class IabException extends Exception
{
    private final IabResult _result;

    public IabException(IabResult result)
    {
        this(result, null);
    }

    public IabException(int response, String message)
    {
        this(new IabResult(response, message), null);
    }

    public IabException(int response, String message, Exception cause)
    {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult result, Exception cause)
    {
        super(result.getMessage(), cause);
        _result = result;
    }

    public IabResult getResult()
    {
        return _result;
    }
}
