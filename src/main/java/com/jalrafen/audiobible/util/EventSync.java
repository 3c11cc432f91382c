package com.jalrafen.audiobible.util;

/**
 * Base of the listener classes that a manager's notifier calls. Subclasses declare the events as
 * methods with empty default bodies, and listeners override the ones they want.
 */
public abstract class EventSync
{
}
