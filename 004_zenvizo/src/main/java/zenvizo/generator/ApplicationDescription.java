package zenvizo.generator;

/**
 * The descriptions of the beans of an application (META-INF/appdesc.xml), written by the
 * bean generators and read by the web application generator.
 */
public class ApplicationDescription {

	BeanDescription[] beanDescription;

	public void setBeanDescription(BeanDescription[] val) {
		beanDescription = val;
	}

	public BeanDescription[] getBeanDescription() {
		return beanDescription;
	}

	/** The description of a bean, or null. */
	public BeanDescription getBeanDescription(String ejbName) {
		for (int i = 0; beanDescription != null && i < beanDescription.length; i++)
			if (ejbName.equals(beanDescription[i].getEjbName()))
				return beanDescription[i];
		return null;
	}
}
