package zenvizo.util;

import java.util.Properties;

import javax.swing.JComponent;

/** A port properties plugin gives you the opportunity of brewing yourself your own properties window. You can
 * then access so a much more flexible way of getting parameters from the user.
 * 
 */
@ClassVersion
(
    date =
    {
        "10/06/2008",
        "04/08/2009"
    },
    reason =
    {
        "Creation of this interface",
        "Object callback added as parameter to each method of this interface"
    }
)
public interface PortPropertiesPlugin extends PortParametersEditor
{
    // Property key holding the port name.
    public static final String portNameLabel = "portName";

    /** This method inserts the component you have designed to the properties window. This component will be added to
     * the center pane of a JPanel whose layout is set to BorderLayout. In the north part of this panel will appear a
     * label containing the connector name and in the south part will appear the mandatory/optional notice.
     * 
     * @param currentProperties The current properties.<br>If this parameter is not null, your component must
     * set its GUI according to the properties content.
     * @param callback The object to be called back with this method.
     * @return The component you have designed.
     */
    public JComponent getComponent
            (
                Properties currentProperties,
                Object callback
            );

    /** This method returns the title of the parameters dialog. If you add in this dialog a radio button for customer
     * choices then you must check into this method which radio button has been clicked in order to return
     * the right title.
     * 
     * @param jndiName JNDI name of the port being opened.
     * @param callback The object to be called back with this method.
     * @return The title.
     */
    @Deprecated
    public String getDialogTitle
            (
                String jndiName,
                Object callback
            );

    /** This is the method which must insert into the property object the results of your component.<br><br>
     * <b>Warning:</b><br>
     * Before launching the getProperties() method, the properties window will call automatically first
     * the <b>checkProperties()</b> method. <b>checkProperties()</b> MUST verify that all mandatory properties have
     * the right amount and type of data.
     * 
     * @param callback The object to be called back with this method.
     * @return The built properties.
     */
    @Deprecated
    public Properties getProperties
            (
                Object callback
            );

    /** This method gives you access to another plugin with which you might need to communicate.
     * 
     * @param forObject If true, returns {@link zenvizo.network.Port} and if false returns {@link zenvizo.network.Connector}.
     * @param callback The object to be called back with this method.
     * @return The plugin object. Null if not found.
     */
    public Object getPluginObject
            (
                boolean forObject,
                Object callback
            );

    /** This method is launched when the user closes the Keys window <b>whatever the mode (even if
     * cancel)</b>.
     * 
     * @param valid Indicates the user clicked on the OK button (if not the properties should be closed
     * anyway.)
     * @param callback The object to be called back with this method.
     */
    public void cleanup
            (
                boolean valid,
                Object callback
            );
}
