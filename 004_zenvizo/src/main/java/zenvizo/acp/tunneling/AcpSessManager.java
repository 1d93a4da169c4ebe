package zenvizo.acp.tunneling;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Watches the tunnel sessions of the AcpConverter: every period it ends and forgets the
 * sessions idle for longer than the persistence.
 */
class AcpSessManager extends Thread {

    Map sessions;
    long period;
    volatile boolean stop;

    AcpSessManager(Map sessions, long period) {
        super("AcpSessManager");
        this.sessions = sessions;
        this.period = period;
        setDaemon(true);
    }

    public void run() {
        while (!stop) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
            if (!stop)
                checkObsolence(false);
        }
    }

    /**
     * Ends the expired sessions, or all of them.
     * @param all true to end every session (the servlet is destroyed)
     */
    void checkObsolence(boolean all) {
        ArrayList ended = new ArrayList();
        synchronized (sessions) {
            for (Iterator it = sessions.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                AcpSession s = (AcpSession) e.getValue();
                if (all || s.isExpired()) {
                    it.remove();
                    ended.add(s);
                }
            }
        }
        for (int i = 0; i < ended.size(); i++)
            ((AcpSession) ended.get(i)).abortSession(all ? "AcpSessManager-stop" : "AcpSessManager-expired", null);
    }
}
