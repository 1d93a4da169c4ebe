/*
 * Runs Axis's Java2WSDL steps on an argument array: it parses and validates the options, then has
 * the emitter write WSDL for className. A parse, option or emit failure becomes an
 * IllegalArgumentException, and 0 is returned only on success.
 */
package zenvizo.tools;

import java.util.List;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.wsdl.Java2WSDL;

public class AxisJava2WSDL extends Java2WSDL {
    public int run(String []args) {
	CLArgsParser argsParser = new CLArgsParser(args,options);
	if (( null != argsParser.getErrorString()) ) {
	    throw new IllegalArgumentException(argsParser.getErrorString());
	}
	List clOptions = argsParser.getArguments() ;
	for (int i = 0; i < clOptions.size(); i++) {
	    if (!parseOption((CLOption)clOptions.get(i))) {
		throw new IllegalArgumentException("option "+i);
	    }
	}
	validateOptions() ;
	try {
	    if( !namespaceMap.isEmpty() ) {
                emitter.setNamespaceMap( namespaceMap );
            }
	    emitter.setCls(className);
            // Without an implementation file name, one WSDL is emitted in the chosen mode;
            // otherwise the emitter is given both file names.
            if( wsdlImplFilename == null ) {
                emitter.emit( wsdlFilename, mode );
            }
            else {
		emitter.emit( wsdlFilename, wsdlImplFilename );
	    }
	    return 0;
	}
	catch (Exception x) {
	    x.printStackTrace();
	    throw new IllegalArgumentException(x.toString());
	}
    }
}
