package zenvizo.transform;

import zenvizo.jms.MailMessage;
import zenvizo.util.StringUtility;

/**
 * this transformer copies a MailMessage into the output and can replace its text
 *
 */
public class MailCopyTransformer extends MailTransformer
{
	String text;
	
	/**
	 * Constructor
	 */
	public MailCopyTransformer()
	{
	}
	
	/**
	 * see Transformer interface
	 *
	 * @param input
	 * @param output
	 * @return the copied MailMessage
	 */
	public Object transform(Object input, Object output)
	{
		if(input == null)
			return null;
		// A single-element array holding a MailMessage is unwrapped; any other array is rejected
		// below.
		if(input.getClass().isArray())
		{
			Object[] t = (Object[])input;
			if((t.length == 1) && (t[0] instanceof MailMessage))
				input = t[0];
		}
		if(input instanceof MailMessage == false)
			throw new IllegalArgumentException(input.getClass().getName()+": input is not a MailMessage");
		if(output == null)
			output = new MailMessage();
		else if(output instanceof MailMessage == false)
			throw new IllegalArgumentException(output.getClass().getName()+": output is not MailMessage");

		if(debug)
			System.err.println("MailCopyTransformer IN "+((MailMessage)input).toString(true,"",false));
		
		// The output instance serves as the template to clone from, so its settings may shape the
		// copy.
		MailMessage mm = (MailMessage)((MailMessage)output).clone(input);
		finalizeTransform(mm);
		
		// Every %s in the template is replaced by the original text; when that text is empty the
		// template is used as is, with %s still in it.
		if(!StringUtility.isEmpty(text))
		{ // text template, %s is replaced by the original text
			String s = text;
			if(!StringUtility.isEmpty(mm.getText()))
				s = s.replace("%s", mm.getText());
			mm.setText(s);
		}

		if(debug)
			System.err.println("MailCopyTransformer OUT "+mm.toString(true,"",false));

		return mm;
	}

	/**
	 * @return Returns the text.
	 */
	public String getText()
	{
		return text;
	}
	
	/**
	 * @param text
	 *                The text to set.
	 */
	public void setText(String text)
	{
		this.text = text;
	}
}
