/*
 * Holds one establishment's settings and has no logic of its own: a name, an input directory with
 * a filter, an output directory, a matching retin, retfilter and retout trio, and a free options
 * string. Each field stays null until it is set. The fields are package-private, so classes in
 * this package can also set them directly.
 */
package zenvizo.impl.dmputil;

public class Etablissement {
	String name;
	String dirin;
	String filterin;
	String dirout;
	String retin;
	String retfilter;
	String retout;
	String options;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDirin() {
		return dirin;
	}
	public void setDirin(String dirin) {
		this.dirin = dirin;
	}
	public String getFilterin() {
		return filterin;
	}
	public void setFilterin(String filterin) {
		this.filterin = filterin;
	}
	public String getDirout() {
		return dirout;
	}
	public void setDirout(String dirout) {
		this.dirout = dirout;
	}
	public String getRetin() {
		return retin;
	}
	public void setRetin(String retin) {
		this.retin = retin;
	}
	public String getRetfilter() {
		return retfilter;
	}
	public void setRetfilter(String retfilter) {
		this.retfilter = retfilter;
	}
	public String getRetout() {
		return retout;
	}
	public void setRetout(String retout) {
		this.retout = retout;
	}
	public String getOptions() {
		return options;
	}
	public void setOptions(String options) {
		this.options = options;
	}
}
