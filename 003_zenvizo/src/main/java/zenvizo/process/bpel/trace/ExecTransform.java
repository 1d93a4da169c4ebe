package zenvizo.process.bpel.trace;

import java.io.PrintWriter;
import java.util.HashMap;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Stocke les données de trace d'une transformation
 */
@ClassVersion(date = "15/09/2021", reason =  "Correction : xml-isation du nom dans print exec pour trace")
public class ExecTransform extends Exec
{
  /**
   * Renseignement après activation de la transformation
   */
  String input[];
  String out;
  String result;
  String transformer;


  /**
   * Démarre la trace de données de la transformation
   * <p>
   * @param parentSeq   numéro de séquence du parent de l'activité
   * @param mySeq       numéro de séquence de l'activité
   * @param actName     nom de l'activité
   * @param trans       transformer utilisé
   */
  public void fill( int parentSeq, int mySeq, String actName, String trans )
  {
    // A context sequence above this activity's sequence marks it as already traced, so toXml
    // writes nothing for it.
    if( contextSequence > mySeq ) {
      skip = true;
    }
    containerSequence = parentSeq;
    sequence = mySeq;
    name = actName;
    transformer = trans;
  }


  /**
   * Transformer
   * <p>
   * @param val   transformer
   */
  public void setTransformer( String val )
  {
    transformer = val;
  }

  public String getTransformer()
  {
    return transformer;
  }

  /**
   * Données d'entrée
   * <p>
   * @param val   données d'entrée du transformer
   */
  public void setInput( String[] val )
  {
    input = val;
  }

  public String[] getInput()
  {
    return input;
  }

  public void addInput( String name, String type, Object in )
  {
    // The next input is numbered after those already held, so the first one is "in-0", then
    // "in-1", and so on.
    int idx = 0;
    if( input != null ) {
      idx = input.length;
    }

    HashMap extra = new HashMap();
    // The type is the key and the name the value, so the name is stored under the type given.
    extra.put( type, name);
    String sin = traceSession.dataToXml( in, "in-" + idx, extra, " " );

    // The array grows by one on each call, copying the earlier entries so their order is kept.
    String newIn[] = new String[idx+1];
    if( input == null ) {
      newIn[0] = sin;
    }
    else {
      System.arraycopy( input, 0, newIn, 0, idx );
      newIn[idx] = sin;
    }
    input = newIn;
  }

  /**
   * Données de sortie
   * <p>
   * @param val   données de sortie du transformer
   */
  public void setOut( String val )
  {
    out = val;
  }

  public String getOut()
  {
    return out;
  }

  public void setOut( String name, String type, Object val )
  {
    HashMap extra = new HashMap();
    extra.put( type, name );
    out = traceSession.dataToXml( val, "jb-out", extra, " " );
  }

  /**
   * Résultat
   * <p>
   * @param val   résultat du transformer
   */
  public void setResult( String val )
  {
    result = val;
  }

  public String getResult()
  {
    return result;
  }

  /**
   * Termine la trace de données de la transformation
   * <p>
   * @param name      nom de transformation d'exécution
   * @param type      type d'objet à importer
   * @param res       objet contenant le résultat à sauver
   */
  public void endFill( String name, String type, Object res )
  {
    HashMap extra = new HashMap();
    extra.put( type, name );

    // A null result sets the status to "error" and leaves any earlier result unchanged.
    status = "ok";
    if( res != null ) {
      result = traceSession.dataToXml( res, "jb-result", extra, " " );
    }
    else {
      status = "error";
    }
    // This assumes timestamp was set when the activity started; the duration is measured in
    // milliseconds.
    duration = System.currentTimeMillis() - timestamp;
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
    // An activity marked as skipped in fill writes no element at all.
    if( skip ) {
      return;
    }
    // The name is escaped because it goes into an attribute; transformer is written as it stands.
    output.println( "<exec-transform name=\"" + StringUtility.escapeXml(true, this.name) + "\">" );
    commonToXml( indent, output );
    output.println( " <transformer>" + transformer + "</transformer>" );
    if( input != null ) {
      // Null slots are skipped, which only happens when setInput was given an array holding nulls.
      for( int i=0; i<input.length; i++ ) {
        if( input[i] != null ) {
          output.print( input[i] );
        }
      }
    }
    if( out != null ) {
      output.print( out );
    }
    if( result != null ) {
      output.print( result );
    }
    output.println( " <duration>" + duration + "</duration>" );
    output.println( " <status>" + status + "</status>" );
    output.println( "</exec-transform>" );
    output.flush();
  }
}
