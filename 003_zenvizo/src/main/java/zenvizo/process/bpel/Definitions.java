/*
 * Holds the process-wide declarations: messages, variables, correlation sets, reporter
 * definitions, ports, security grants and widget definitions. Each array has a plain getter and
 * setter, and most also have a lookup by name. clone builds a deep copy array by array. Most
 * elements are copied with their own clone, but correlation sets and security grants are rebuilt
 * field by field. A null array stays null in the copy.
 */
package zenvizo.process.bpel;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

import zenvizo.rest.ReporterDeserializer;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.widget.WidgetDefinition;

@ClassVersion(date={"25/05/2018"},reason={"Added JsonDeserialize annotation for base class ReporterDefinition."})
public class Definitions implements Serializable
{
	Message[] message;
	Variable[] variable;
	CorrelationSet[] correlationSet;
	ReporterDefinition[] reporterDefinition;
	Port[] port;
	Security security;
	WidgetDefinition[] widgetDefinition;
	public void setMessage(Message[] val) { message=val; }
	public Message[] getMessage() { return message; }
	// Linear search where the first match wins, giving null when the array is null or nothing
	// matches. Each element must have a non-null name, because equals is called on it.
	public Message getMessage(String name) { 
		if(message!=null) {
			for(int i=0;i<message.length;i++) {
				if(message[i].getName().equals(name))
					return message[i];
			}
		}
		return null; 
	}
	public void setVariable(Variable[] val) { variable=val; }
	public Variable[] getVariable() { return variable; }
	public Variable getVariable(String name) {
		if(variable!=null) {
			for(int i=0;i<variable.length;i++) {
				if(variable[i].getName().equals(name))
					return variable[i];
			}
		}
		return null;
	}
	public void setCorrelationSet(CorrelationSet[] val) { correlationSet=val; }
	public CorrelationSet[] getCorrelationSet() { return correlationSet; }
	// Jackson reads the reporterDefinition property through ReporterDeserializer rather than its
	// default mapping.
	@JsonDeserialize(using=ReporterDeserializer.class)
	public void setReporterDefinition(ReporterDefinition[] val) { reporterDefinition=val; }
	public ReporterDefinition[] getReporterDefinition() { return reporterDefinition; }
	public ReporterDefinition getReporterDefinition(String name) {
		if(reporterDefinition!=null) {
			for(int i=0;i<reporterDefinition.length;i++) {
				if(reporterDefinition[i].getName().equals(name))
					return reporterDefinition[i];
			}
		}
		return null;
	}
	public void setPort(Port[] val) { port=val; }
	public Port[] getPort() { return port; }
	public Port getPort(String name) {
		if(port!=null) {
			for(int i=0;i<port.length;i++) {
				if(port[i].getName().equals(name))
					return port[i];
			}
		}
		return null;
	}
	public void setSecurity(Security val) { security=val; }
	public Security getSecurity() { return security; }
	public void setWidgetDefinition(WidgetDefinition[] val) { widgetDefinition=val; }
	public WidgetDefinition[] getWidgetDefinition() { return widgetDefinition; }
	// Matches on display name, not name, and returns null at once for a null or empty name.
	public WidgetDefinition getWidgetDefinition(String nm) {
		if(widgetDefinition!=null && nm!=null && nm.length()>0) {
			for(int i=0;i<widgetDefinition.length;i++) {
				if(nm.equals(widgetDefinition[i].getDisplayName()))
					return widgetDefinition[i];
			}
		}
		return null;
	}
	public Object clone() {
		Definitions d=new Definitions();
		if(getMessage()!=null) {
			Message[] m=new Message[getMessage().length];
			for(int i=0;i<m.length;i++)
				m[i]=(Message) getMessage()[i].clone();
			d.setMessage(m);
		}
		if(getVariable()!=null) {
			Variable[] v=new Variable[getVariable().length];
			for(int i=0;i<v.length;i++)
				v[i]=(Variable) getVariable()[i].clone();
			d.setVariable(v);
		}
		if(getReporterDefinition()!=null) {
			ReporterDefinition[] r=new ReporterDefinition[getReporterDefinition().length];
			for(int i=0;i<r.length;i++)
				r[i]=(ReporterDefinition) getReporterDefinition()[i].clone();
			d.setReporterDefinition(r);
		}
		// Correlation sets are rebuilt from name, description and a copy of the property array
		// rather than cloned.
		if(getCorrelationSet()!=null) {
			CorrelationSet[] c=new CorrelationSet[getCorrelationSet().length];
			for(int i=0;i<c.length;i++) {
				c[i]=new CorrelationSet();
				c[i].setName(getCorrelationSet()[i].getName());
				c[i].setDescription(getCorrelationSet()[i].getDescription());
				c[i].setProperty(StringUtility.cloneStringArray(getCorrelationSet()[i].getProperty()));
			}
			d.setCorrelationSet(c);
		}
		if(getPort()!=null) {
			Port[] p=new Port[getPort().length];
			for(int i=0;i<p.length;i++) 
				p[i]=(Port) getPort()[i].clone();
			d.setPort(p);
		}
		// The copied Security receives only the grant array. Each grant is rebuilt from activity,
		// branch and lastUser, and its principal permissions are cloned one by one.
		if(getSecurity()!=null) {
			Security s=new Security();
			if(getSecurity().getGrant()!=null) {
				Grant[] g=new Grant[getSecurity().getGrant().length];
				for(int i=0;i<g.length;i++) {
					g[i]=new Grant();
					g[i].setActivity(getSecurity().getGrant()[i].getActivity());
					g[i].setBranch(getSecurity().getGrant()[i].getBranch());
					g[i].setLastUser(getSecurity().getGrant()[i].getLastUser());
					if(getSecurity().getGrant()[i].getPrincipalPermission()!=null) {
						PrincipalPermission[] p=new PrincipalPermission[getSecurity().getGrant()[i].getPrincipalPermission().length];
						for(int j=0;j<p.length;j++)
							p[j]=(PrincipalPermission) getSecurity().getGrant()[i].getPrincipalPermission()[j].clone();
						g[i].setPrincipalPermission(p);
					}
				}
				s.setGrant(g);
			}
			d.setSecurity(s);
		}
		if(getWidgetDefinition()!=null) {
			WidgetDefinition[] w=new WidgetDefinition[getWidgetDefinition().length];
			for(int i=0;i<w.length;i++)
				w[i]=(WidgetDefinition) getWidgetDefinition()[i].clone();
			d.setWidgetDefinition(w);
		}
		return d;
	}
}
