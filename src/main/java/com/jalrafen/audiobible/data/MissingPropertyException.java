package com.jalrafen.audiobible.data;

/**
 * Thrown while reading a definition file when a required property is absent.
 */
public class MissingPropertyException extends Exception
{
    public MissingPropertyException(String property, String message)
    {
        super(message + " Missing property '" + property + "'.");
    }
}
