/*
 * Plain bean pairing a phone number with its usage; null fields are left out of JSON output.
 */
package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Telephone {
	String numero;
	String usage;
	

	
	public String getNumero() {
		return numero;
	}
	public void setNumero(String numero) {
		this.numero = numero;
	}
	public String getUsage() {
		return usage;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}

}
