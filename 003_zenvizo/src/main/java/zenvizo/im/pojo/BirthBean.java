package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * The plain form of a Birth: the birth place.
 */
public class BirthBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String place;

	public void setPlace(String val) { place = val; }
	public String getPlace() { return place; }

	public Birth createPojo() {
		Birth b = new Birth();
		b.setPlace(place);
		return b;
	}
}
