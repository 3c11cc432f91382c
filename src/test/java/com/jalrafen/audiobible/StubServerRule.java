package com.jalrafen.audiobible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in server (stubs/server, stubserver.StubServer) once per JVM, before the tests
 * that use it: {@code @ClassRule public static final StubServerRule SERVER = new StubServerRule();}.
 * The server is loaded by the system class loader, so every Robolectric sandbox shares one.
 */
public class StubServerRule extends ExternalResource
{
    @Override
    protected void before() throws Throwable
    {
        start();
    }

    /** Starts the server if it is not running yet, and returns its loopback address. */
    public static String start()
    {
        return (String) call("start");
    }

    /**
     * The requests that the server has received so far, oldest first: method, host, path, query,
     * body, and part:NAME / file:NAME for multipart parts.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> requests()
    {
        return (List<Map<String, String>>) call("requests");
    }

    /** The latest request whose path ends with pathEnd, or null. */
    public static Map<String, String> lastRequest(String pathEnd)
    {
        List<Map<String, String>> requests = requests();
        for (int i = requests.size() - 1; i >= 0; i--)
        {
            if (requests.get(i).get("path").endsWith(pathEnd))
            {
                return requests.get(i);
            }
        }
        return null;
    }

    private static Object call(String name)
    {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        ClassLoader system = ClassLoader.getSystemClassLoader();
        thread.setContextClassLoader(system);
        try
        {
            Method method = Class.forName("stubserver.StubServer", true, system).getMethod(name);
            return method.invoke(null);
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException("Stand-in server: " + e.getCause(), e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            thread.setContextClassLoader(previous);
        }
    }
}
