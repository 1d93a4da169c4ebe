package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.TimedActivity;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Stocke les données de trace d'une activité d'attente
 */
@ClassVersion(date = "15/09/2021", reason =  "Correction : xml-isation du nom dans print exec pour trace")
public class ExecWait extends Exec implements ExecAsync
{
  String untilLimit;
  boolean async;
  boolean firstPartDone = false;
  boolean allAvailable  = false;
  long passivated;
  long activated;

  /**
   * @param parentSeq   numéro de séquence du parent de l'activité
   * @param mySeq       numéro de séquence de l'activité
   * @param actName     nom de l'activité
   * @param to          limite
   * @param asy         indicateur d'activité asynchrone
   */
  public void fill( int parentSeq, int mySeq, String actName, long to, boolean asy )
  {
    // An activity whose sequence is below the context sequence is flagged as skipped, so nothing
    // of it is written.
    if( contextSequence > mySeq ) {
      skip = true;
    }

    containerSequence = parentSeq;
    sequence = mySeq;
    name = actName;
    async = asy;
    // A positive duration is turned into an absolute deadline from now, for example 5000 gives now
    // plus 5 seconds.
    if( to > 0 ) {
      untilLimit = GenUtility.formatTime( to + System.currentTimeMillis() );
    }
    else {
      // With no duration given, the deadline comes from the timed activity saved for this
      // sequence, if it has one.
      TimedActivity tp = engine.getProcessContext().getTimedActivity( mySeq );
      if( tp != null && tp.getLimit() > 0 ) {
        long until = tp.getLimit();
        untilLimit = GenUtility.formatTime( until );
      }
    }

    // Reprise d'une attente déjà tracée : on garde son horodatage et son id
    ExecWait saved = (ExecWait)traceSession.getContainer( sequence );
    if( saved != null ) {
      timestamp = saved.getTimestamp();
      id        = saved.getId();
      // The opening tag was already written before the wait was resumed, so the next toXml only
      // writes the closing part.
      firstPartDone = true;
    }
  }

  public void setAsync( boolean val )
  {
    async = val;
  }

  public boolean getAsync()
  {
    return async;
  }

  public void setUntilLimit( String val )
  {
    untilLimit = val;
  }

  public void setPassivated( String val )
  {
    passivated = GenUtility.parseTime( val );
  }

  public void setActivated( String val )
  {
    activated = GenUtility.parseTime( val );
  }

  public void endFill()
  {
    // A positive passivated time from the session replaces the start time, so the duration is
    // counted from that point.
    long ts = traceSession.getPassivatedTime();
    if( ts > 0 ) {
      timestamp = ts;
    }
    duration = System.currentTimeMillis() - timestamp;
    allAvailable = true;
  }


  /**
   * Sortie du xml
   * <p>
   * @param indent   niveau de décalage
   * @param output   flux de sortie
   */
  @Override
  public void toXml( String indent, PrintWriter output ) throws Exception
  {
    if( skip || closed ) {
      return;
    }
    // The element is written in two passes: the first opens it, and a later pass closes it once
    // endFill has run.
    if( !firstPartDone ) {
      output.println( "<exec-wait name=\"" + StringUtility.escapeXml(true, this.name) + "\">" );
      commonToXml( indent, output );
      if( async ) {
        output.println(" <async>true</async>" );
      }
      if( untilLimit != null ) {
        output.println(" <until-limit>" + untilLimit + "</until-limit>" );
      }
      firstPartDone = true;
      output.flush();
    }
    else {
      if( allAvailable ) {
        // A call made before endFill writes nothing, so the element stays open until the data are
        // complete.
        firstPartDone = false;
        output.println( " <duration>" + duration + "</duration>" );
        output.println( "</exec-wait>" );
        output.flush();
        closed = true;
      }
    }
  }


  /**
   * Complète la balise de fin
   * <p>
   * @param status    état de l'activité
   * @param output   flux de sortie
   */
  @Override
  public void complete( String status, PrintWriter output ) throws Exception
  {
    // The closed flag makes sure the closing tag is written only once, whether by toXml or by
    // complete.
    if( closed  ) {
      return;
    }
    duration = System.currentTimeMillis() - timestamp;
    output.println( " <status>" + status + "</status>" );
    output.println( " <duration>" + duration + "</duration>" );
    output.println( "</exec-wait>" );
    output.flush();
    closed = true;
  }
}
