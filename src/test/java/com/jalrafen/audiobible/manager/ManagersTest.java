/*
 * Tests the static Managers registry with two recording managers, checking that the registry
 * counts as initialized only when every registered manager is, and that updates and
 * post-initialization run in registration order while shutdown runs in reverse. CALLS is shared by
 * every Recorder and by the test class, so the @After step shuts the managers down and clears it
 * between tests.
 */
package com.jalrafen.audiobible.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest
{
    /**
     * Static so every Recorder appends to one log; entries read like "update first", which lets
     * one equality check cover both the kind of each call and the order of the calls.
     */
    private static final List<String> CALLS = new ArrayList<>();

    /**
     * initialize only sets the flag and logs nothing, so the log holds just post, update and
     * shutdown entries; shutdown clears the flag again so areInitialized can be checked
     * afterwards.
     */
    private static class Recorder implements IManager
    {
        private final String _name;
        private boolean _initialized;

        Recorder(String name) { _name = name; }

        @Override public boolean isInitialized() { return _initialized; }
        @Override public void initialize()       { _initialized = true; }
        @Override public void postInitialize()   { CALLS.add("post " + _name); }
        @Override public void doUpdate()         { CALLS.add("update " + _name); }
        @Override public void shutdown()         { CALLS.add("shutdown " + _name); _initialized = false; }
    }

    /**
     * Two separate subclasses give two separate class keys for Managers.set and Managers.get.
     */
    private static class First extends Recorder { First() { super("first"); } }
    private static class Second extends Recorder { Second() { super("second"); } }

    @After
    public void clear()
    {
        // Runs before CALLS.clear so the shutdown entries it adds are dropped too, and the next
        // test starts with an empty registry and an empty log.
        Managers.shutdownManagers();
        CALLS.clear();
    }

    @Test
    public void managersCountAsInitializedOnlyWhenAllRegisteredOnesAre()
    {
        // With nothing registered the test expects false, not a vacuous true.
        assertFalse(Managers.areInitialized());

        First first = new First();
        first.initialize();
        Managers.set(First.class, first);
        Second second = new Second();
        Managers.set(Second.class, second);

        assertFalse(Managers.areInitialized());
        assertTrue(Managers.isInitialized(First.class));
        assertFalse(Managers.isInitialized(Second.class));

        second.initialize();
        assertTrue(Managers.areInitialized());
    }

    @Test
    public void updatesRunInRegistrationOrderAndShutdownInReverse()
    {
        Managers.set(First.class, new First());
        Managers.set(Second.class, new Second());

        Managers.doUpdates();
        Managers.doPostInitialize();
        Managers.shutdownManagers();

        // Update and post follow registration order (first, second); shutdown reverses it (second,
        // first).
        assertEquals(List.of("update first", "update second", "post first", "post second", "shutdown second", "shutdown first"), CALLS);
        assertNull(Managers.get(First.class));
        assertFalse(Managers.areInitialized());
    }
}
