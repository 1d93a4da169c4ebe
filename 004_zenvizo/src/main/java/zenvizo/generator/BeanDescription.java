package zenvizo.generator;

/**
 * The descriptions of the methods of one bean (appdesc.xml).
 */
public class BeanDescription {

	String ejbName;
	ParamDescription[] paramDescription;

	public void setEjbName(String val) {
		ejbName = val;
	}

	public String getEjbName() {
		return ejbName;
	}

	public void setParamDescription(ParamDescription[] val) {
		paramDescription = val;
	}

	public ParamDescription[] getParamDescription() {
		return paramDescription;
	}

	/** The description of a method, or null. */
	public ParamDescription getParam(String method) {
		for (int i = 0; paramDescription != null && i < paramDescription.length; i++)
			if (method.equals(paramDescription[i].getMethod()))
				return paramDescription[i];
		return null;
	}
}
