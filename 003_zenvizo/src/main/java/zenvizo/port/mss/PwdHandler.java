/*
 * Fills a WS-Security password callback with the authPin value read from the configuration object
 * passed to the constructor. Only the first callback in the array is handled, and it must be a
 * WSPasswordCallback or a ClassCastException results.
 */
package zenvizo.port.mss;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import zenvizo.port.dmp.Utilities;

import org.apache.ws.security.WSPasswordCallback;

public class PwdHandler implements CallbackHandler
{
    Object config;

    public PwdHandler() {
    }

    public PwdHandler(Object beanConf) {
        this.config = beanConf;
    }

    @Override
    public void handle( Callback[] callbacks )throws IOException, UnsupportedCallbackException
    {
        WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];
        String user = pc.getIdentifier();

        // The usage code and identifier are printed to System.err both before and after the
        // callback is filled, for tracing.
        System.err.println("PWD HANDLER " + pc.getUsage() + " user " + user);
        // Usages 1, 2 and 3 all return the authPin property from config; usage 3 also sets the
        // identifier to "1". Other usages leave the callback unchanged.
        if(pc.getUsage() == 2) {
            pc.setPassword( Utilities.getStringProperty( "authPin", config ) );
        } else if(pc.getUsage() == 3) {
            pc.setIdentifier( "1" );
            pc.setPassword( Utilities.getStringProperty( "authPin", config ) );
        } else if(pc.getUsage() == 1) {
            pc.setPassword( Utilities.getStringProperty( "authPin", config ) );
        }
        System.err.println("WSClient user:" + user + " use:" + pc.getUsage());
    }
}
