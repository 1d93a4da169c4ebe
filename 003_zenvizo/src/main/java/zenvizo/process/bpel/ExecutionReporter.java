/*
 * Reporter definition with an alert flag; `clone` copies name, description and flag, and gives the
 * copy its own role array instead of sharing this one.
 */
package zenvizo.process.bpel;

public class ExecutionReporter extends ReporterDefinition {
	boolean generateAlert;

	public void setGenerateAlert(boolean val)
		{ generateAlert=val; }

	public boolean getGenerateAlert()
		{ return generateAlert; }


	@Override
	public Object clone() {
		ExecutionReporter exec=new ExecutionReporter();
		exec.setName(getName());
		exec.setDescriptionFrom(this);

		exec.setGenerateAlert(getGenerateAlert());

		if(getRole()!=null) {
			String [] val=new String[getRole().length];
			for(int i=0; i<getRole().length; i++)
				val[i]=getRole()[i];
			exec.setRole(val);
		}
		return exec;
	}
}
