/*
 * Models a BPEL pick activity: a set of onMessage branches plus an optional onAlarm, each branch
 * holding a nested Sequence and/or Scope. setParent and sort pass the parent link and sorting down
 * to those nested bodies, and the getters derive the pick's sequence range and its earliest alarm
 * limits from them. generate writes Java source for an execPick<n> method and then the source of
 * every branch body. That method waits for a message or timeout, runs the matching branch, or
 * suspends. generate casts the parent to Sequence, so setParent must already have been given a
 * Sequence, and onMessage must be non-null there.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.ProcessGenerator;
import zenvizo.util.ClassVersion;

/**
	The <pick> element allows your process to "sit" idle until a message arrives or a timeout occurs.
	<ul>
	<li>
	It has at least one <onMessage.
	</li>
	<li>
	And/Or one <timeout.
	</li>
	<li>
	The attribute 'createInstance' specify if that activity receive the first request message or not. This attribute can have the following values:
	<ul>
	<li>
	"yes" when this is receive is used to receive the first request message and create a new instance of the process.
	</li>
	<li>
	"no" to specify other use.
	</li>
	</ul>
	</li>
	</ul>
	This element is used with the <onMessage and <onAlarm.
 @see OnMessage
	@see OnAlarm
 */
@ClassVersion(date = {"05/12/2012", "25/06/2019"},
		reason = {"correction : sort : call to scope.sort instead of scope.getSequence.sort",
				"Added recordIO with the name of onMessage"
		})
public class Pick extends Activity {
    // Branch array as passed to setOnMessage; sort and setParent accept null, but getMaxSequence
    // and generate index it without a check.
    OnMessage[] onMessage;
    boolean createInstance;
    // Combined with the process-wide in-memory flag in generate to choose the blocking JMS receive
    // path; no setter for it appears here.
    boolean inMemory;
    OnAlarm onAlarm;

    // These transient fields are left out of default Java serialization; the getters below compute
    // their values from the branches instead of reading these fields.
    public transient int minSequence;
    public transient int maxSequence;
    public transient long untilCondition;
    public transient long forCondition;
    public transient boolean interactive;

    /**
		Sets the <onMessage> this <pick have.
		@param val is the <onMessage> element.
     */
    public void setOnMessage(OnMessage[] val) {
        // The array reference is stored as given; children only point back to this pick after
        // setParent is called again.
        onMessage = val;
    }

    /**
		Gets the <onMessage> this <pick have.
		@return the <onMessage> element.
     */
    public OnMessage[] getOnMessage() {
        return onMessage;
    }

    /**
		Sets if this <pick creates a process instance.
     */
    public void setCreateInstance(boolean val) {
        createInstance = val;
    }

    /**
		Gets if this <pick creates a process instance.
     */
    public boolean getCreateInstance() {
        return createInstance;
    }

    /**
		Sets the <onAlarm> this <pick have.
		@param val is the <onAlarm> element.
     */
    public void setOnAlarm(OnAlarm val) {
        onAlarm = val;
    }

    /**
		Gets the <onAlarm> this <pick have.
		@return is the <onAlarm> element.
     */
    public OnAlarm getOnAlarm() {
        return onAlarm;
    }

    // Sorts the Sequence and the Scope of every branch, and of the alarm, whenever present; a
    // branch having both gets both sorted, and a null array or alarm is skipped.
    public void sort() {
        if (onMessage != null) {
            for (int i = 0; i < onMessage.length; i++) {
             Sequence seq=onMessage[i].getSequence();
             if(seq!=null) {
                 seq.sort();
             }
                  Scope scope=onMessage[i].getScope();
                  if(scope!=null) {
                   scope.sort();
                  }
            }
        }
        if (onAlarm != null) {
         Sequence seq=onAlarm.getSequence();
         if(seq!=null) {
             seq.sort();
         }
               Scope scope=onAlarm.getScope();
               if(scope!=null) {
                scope.sort();
               }
        }
    }

    @Override
    public void setParent(NamedDescription p) {
        // The pick's own parent is set first, then every branch and the alarm are re-parented to
        // this pick, so nested bodies resolve their enclosing activity through it.
        super.setParent(p);
        if (onMessage != null) {
            for (int i = 0; i < onMessage.length; i++) {
                onMessage[i].setParent(this);
            }
        }
        if (onAlarm != null) {
            onAlarm.setParent(this);
        }
    }

    /**
		Starting sequence number of this element.
     */
    public int getMinSequence() {
        // The range starts at the pick's own sequence number, which generate uses as the lower
        // bound of its runtime range test.
        return getSequenceNumber();
    }

    /**
		Ending sequence number of this element.
     */
    public int getMaxSequence() {
        // Takes the largest getMaxSequence over every branch Sequence and Scope and the alarm's,
        // starting from 0: with branch maxima 12 and 15 and an alarm scope at 18 the result is 18;
        // with no bodies it is 0.
        int max = 0;

        for (int i = 0; i < onMessage.length; i++) {
            Sequence seq = onMessage[i].getSequence();
            if (seq != null) {
                int m = seq.getMaxSequence();
                if (m > max) {
                    max = m;
                }
            }
            Scope scope = onMessage[i].getScope();
            if (scope != null) {
                int m = scope.getMaxSequence();
                if (m > max) {
                    max = m;
                }

            }
        }

        if (onAlarm != null) {
            Sequence seq = onAlarm.getSequence();
            if (seq != null) {
                int m = seq.getMaxSequence();
                if (m > max) {
                    max = m;
                }
            }
            Scope scope = onAlarm.getScope();
            if (scope != null) {
                int m = scope.getMaxSequence();
                if (m > max) {
                    max = m;
                }
            }
        }
        return max;
    }

    // Returns the smallest non-zero until value over the alarm's timeouts, with 0 treated as
    // unset: values 0, 5000 and 3000 give 3000; no alarm, no timeouts or only zeros give 0.
    public long getUntilCondition() {
        if (onAlarm == null) {
            return 0;
        }
        Timeout to[] = onAlarm.getTimeout();
        if (to == null) {
            return 0;
        }

        long min = Long.MAX_VALUE;
        for (int i = 0; i < to.length; i++) {
            if (to[i].getUntilCondition() != 0) {
                if (to[i].getUntilCondition() < min) {
                    min = to[i].getUntilCondition();
                }
            }
        }
        if (min == Long.MAX_VALUE) {
            return 0;
        }

        return min;
    }

    // Same scan as getUntilCondition but over the for values; 0 still means no limit was found.
    public long getForCondition() {
        if (onAlarm == null) {
            return 0;
        }

        Timeout to[] = onAlarm.getTimeout();
        if (to == null) {
            return 0;
        }

        long min = Long.MAX_VALUE;
        for (int i = 0; i < to.length; i++) {
            if (to[i].getForCondition() != 0) {
                if (to[i].getForCondition() < min) {
                    min = to[i].getForCondition();
                }
            }
        }
        if (min == Long.MAX_VALUE) {
            return 0;
        }

        return min;
    }

    // Stops at the first interactive branch; a null branch array yields false.
    public boolean getInteractive() {
        OnMessage om[] = getOnMessage();
        if (om != null) {
            for (int i = 0; i < om.length; i++) {
                if (om[i].getInteractive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void generate(PrintWriter out, Process process) throws Exception {
        // sn names the emitted method execPick<sn> and is written as a literal into its timer,
        // trace and exception calls.
        int sn = getSequenceNumber();
        OnMessage om[] = getOnMessage();
        OnAlarm oa = getOnAlarm();

        out.println();
        out.println("	// Pick " + getName());
        out.println("	void execPick" + sn + "() throws Exception {");
        out.println("		int realSeq=getSequence();");
        out.println("		if(stderrTrace>0)");
        // Class name and sn are fixed at generation, while the escaped quotes leave realSeq,
        // receivedMessage and timedout to be concatenated at runtime.
        out.println("			traceActivity(\"Execute " + getClass().getName() + " seq " + sn + ", real seq \"+realSeq+\" received \"+receivedMessage+\" timedout \"+timedout);");

        // nextSeq is the next sequence number from this pick or the next brother
        //   if timeout or no message was received, resume execution AFTER this pick
        int nextSeq = getMaxSequence() + 1;
        // Resume point after the pick: the next sibling's number if there is one, else max+1, e.g.
        // a maximum of 20 with no sibling gives 21. The cast throws ClassCastException unless the
        // parent is a Sequence.
        Activity next = ((Sequence) parent).getNextActivity();
        if (next != null) {
            nextSeq = next.getSequenceNumber();
        }

        // The emitted method does nothing unless the runtime sequence lies within the pick's
        // range; with range 10..20, a call at sequence 7 returns at once.
        out.println("		if(realSeq<" + getMinSequence() + " || realSeq>" + getMaxSequence() + ")");
        out.println("			return;");
        // A commented-out pick drops its executed-activity record and jumps straight to nextSeq
        // without waiting or running any branch.
        out.println("		boolean commentedOut=isCommentedOut(\"" + getName() + "\", " + getCommentOut() + ");");
        out.println("		if(commentedOut) {");
        out.println("			removeExecutedActivity(realSeq);");
        out.println("			forceSequence(" + nextSeq + ");");
        out.println("			return;");
        out.println("		}");

        int parentSeq = getParentActivitySequence();
        out.println("		ExecEnterPick execEnter=null;");
        out.println("		if(traceSession!=null) {");
        out.print("			String [] waitMsg={");
        // One expected message name per branch for the trace record: ejb and websrv ports take the
        // operation's best input, every other port type its best output. An unknown port name
        // makes port null and fails generation.
        for (int i = 0; i < om.length; i++) {
            String pn = om[i].getPortName();
            Port port = process.getDefinitions().getPort(pn);
            String on = om[i].getOperationName();

            String mn = null;
            if (port.getType().equals("ejb") || port.getType().equals("websrv")) {
                mn = port.getOperation(on).getBestInput();
            } else {
                mn = port.getOperation(on).getBestOutput();
            }

            if (i > 0) {
                out.print(", ");
            }
            out.print("\"" + mn + "\"");
        }
        out.println("};");

        out.println("			execEnter=(ExecEnterPick) traceSession.createExecRecord(ExecEnterPick.class);");
        out.println("			execEnter.fill(" + parentSeq + ", " + sn + ", " + getMaxSequence() + ", \"" + getName() + "\", waitMsg);");
        out.println("			execEnter.toXml();");
        out.println("		}");
        // Captured before any branch runs so that the recordIO call in each branch measures from
        // the same start.
        out.println("		long start=getDispatcher().getSessionInterruptionTime();");
        out.println("		try {");
        // A fault already on the stack element is rethrown here and ends in the generic catch at
        // the bottom of the method.
        out.println("			if(stackElement.getFault()!=null)");
        out.println("				throw stackElement.getFault();");

        boolean interactive = false;
        for (int i = 0; i < om.length; i++) {
            if (om[i].getInteractive()) {
                interactive = true;
                break;
            }
        }

        // Blocking receive path, used only when the process or pick is in memory and no branch is
        // interactive. It registers one JMS context per branch with one picker and waits up to the
        // computed milliseconds. A received message is added to the context, and a null result
        // sets timedout.
        if ((process.getInMemory() || inMemory) && !interactive) {
            out.println("			JmsPicker jpk = new JmsPicker();");
            out.println("			JmsMessageContext jmc=null;");
            for (int i = 0; i < om.length; i++) {
                out.println("			jmc = new JmsMessageContext(context,\"" + getName() + "\");");
                String pn = om[i].getPortName();
                Port port = process.getDefinitions().getPort(pn);
                String on = om[i].getOperationName();
                // Always the best output here, whatever the port type, unlike the waitMsg and
                // branch tests.
                String mn = port.getOperation(on).getBestOutput();
                Message msg = process.getDefinitions().getMessage(mn);
                out.println("			jmc.setMessageName(\"" + msg.getUri() + "\");");
                ProcessGenerator.configureJms(out, port, "jmc", "			");
                out.println("			jpk.addJmsMessageContext(jmc);");
            }

            // The pick's own onAlarm timeouts take precedence; only when there is no onAlarm is
            // the nearest enclosing scope with a timeout used. The wait in ms runs to the alarm's
            // earliest limit or to the scope's limit; without any timeout it is 5*60000, as for a
            // receive.
            Timeout to[] = null;
            String wait = "5*60000";
            if (oa != null) {
                to = oa.getTimeout();
                if (to != null)
                    wait = "(int) (new TimedActivity(" + sn + ", " + getUntilCondition() + "L, " + getForCondition() + "L, null).getLimit()-System.currentTimeMillis())";
            } else {
                Scope sc = process.getParentScopeWithTimeout(this);
                if (sc != null) {
                    to = sc.getTimeout();
                    wait = "(int) (getTimeLimit(" + sc.getSequenceNumber() + ")-System.currentTimeMillis())";
                }
            }

            // The message is rnm, as the branch tests below declare nm in the same method.
            out.println("			int to=" + wait + ";");
            // In the emitted code, to is the wait time in milliseconds computed just above.
            out.println("			NormalizedMessage rnm=jpk.receive(to);");
            out.println("			if(rnm!=null) {");
            out.println("				context.addMessage(rnm);");
            out.println("				dispatcher.addExecProperties(rnm);");

            // When an enclosing scope has a timeout, that scope's timer code is emitted inside the
            // received-message block.
            Scope sc = process.getParentScopeWithTimeout(this);
            if (sc != null) {
                ProcessGenerator.setTimer(out, sc.getSequenceNumber(), true, true, "			");
            }

            out.println("			}");
            out.println("			else");
            out.println("				timedout=true;");
        }

        interactive = false;
        for (int i = 0; i < om.length; i++) {
            String pn = om[i].getPortName();
            Port port = process.getDefinitions().getPort(pn);
            String on = om[i].getOperationName();

            String mn = null;

            if (port.getType().equals("ejb") || port.getType().equals("websrv")) {
                mn = port.getOperation(on).getBestInput();
            } else {
                if ("work".equals(port.getType())) {
                    interactive = true;
                }
                mn = port.getOperation(on).getBestOutput();
            }

            // The first branch opens an if chain and later ones become else-if, so one run enters
            // at most one branch; the alarm and waiting cases below extend the same chain.
            if (i == 0) {
                out.print("			");
            } else {
                out.print("			else ");
            }

            // A branch is taken when replay is on and the sequence is within that branch's range,
            // or when its message is present with content and either it is the received message
            // name or a replay is in progress.
            out.println("if((stackElement.getReplay() && getSequence() >= " + om[i].getMinSequence() + " && getSequence() <= " + om[i].getMaxSequence()
                    + ") || (context.getMessage(\"" + mn + "\")!=null && (\"" + mn + "\".equals(receivedMessage) || isReplaying()) && context.getMessage(\"" + mn + "\").getContent()!=null)) {");
            out.println("				if(stderrTrace>0)");
            out.println("					traceActivity(\"\\tExecute OnMessage " + mn + "\");");
            out.println("				NormalizedMessage nm=context.getMessage(\"" + mn + "\");");
            out.println("				if(execEnter!=null) {");
            out.println("					execEnter.endFill(nm,nm.getRawContent());");
            out.println("					execEnter.toXml();");
            out.println("				}");
            // Only on first entry, while the sequence is still the pick's own, is the timer
            // removed, the message validated and receivedMessage cleared; resuming inside the
            // branch body skips this.
            out.println("				if(getSequence()==" + sn + ") {");
            out.println("					removeTimer(" + sn + ");");

            process.getDefinitions().getMessage(mn);
            // Validation is emitted when the operation asks for it, except for an
            // instance-creating pick on a jms port; a failure becomes a MessageContentException
            // coded validate-<message>, keeping the cause.
            if (port.getOperation(on).getValidate()) {
                if (!getCreateInstance() || !"jms".equals(port.getType())) {
                    out.println("					try {");
                    out.println("						nm.validate();");
                    out.println("					} catch (Exception vx) {");
                    out.println("						MessageContentException fx=new MessageContentException(\"validate-" + mn + "\", " + sn + ", vx.toString());");
                    out.println("						fx.initCause(vx);");
                    out.println("						throw fx; ");
                    out.println("					}");
                }
            }
            out.println("					receivedMessage=null;");
            out.println("				}");
            // IO is recorded under the branch's name with the start time taken before waiting.
            out.println("			context.recordIO(\""+om[i].getName()+"\", \"pick\", start);");
            // After the branch's scope runs, the stack is cut back to the pick and the local
            // sequence moves to nextSeq, so later calls resume after the pick; an exit trace
            // record is written before returning.
            Scope scope = om[i].getScope();
            if (scope != null) {
                out.println("				forceSequence(" + scope.getSequenceNumber() + ");");
                out.println("				execScope" + scope.getSequenceNumber() + "();");
                out.println("				truncateStack(" + sn + ");");
                out.println("				forceLocalSequence(" + sn + ", " + nextSeq + ");");
                out.println("				if(traceSession!=null) {");
                out.println("					ExecExitPick exec=(ExecExitPick) traceSession.createExecRecord(ExecExitPick.class);");
			    out.println("			exec.setContextSequence(" + sn + ");");
                out.println("					exec.fill(execEnter,null);");
                out.println("					exec.toXml();");
                out.println("				}");
                out.println("				return;");
            }

            // Same run, truncate and advance steps as for a scope, applied to the branch's
            // Sequence.
            Sequence seq = om[i].getSequence();
            if (seq != null) {
                out.println("				forceSequence(" + seq.getSequenceNumber() + ");");
                out.println("				execSequence" + seq.getSequenceNumber() + "();");
                out.println("				truncateStack(" + sn + ");");
                out.println("				forceLocalSequence(" + sn + ", " + nextSeq + ");");
                out.println("				if(traceSession!=null) {");
                out.println("					ExecExitPick exec=(ExecExitPick) traceSession.createExecRecord(ExecExitPick.class);");
                out.println("					exec.fill(execEnter,null);");
                out.println("					exec.toXml();");
                out.println("				}");
                out.println("				return;");
            }

            out.println("			}");

        }

        // throwTimeout stays true when there is no alarm body to run. In that case a timeout is
        // turned into a ProcessTimeoutException.
        boolean throwTimeout = true;
        // With an alarm body (max not -1), the alarm is taken on replay within its range or on
        // timeout; otherwise only a timeout reaches this case.
        if (oa != null && oa.getMaxSequence() != -1) {
            out.println("			else if((stackElement.getReplay() && getSequence() >= " + oa.getMinSequence() + " && getSequence() <= " + oa.getMaxSequence() + ") || timedout==true) {");
        } else {
            out.println("			else if(timedout==true) {");
        }

        if (oa != null && oa.getMaxSequence() != -1) {
            // timedout is reset and the pick's timer removed only on first entry, as for message
            // branches.
            out.println("				if(getSequence()==" + sn + ") {");
            out.println("					timedout=false;");
            out.println("					removeTimer(" + sn + ");");
            out.println("				}");

            out.println("				if(stderrTrace>0)");
            out.println("					traceActivity(\"\\tExecute OnAlarm\");");
            out.println("				if(execEnter!=null) {");
            out.println("					execEnter.endFill(null, null);");
            out.println("					execEnter.toXml();");
            out.println("				}");
            // The Scope is emitted before the Sequence, and each one that is present turns off
            // throwTimeout.
            if (oa.getSequence() != null || oa.getScope() != null) {
                Scope scope = oa.getScope();
                if (scope != null) {
                    out.println("				forceSequence(" + scope.getSequenceNumber() + ");");
                    out.println("				execScope" + scope.getSequenceNumber() + "();");
                    out.println("				truncateStack(" + sn + ");");
                    out.println("				forceLocalSequence(" + sn + ", " + nextSeq + ");");
                    out.println("				if(traceSession!=null) {");
                    out.println("					ExecExitPick exec=(ExecExitPick) traceSession.createExecRecord(ExecExitPick.class);");
                    out.println("					exec.fill(execEnter,null);");
                    out.println("					exec.toXml();");
                    out.println("				}");
                    out.println("				return;");
                    throwTimeout = false;
                }

                Sequence seq = oa.getSequence();
                if (seq != null) {
                    out.println("				forceSequence(" + seq.getSequenceNumber() + ");");
                    out.println("				execSequence" + seq.getSequenceNumber() + "();");
                    out.println("				truncateStack(" + sn + ");");
                    out.println("				forceLocalSequence(" + sn + ", " + nextSeq + ");");
                    out.println("				if(traceSession!=null) {");
                    out.println("					ExecExitPick exec=(ExecExitPick) traceSession.createExecRecord(ExecExitPick.class);");
                    out.println("					exec.fill(execEnter,null);");
                    out.println("					exec.toXml();");
                    out.println("				}");
                    out.println("				return;");
                    throwTimeout = false;
                }
            }
        }

        // The timeout fault is coded timedout-<sn> and is recorded in the enter trace before being
        // thrown.
        if (throwTimeout) {
            out.println("				FaultException fx=new ProcessTimeoutException(\"timedout-" + sn + "\"," + sn + ", \"" + getName() + "\");");
            out.println("				if(execEnter!=null) {");
            out.println("					execEnter.endFill(fx, null);");
            out.println("					execEnter.toXml();");
            out.println("				}");
            out.println("				throw fx;");

        }
        out.println("			}");
        // Final case: the pick is at its own sequence with no matching branch. A stray received
        // message raises CorrelationViolationException; otherwise a timer is set, interactive work
        // is registered and the method suspends.
        out.println("			else if(getSequence()==" + sn + ") {");
        out.println("				if(receivedMessage!=null) {");
        out.println("					FaultException fx=new CorrelationViolationException(\"" + getName() + "\"," + sn + ", \"Wrong message, got \"+receivedMessage);");
        out.println("					if(execEnter!=null) {");
        out.println("						execEnter.endFill(fx, null);");
        out.println("						execEnter.toXml();");
        out.println("					}");
        out.println("					throw fx;");
        out.println("				}");
        // An onAlarm arms the pick's own timer, keyed by sn; without one, the nearest enclosing
        // scope with a timeout gets its timer set instead.
        if (oa != null) {
            ProcessGenerator.setTimer(out, sn, false, false, "				");
        } else {
            Scope sc = process.getParentScopeWithTimeout(this);
            if (sc != null) {
                ProcessGenerator.setTimer(out, sc.getSequenceNumber(), true, true, "				");
            }
        }

        boolean abDeclared = false;
        for (int i = 0; i < om.length; i++) {

            if (om[i].getInteractive()) {
                String pn = om[i].getPortName();
                Port port = process.getDefinitions().getPort(pn);
                String on = om[i].getOperationName();

                String mn = port.getOperation(on).getBestOutput();

                // The ActivityBacker is declared once, for the first interactive onMessage.
                if (!abDeclared) {
                    abDeclared = true;
                    out.println("				ActivityBacker ab=new ActivityBacker();");
                    out.println("				ab.setProcess(\"" + process.getName() + "\");");
                    out.println("				ab.setProcessVersion(context.getVersion());");
                    out.println("				ab.setActivity(\"" + getName() + "\");");
                    out.println("				ab.setSessid(context.getProcessId());");
                    out.println("				ab.setUser(context.getWorkUser());");
                    // The work item's due time is the pick's time limit, looked up by sn.
                    out.println("				ab.setDue(getTimeLimit(" + sn + "));");
                }

                // use branch name if exists to manage autoSequence
                String branch = om[i].getName();
                // An unnamed branch falls back to its index, e.g. the third one becomes "2"; this
                // key drives both the grant lookup and setBranch.
                if (branch == null) {
                    branch = Integer.toString(i);
                }
                // A grant for this pick and branch marked lastUser enables autoNext and passes the
                // current work permissions.
                Grant grant = process.getDefinitions().getSecurity().getGrant(getName(), branch);
                if (grant != null) {
                    if (grant.getLastUser()) {
                        out.println("				ab.setAutoNext(true);");
                        out.println("				ab.setPermissions(context.getWorkPermissions());");
                    }
                }

                out.println("				ab.setBranch(\"" + branch + "\");");
                out.println("				addHumanWork(ab,\"" + mn + "\");");
            }

        }

        // Ending with ExitException("async") suspends the instance until a message or timer
        // resumes it.
        out.println("				throw new ExitException(\"async\");");
        out.println("			}");
        // ExitException is rethrown unchanged so suspension is not reported as a fault; any other
        // exception becomes a FaultException coded pick-<name> unless it already is one, after an
        // exit trace record.
        out.println("		} catch (ExitException ex) {");
        out.println("			throw ex;");
        out.println("		} catch (Exception ex) {");
        out.println("			FaultException fx=null;");
        out.println("			if(ex instanceof FaultException)");
        out.println("				fx=(FaultException) ex;");
        out.println("			else {");
        out.println("				fx=new FaultException(\"pick-" + name + "\", " + sn + ", ex.toString());");
        out.println("				fx.initCause(ex);");
        out.println("			}");
        out.println("			if(traceSession!=null) {");
        out.println("				ExecExitPick exec=(ExecExitPick) traceSession.createExecRecord(ExecExitPick.class);");
        out.println("				exec.fill(execEnter,null);");
        out.println("				exec.toXml();");
        out.println("			}");
        out.println("			throw fx;");
        out.println("		}");
        out.println("	}");

        //
        // Generate the child activities
        //
        for (int i = 0; i < om.length; i++) {
            if (process.getTrace() > 0) {
                System.err.println("Generating " + om[i].getMinSequence() + "\tOnMessage\t: " + om[i].getName());
            }
            if (om[i].getScope() != null) {
                Scope scp = om[i].getScope();
                if (process.getTrace() > 0) {
                    System.err.println("Generating " + scp.getSequenceNumber() + "\tScope\t: " + scp.getName());
                }
                om[i].getScope().generate(out, process);
            } else if (om[i].getSequence() != null) {
                om[i].getSequence().generate(out, process);
            }
        }
        // The alarm body follows the same scope-first rule as the message branches.
        if (oa != null) {
            if (process.getTrace() > 0) {
                System.err.println("Generating " + oa.getMinSequence() + "\tOnAlarm\t: " + oa.getName());
            }
            if (oa.getScope() != null) {
                Scope scp = oa.getScope();
                if (process.getTrace() > 0) {
                    System.err.println("Generating " + scp.getSequenceNumber() + "\tScope\t: " + scp.getName());
                }
                oa.getScope().generate(out, process);
            } else if (oa.getSequence() != null) {
                oa.getSequence().generate(out, process);
            }
        }
    }

}
