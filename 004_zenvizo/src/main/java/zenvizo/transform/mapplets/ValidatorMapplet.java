/*
 * Static validators for email, date, civility title, telephone, mobile and NIR strings, all built
 * on one pattern: input that StringUtility.isEmpty reports empty is returned unchanged, otherwise
 * a check sets a valid flag. An invalid value raises IllegalArgumentException when
 * defaultBehaviour equals "error" ignoring case, and becomes null for any other behaviour, null
 * included. Public string fields before each validator hold its parameter names in argument order,
 * plus a metaParam that tags the behaviour argument with VALIDATOR_BEHAVIOUR. The main method runs
 * four of them from the command line in error mode.
 */
package zenvizo.transform.mapplets;

import java.math.BigInteger;

import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

import org.apache.commons.validator.DateValidator;
import org.apache.commons.validator.EmailValidator;

@ClassVersion(date="31/07/2019", reason="bug fixed for inseeValidator when month > 12 + mobileValidator")
public class ValidatorMapplet {
	
	/**
	 * Parameter names of emailValidator in argument order; the metaParam field tags the second one
	 * with VALIDATOR_BEHAVIOUR, and each later validator repeats this scheme.
	 */
	public static String emailValidator_Param1 = "email";
	public static String emailValidator_Param2 = "defaultBehaviour";
	public static String emailValidator_metaParam2 = "VALIDATOR_BEHAVIOUR";
	public static String emailValidator(String email, String defaultBehaviour) {
		if (StringUtility.isEmpty(email))
			return email;
		
		boolean valid = false;
		try {
			// The syntax check is delegated to Commons Validator; an exception is printed and
			// leaves valid false, so it counts as an invalid address.
			valid = EmailValidator.getInstance().isValid(email);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!valid) {
			// Only the word error, in any case, makes the failure fatal; null or any other
			// behaviour turns the value into null, so the caller gets a blank field instead of an
			// exception.
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("'"+email+"' is not a valid email address");
			else 
				email = null;
		}
		
		return email;
	}
	
	public static String dateValidator_Param1 = "date";
	public static String dateValidator_Param2 = "format";
	public static String dateValidator_Param3 = "strict";
	public static String dateValidator_Param4 = "defaultBehaviour";
	public static String dateValidator_metaParam4 = "VALIDATOR_BEHAVIOUR";
	public static String dateValidator(String date, String format, boolean strict, String defaultBehaviour) {
		if (StringUtility.isEmpty(date))
			return date;
		
		boolean valid = false;
		try {
			// format and strict are passed to DateValidator unchanged, and a thrown exception is
			// printed and counts as an invalid date.
			valid = DateValidator.getInstance().isValid(date, format, strict);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!valid) {
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("'"+date+"' is not a valid date");
			else 
				date = null;
		}
		
		return date;
	}
	
	public static String civilityValidator_Param1 = "value";
	public static String civilityValidator_Param2 = "defaultBehaviour";
	public static String civilityValidator_metaParam2 = "VALIDATOR_BEHAVIOUR";
	public static String civilityValidator(String value, String defaultBehaviour) {
		if (StringUtility.isEmpty(value))
			return value;
		
		boolean valid = false;
		try {
			// Case-sensitive exact match against three accepted titles, so "m", " M" or "MME" are
			// rejected.
			valid = "M".equals(value) ||
					"Mme".equals(value) ||
					"Mlle".equals(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!valid) {
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("'"+value+"' is not a valid civility");
			else 
				value = null;
		}
		
		return value;
	}
	
	public static String telephoneValidator_Param1 = "value";
	public static String telephoneValidator_Param2 = "type";
	public static String telephoneValidator_Param3 = "defaultBehaviour";
	public static String telephoneValidator_metaParam3 = "VALIDATOR_BEHAVIOUR";
	public static String telephoneValidator(String value, int type, String defaultBehaviour) {
		if (StringUtility.isEmpty(value))
			return value;
		
		// Each check runs only while valid is still true, so msg keeps only the first failing
		// rule's message.
		boolean valid = true;
		String msg = null;
		
		try {
			// 10 digit length
			if(value.length() != 10) {
				msg = "telephone number must be 10 digit length ("+value.length()+")";
				valid = false;
			}
			
			// digits
			if (valid && !StringUtility.isDigit(value)) {
				msg = "telephone number is not digits";
				valid = false;
			}
			
			// Together with the next rule, this requires exactly one leading zero: "0123456789"
			// passes, while "0012345678" fails the 00 rule.
			if (valid && !value.startsWith("0")) {
				msg = "telephone number does not start with 0";
				valid = false;
			}
			
			if (valid && value.startsWith("00")) {
				msg = "telephone number must not start with 00";
				valid = false;
			}
			
			if (valid) {
				// Type 2 demands a 06 or 07 prefix, type 1 forbids it, and any other type skips
				// the prefix rule; for example "0612345678" passes with type 2 or 0 but fails with
				// type 1.
				if (type == 2 /* MOBILE */) {
					if (!value.startsWith("06") && ! value.startsWith("07")) {
						msg = "mobile must start with 06 or 07";
						valid = false;
					}
				}
				
				else if (type == 1 /* FIXED */) {
					if (value.startsWith("06") || value.startsWith("07")) {
						msg = "fixed phone must not start with 06 or 07";
						valid = false;
					}
				}
			}
		} catch (Exception e) {
			// The exception message becomes the failure message, and valid keeps the value it had
			// when the exception occurred.
			msg = e.getMessage();
		}
		
		if (!valid) {
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("'"+value+"' is not a valid telephone number : "+msg);
			else 
				value = null;
		}
		
		return value;
	}
	
	public static String mobileValidator_Param1 = "value";
	public static String mobileValidator_Param2 = "defaultBehaviour";
	public static String mobileValidator_metaParam2 = "VALIDATOR_BEHAVIOUR";
	public static String mobileValidator(String value, String defaultBehaviour) {
		if (StringUtility.isEmpty(value))
			return value;

		// The whole check is delegated to Utility.checkMobilePhoneNumber, so unlike
		// telephoneValidator the error message gives no reason.
		boolean valid = Utility.checkMobilePhoneNumber(value);

		if (!valid) {
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("'"+value+"' is not a valid mobile number");
			else 
				value = null;
		}
		
		return value;
	}

	public static String inseeValidator_Param1 = "value";
	public static String inseeValidator_Param2 = "defaultBehaviour";
	public static String inseeValidator_metaParam2 = "VALIDATOR_BEHAVIOUR";
	public static String inseeValidator(String insee, String defaultBehaviour) {
		if (StringUtility.isEmpty(insee))
			return insee;

		boolean valid = true;
		String msg = null;
		// Records whether index 6 held the letter A or B, so the key step can rebuild a numeric
		// value.
		String corse = null;
		
		try {
			// 15 digit length
			if(insee.length() != 15) {
				msg = "le nir doit avoir une longueur de 15 chiffres ("+insee.length()+")";
				valid = false;
			}
			
			// digits
			if (valid) {
				// Every character must be a digit except index 6, which may also be A or B in
				// either case; the first other non-digit ends the scan.
				for (int i=0; i<insee.length(); i++)
					if (!Character.isDigit(insee.charAt(i))) {
						if (i == 6) { // corse ?
							if ('A' == Character.toUpperCase(insee.charAt(i))) { // corse sud
								corse = "A";
								continue;
							} else if ('B' == Character.toUpperCase(insee.charAt(i))) {
								corse = "B";
								continue;
							} else {
								msg = "le NIR ne doit contenir que des chiffres";
								valid = false;
								break;
							}
						} else {
							msg = "le NIR ne doit contenir que des chiffres";
							valid = false;
							break;
						}
					}
			}
			
			// The first character must be 1, 2, 3, 4, 7 or 8.
			if (valid && 
					!insee.startsWith("1") &&
					!insee.startsWith("2") &&
					!insee.startsWith("3") &&
					!insee.startsWith("7") &&
					!insee.startsWith("4") &&
					!insee.startsWith("8")
					) {
				msg = "le NIR doit commencer par 1,2,3,4,7 ou 8";
				valid = false;
			}
			
			// mois
			if (valid) {
				// Indexes 3 and 4 are already known to be digits, because only index 6 may be a
				// letter, so parseInt cannot fail here; 00 is rejected while 13 to 99 pass.
				String mois = insee.substring(3,5);
				int month = Integer.parseInt(mois);
				if (month < 1) { // months above 12 are accepted
					msg = "mauvais mois ("+month+")";
					valid = false;
				}
			}
			if (valid) { // departement
				String dept = insee.substring(5,7);

				// When the first digit is 3, 4, 7 or 8, indexes 5 and 6 must be 99; a leading 1 or
				// 2 accepts any pair.
				if (!"99".equals(dept) && (insee.startsWith("3") || insee.startsWith("7") || insee.startsWith("4") || insee.startsWith("8"))) {
					msg = "mauvais departement pour personne etrangere ("+dept+")";
					valid = false;
				}
			}
			if (valid) { // cle
				BigInteger _97 = new BigInteger("97");

				// The first 13 characters form the number. When index 6 held a letter it is set to
				// 0 and 1000000 or 2000000 is subtracted, which lowers the index 5-6 pair by one
				// or two: 2A counts as 19 and 2B as 18.
				String nir = insee.substring(0,insee.length()-2);
				if (corse != null)
					nir = nir.substring(0,6) + "0" + nir.substring(7);
				BigInteger num = new BigInteger(nir);
				if ("A".equals(corse))
					num = num.subtract(new BigInteger("1000000"));
				else if ("B".equals(corse))
					num = num.subtract(new BigInteger("2000000"));

				// The last two characters must equal 97 minus the number mod 97; for example a
				// remainder of 5 needs key 92, and a remainder of 0 needs 97.
				BigInteger cle = new BigInteger(insee.substring(insee.length()-2));

				BigInteger remainder = num.remainder(_97);
				BigInteger key = _97.subtract(remainder);

				if (cle.equals(key))
					valid = true; // useless \o/
				else {
					msg = "mauvaise cle ("+key+")";
					valid = false;
				}
			}
		} catch (Exception e) {
			msg = e.getMessage();
		}

		if (!valid) {
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("'"+insee+"' n'est pas un NIR valide : "+msg);
			else 
				insee = null;
		}

		return insee;
	}

	@MethodInvisible(value = "true")
	public static void main(String[] args) throws Exception {
		// Dispatches on args[0] and prints the result to standard error; because the behaviour is
		// always error, an invalid value throws instead of printing null, and civility and mobile
		// have no branch.
		if ("email".equals(args[0])) {
			System.err.println(ValidatorMapplet.emailValidator(args[1], "error"));
		} else if ("nir".equals(args[0])) {
			System.err.println(ValidatorMapplet.inseeValidator(args[1], "error"));
		} else if ("phone".equals(args[0])) {
			System.err.println(ValidatorMapplet.telephoneValidator(args[1], Integer.parseInt(args[2]), "error"));
		} else if ("date".equals(args[0])) {
			System.err.println(ValidatorMapplet.dateValidator(args[1], args[2], Boolean.parseBoolean(args[3]), "error"));
		}
	}
}
