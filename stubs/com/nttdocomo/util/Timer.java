// Stand-in of the phone's platform (DoJa com.nttdocomo.util.Timer): only what the game calls.
// The listener is called every period on the timer's own thread.
package com.nttdocomo.util;

public class Timer
{
    private int time;
    private boolean repeat;
    private TimerListener listener;
    private volatile Thread thread;

    public void setTime(int time)
    {
        this.time = time;
    }

    public void setRepeat(boolean repeat)
    {
        this.repeat = repeat;
    }

    public void setListener(TimerListener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        Thread t = new Thread(() ->
        {
            try
            {
                do
                {
                    Thread.sleep(time);
                    if (thread == Thread.currentThread())
                    {
                        listener.timerExpired(this);
                    }
                } while (repeat && thread == Thread.currentThread());
            }
            catch (InterruptedException e)
            {}
        });
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public void stop()
    {
        thread = null;
    }
}
