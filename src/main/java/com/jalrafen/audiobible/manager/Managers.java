package com.jalrafen.audiobible.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the app's managers, keyed by class. Registration order is kept, so updates and
 * post-initialization run in the order InitActivity created the managers, and shutdown in reverse.
 */
public final class Managers
{
    private static final Logger _logger = LoggerFactory.getLogger(Managers.class);

    private static final Map<Class<?>, Object> _managers = new LinkedHashMap<>();

    private Managers()
    {
    }

    public static synchronized <T> T get(Class<T> managerClass)
    {
        return managerClass.cast(_managers.get(managerClass));
    }

    public static synchronized <T> void set(Class<T> managerClass, T manager)
    {
        if (manager == null) {
            _managers.remove(managerClass);
        }
        else {
            _managers.put(managerClass, manager);
        }
    }

    /** True when the manager is registered and reports itself initialized. */
    public static synchronized boolean isInitialized(Class<?> managerClass)
    {
        Object manager = _managers.get(managerClass);
        return manager instanceof IManager && ((IManager) manager).isInitialized();
    }

    /** True once managers have been registered and every registered one is initialized. */
    public static synchronized boolean areInitialized()
    {
        if (_managers.isEmpty()) {
            return false;
        }
        for (Object manager : _managers.values()) {
            if (manager instanceof IManager && !((IManager) manager).isInitialized()) {
                return false;
            }
        }
        return true;
    }

    public static void doUpdates()
    {
        for (IManager manager : snapshot()) {
            try {
                manager.doUpdate();
            }
            catch (Exception e) {
                _logger.error("doUpdate failed for " + manager.getClass().getSimpleName(), e);
            }
        }
    }

    public static void doPostInitialize()
    {
        for (IManager manager : snapshot()) {
            try {
                manager.postInitialize();
            }
            catch (Exception e) {
                _logger.error("postInitialize failed for " + manager.getClass().getSimpleName(), e);
            }
        }
    }

    /** Shuts down every manager, last registered first, and empties the registry. */
    public static void shutdownManagers()
    {
        List<IManager> managers = snapshot();
        synchronized (Managers.class) {
            _managers.clear();
        }
        for (int i = managers.size() - 1; i >= 0; i--) {
            try {
                managers.get(i).shutdown();
            }
            catch (Exception e) {
                _logger.error("shutdown failed for " + managers.get(i).getClass().getSimpleName(), e);
            }
        }
    }

    private static synchronized List<IManager> snapshot()
    {
        List<IManager> managers = new ArrayList<>();
        for (Object manager : _managers.values()) {
            if (manager instanceof IManager) {
                managers.add((IManager) manager);
            }
        }
        return managers;
    }
}
