package zenvizo.util;

/** Checks the parameters entered by the user for a port.
 * 
 */
public interface PortParametersEditor
{
    /** This the method which verifies that all mandatory fields will be filled before launching the port.
     * 
     * @return Null if no problem, error message otherwise.
     */
    public String checkProperties
            ();
}
