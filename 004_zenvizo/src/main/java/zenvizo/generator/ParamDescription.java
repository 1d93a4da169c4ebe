package zenvizo.generator;

/**
 * The parameter names of one method of a bean, and the name of what it returns, as the
 * generated pages show them (appdesc.xml).
 */
public class ParamDescription {

	String method;
	String[] param;
	String returnedName;

	public void setMethod(String val) {
		method = val;
	}

	public String getMethod() {
		return method;
	}

	public void setParam(String[] val) {
		param = val;
	}

	public String[] getParam() {
		return param;
	}

	public void setReturnedName(String val) {
		returnedName = val;
	}

	public String getReturnedName() {
		return returnedName;
	}
}
