package com.jalrafen.audiobible.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a manager's event listeners and calls each of them for an event. Events are delivered on
 * the calling thread, in the order the listeners were added.
 */
public class EventNotifier<S extends EventSync>
{
    public interface Event<S>
    {
        void onEvent(S sync);
    }

    private final CopyOnWriteArrayList<S> _syncs = new CopyOnWriteArrayList<>();

    public void addSync(S sync)
    {
        if (sync != null) {
            _syncs.addIfAbsent(sync);
        }
    }

    public void removeSync(S sync)
    {
        _syncs.remove(sync);
    }

    protected void notifyEvent(Event<S> event)
    {
        for (S sync : _syncs) {
            event.onEvent(sync);
        }
    }
}
