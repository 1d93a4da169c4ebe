/*
 * Parses and validates WSDL2Java command-line options, then runs the Axis parser on wsdlURI. An
 * argument error or a failing run surfaces as an IllegalArgumentException.
 */
package zenvizo.tools;

import java.util.List;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.wsdl.WSDL2Java;

public class AxisWSDL2Java extends WSDL2Java {

    public void run(String []args) {
        CLArgsParser argsParser = new CLArgsParser(args, options );
        if (( null != argsParser.getErrorString()) ) {
            throw new IllegalArgumentException(argsParser.getErrorString()) ;
        }

        List clOptions = argsParser.getArguments() ;

        for (int i = 0; i < clOptions.size(); i++) {
            parseOption((CLOption)clOptions.get(i)) ;
        }

        validateOptions() ;
	// user.dir is blanked only for the parser run, and finally restores it even when the run
	// fails.
	String work = System.getProperty("user.dir");
	System.setProperty("user.dir","");
	try
	{

	    parser.run( wsdlURI );
	}
	catch (Exception x) {
	    x.printStackTrace();
	    throw new IllegalArgumentException(x.toString());
	}
	finally
	{
	    System.setProperty("user.dir",work);
	}
    }
}
