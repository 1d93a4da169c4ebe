package zenvizo.tools;

import zenvizo.convert.JavaXML;

public class SshTunnelServerConfig  {
    private SshTunnelConfig[] sshTunnelConfig;


    /**
     * Get the SshTunnelConfig value.
     * @return the SshTunnelConfig value.
     */
    public SshTunnelConfig[] getSshTunnelConfig() {
        return sshTunnelConfig;
    }

    /**
     * Set the SshTunnelConfig value.
     * @param newSshTunnelConfig The new SshTunnelConfig value.
     */
    public void setSshTunnelConfig( SshTunnelConfig[] newSshTunnelConfig) {
        sshTunnelConfig = newSshTunnelConfig;
    }





    /** 
     * Use meta data to return a string representing this bean in XML.
     *
     * @return A string containing XML representing this bean.
     */
    public String toString() {
        return toString (false);
    }

    /** 
     * Use meta data to return a string representing this bean in XML.
     *
     * @param generateAll If true, then force all elements to be generated.
     * @return A string containing XML representing this bean.
     */
    public String toString( boolean generateAll ) {
        JavaXML xmlConv=new JavaXML();
        xmlConv.setFormat("allow-java-encodings=false");
        xmlConv.setFormat("class-comments=false");
        xmlConv.setFormat("indent=2");
        if( generateAll ) 
            xmlConv.setFormat("generate-all=true");
        return (String) xmlConv.convert(this);
    }
}
