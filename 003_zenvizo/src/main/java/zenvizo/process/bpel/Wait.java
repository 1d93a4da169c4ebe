package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.ProcessGenerator;

/**
   Activite d'attente.

   <P>Le paramètre <CODE>inMemory</CODE> ignore la reponse persistante et
   lance une tempo qui ne survivra pas au restart
*/

public class Wait extends Activity {

    /**
       Représente la date-heure d'expiration de l'attente ou une durée
       d'attente
    */

    Timeout[] timeout;

    /**
       Ignore la reponse persistante et lance une tempo qui ne survivra pas
       au restart
    */
    boolean inMemory;

    /**
       Cache date echeance
    */
    public transient long untilCondition;

    /**
       Cache duree echeance
    */
    public transient long forCondition;

    public void setTimeout(Timeout[] val) {
	timeout = val;
    }
    public Timeout[] getTimeout() {
	return timeout;
    }

    public void setInMemory(boolean val) {
	inMemory = val;
    }
    public boolean getInMemory() {
	return inMemory;
    }

    /**
     * Earliest non-zero absolute deadline among the timeouts; 0 when there are none or all are 0,
     * so 0 means "no deadline", never the epoch.
     */
    public long getUntilCondition() {
	if(timeout==null)
	    return 0;

	// Long.MAX_VALUE marks "none seen yet" and is mapped back to 0 below.
	long min = Long.MAX_VALUE;
	for (int i=0; i<timeout.length; i++)
	    if(timeout[i].getUntilCondition()!=0 && timeout[i].getUntilCondition()<min)
		min = timeout[i].getUntilCondition();

	if(min==Long.MAX_VALUE)
	    return 0;

	return min;
    }

    /**
     * Shortest non-zero duration among the timeouts, with the same 0-for-none rule as
     * getUntilCondition.
     */
    public long getForCondition() {
	if(timeout==null)
	    return 0;

	long min = Long.MAX_VALUE;
	for (int i=0; i<timeout.length; i++)
	    if(timeout[i].getForCondition()!=0 && timeout[i].getForCondition()<min)
		min = timeout[i].getForCondition();

	if(min==Long.MAX_VALUE)
	    return 0;

	return min;
    }

    public void generate(PrintWriter out, Process process) throws Exception {
	int sn = getSequenceNumber();

	out.println();
	out.println("\t// Wait "+getName());
	out.println("\tvoid execWait"+sn+"() throws Exception {");

	out.println("\t\tint realSeq=getSequence();");
	out.println("\t\tif(stderrTrace>0)");
	out.println("\t\t\ttraceActivity(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+realSeq);");

	// Le sequenceur n'est pas encore incremente
	out.println("\t\tif(realSeq!="+sn+")");
	out.println("\t\t\treturn;");

	// Commented validation
	out.println("\t\tboolean commentedOut=isCommentedOut(\"" + getName() + "\", " + getCommentOut() + ");");
	// A commented-out wait still advances the sequence, so the process goes on to the next
	// activity.
	out.println("\t\tif(commentedOut) {");
        out.println("\t\t\tremoveExecutedActivity(realSeq);");
	out.println("\t\t\tincrementSequence();");
	out.println("\t\t\treturn;");
	out.println("\t\t}");

	// Stocker le timeout
	Timeout[] to = getTimeout();

	// update fiche replay
	out.println("\t\tupdateReplay("+sn+");");

	int parentSeq = getParentActivitySequence();
	out.println("\t\tExecWait exec=null;");
	out.println("\t\tif(traceSession!=null)");
	out.println("\t\t\texec=(ExecWait) traceSession.createExecRecord(ExecWait.class,"+sn+");");

	// Persistent mode: a timer is armed and the instance exits with "async"; on resume the
	// timedout flag takes the first branch and the wait completes.
	if (process.getInMemory()==false && getInMemory()==false) {
	    out.println("\t\tif(timedout==true) {");
	    out.println("\t\t\ttimedout=false;");
	    out.println("\t\t\tremoveTimer("+sn+");");
	    out.println("\t\t\tif(exec!=null) {");
	    out.println("\t\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", 0, true);");
	    out.println("\t\t\t\texec.endFill();");
	    out.println("\t\t\t\texec.toXml();");
	    out.println("\t\t\t}");
	    out.println("\t\t}");

	    // Inside a flow the else-branch records no exec fill before the timer code below.
	    out.println("\t\telse {");
	    if (!isInFlow()) {
              out.println("\t\t\tif(exec!=null) {");
              out.println("\t\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", 0, true);");
              out.println("\t\t\t\texec.toXml();");
              out.println("\t\t\t}");
	    }

	    // Constitution de la date echeance
	    ProcessGenerator.setTimer(out,sn,false, false,"\t\t\t");

	    out.println("\t\t\tthrow new ExitException(\"async\");");
	    out.println("\t\t}");
	}
	else {
	    // Utilisation d'une boucle suceptible d'etre interrompue
	    // La tempo est le minimum des timeout

	    computeWait(out,to,"\t\t");

	    out.println("\t\tif(exec!=null) {");
	    out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", to, false);");
	    out.println("\t\t\texec.toXml();");
	    out.println("\t\t}");
	    out.println("\t\twhile(to>0) {");
	    out.println("\t\t\ttry {");
	    out.println("\t\t\t\tThread.sleep(to);");
	    out.println("\t\t\t} catch (InterruptedException ix) {}");
	    // Example: to=5000, interrupted after 1200 ms gives to=3800 and another sleep.
	    out.println("\t\t\tto=to-(System.currentTimeMillis()-now);");
	    out.println("\t\t\tnow=System.currentTimeMillis();");
	    out.println("\t\t}");
	    out.println("\t\tif(exec!=null) {");
	    out.println("\t\t\texec.endFill();"); // Calculer la duree
	    out.println("\t\t\texec.toXml();");
	    out.println("\t\t}");
	}

	// Reached only after the wait has finished; the async branch exits by exception before this
	// line.
	out.println("\t\tincrementSequence();");
	out.println("\t}");
    }

    /**
       Genere le calcul de la tempo, minimum des timeouts
       (1 heure par defaut)
    */
    void computeWait(PrintWriter out, Timeout[] to, String xtab) throws Exception {
	out.println(xtab+"long to=Long.MAX_VALUE;");
	out.println(xtab+"long now=System.currentTimeMillis();");

	// With no timeouts the generated wait defaults to one hour (3600000 ms).
	if(to==null) {
	    // 1 heure par defaut
	    to = new Timeout[1];
	    to[0] = new Timeout();
	    to[0].setForCondition(3600000);
	}

	for (int i=0;i<to.length;i++) {
	    // A positive duration wins over the until date; an until date already past gives a value
	    // of zero or less, so the loop does not sleep.
	    if(to[i].getForCondition()>0) {
		out.println(xtab+"if("+to[i].getForCondition()+"L < to)");
		out.println(xtab+"\tto="+to[i].getForCondition()+"L;");
	    }
	    else {
		out.println(xtab+"if("+to[i].getUntilCondition()+"L-now < to)");
		out.println(xtab+"\tto="+to[i].getUntilCondition()+"L-now;");
	    }
	}
    }
}
