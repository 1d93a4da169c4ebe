/*
 * Named fault carrying a message; `clone` builds a new `Fault` copying message, name and
 * description.
 */
package zenvizo.process.bpel;

public class Fault extends NamedDescription
{
	String message;

	public void setMessage(String val)
		{ message=val; }

	public String getMessage()
		{ return message; }


	public Object clone()
	{
		Fault newFault=new Fault();
		newFault.setMessage(getMessage());
		newFault.setName(getName());
		newFault.setDescriptionFrom( this );
		return newFault;
	}
}
