package zenvizo.sql;

import java.util.TimerTask;

/**
 * The supervision task of a SmartQuery: closes the cached statements that outlived
 * their time to live.
 */
class Cleanup extends TimerTask
{
    SmartQuery smartQuery;

    Cleanup(SmartQuery sq)
    {
        smartQuery = sq;
    }

    public void run()
    {
        try
        {
            smartQuery.cleanup();
        }
        catch (Throwable t)
        {
            // the timer must survive a failing pass
            t.printStackTrace();
        }
    }
}
