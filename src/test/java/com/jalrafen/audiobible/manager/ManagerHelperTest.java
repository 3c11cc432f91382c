/*
 * Checks ManagerHelper's delivery rule: a CallbackUIWithResult is posted to the main looper and
 * runs only when the looper idles, while a plain CallbackWithResult runs inside the handling call.
 */
package com.jalrafen.audiobible.manager;

import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.util.EventNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerHelperTest
{
    /**
     * A minimal concrete helper whose only addition is the notifier it creates.
     */
    private static class Helper extends ManagerHelper<EventNotifier<?>>
    {
        @Override
        protected EventNotifier<?> createNotifier()
        {
            return new EventNotifier<>();
        }
    }

    @Test
    public void uiCallbacksRunLaterOnTheMainThreadOthersAtOnce()
    {
        Helper helper = new Helper();
        List<String> calls = new ArrayList<>();

        helper.handleCallbackWithResult(new ManagerHelper.CallbackUIWithResult<String>()
        {
            @Override public void onSuccess(String result)         { calls.add("ui " + result); }
            @Override public void onError(int code, String error)  { }
        }, "a");
        helper.handleCallbackWithResult(new ManagerHelper.CallbackWithResult<String>()
        {
            @Override public void onSuccess(String result)         { calls.add("plain " + result); }
            @Override public void onError(int code, String error)  { }
        }, "b");

        // The UI callback was handed over first, yet only the plain one has run when the calls
        // return.
        assertEquals(List.of("plain b"), calls);

        MainLooper.idle();
        // Idling runs the posted UI callback, so it lands after the plain one.
        assertEquals(List.of("plain b", "ui a"), calls);
    }
}
