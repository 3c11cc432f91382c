package com.jalrafen.audiobible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The stand-in server (stubs/server, stubserver.StubServer), started once per JVM: AppStart.launch
 * starts it before the app's first request. The server is loaded by the system class loader, so
 * every Robolectric sandbox shares one.
 */
public final class StubServerRule
{
    private StubServerRule()
    {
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

    /** How many requests the server has received whose path ends with pathEnd. */
    public static int requestCount(String pathEnd)
    {
        return count(path -> path.endsWith(pathEnd));
    }

    /** How many requests the server has received whose path is exactly this one. */
    public static int exactRequestCount(String path)
    {
        return count(path::equals);
    }

    private static int count(Predicate<String> pathMatches)
    {
        int count = 0;
        for (Map<String, String> request : requests())
        {
            count += pathMatches.test(request.get("path")) ? 1 : 0;
        }
        return count;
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
