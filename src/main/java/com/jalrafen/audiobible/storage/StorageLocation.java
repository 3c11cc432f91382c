package com.jalrafen.audiobible.storage;

/**
 * A folder where the app keeps its data (Bibles, audio, user content), on the device's own
 * storage or on removable storage.
 */
public class StorageLocation
{
    public enum Type
    {
        INTERNAL,
        EXTERNAL
    }

    private final String _path;
    private final Type _type;

    public StorageLocation(String path, Type type)
    {
        _path = path;
        _type = type;
    }

    public String getPath()
    {
        return _path;
    }

    public Type getType()
    {
        return _type;
    }

    @Override
    public String toString()
    {
        return _type + " (" + _path + ")";
    }
}
