// Stand-in of the phone's platform (DoJa com.nttdocomo.util.TimerListener): only what the game calls.
package com.nttdocomo.util;

public interface TimerListener
{
    void timerExpired(Timer timer);
}
