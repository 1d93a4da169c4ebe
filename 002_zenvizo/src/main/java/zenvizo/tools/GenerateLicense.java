/*
 * Command-line tool that adds or removes one license entry in a license server's configuration.
 * main reads flag/value pairs, fills in a default expiry date when none is given, and then calls
 * addLicense or removeLicense. Each of those connects a DeployTool using the url, user and
 * password fields, reads the LicenseServerConfig, builds a new license array, writes it back and
 * disconnects.
 */
package zenvizo.tools;

import java.util.Calendar;
import java.util.Date;

import zenvizo.license.License;
import zenvizo.license.LicenseServerConfig;
import zenvizo.license.server.LicenseServer;

public class GenerateLicense {

	// necessary data for the server connection
 		String url, user, pass;
 		
 		public void setUrl(String value) { url = value; }
 		public void setUser(String value) { user = value; }
 		public void setPassword(String value) { pass = value; }
 		
	public static void main(String[] args) throws Exception {
		String fileName = null, maxDate = null, name = null, category = "";

		String oper = null;
		int maxUser = 8;
		// Each recognised flag takes the next argument and skips over it. A flag with no value
		// after it, or any unknown token, prints the usage text and ends the run.
		for (int i=0; i<args.length; i++) {
			if ("-f".equals(args[i]) && i+1<args.length) { 
				i++; fileName = args[i]; 
			} else if ("-o".equals(args[i]) && i+1<args.length) { 
				i++; oper = args[i]; 
			} else if ("-u".equals(args[i]) && i+1<args.length) {
				// Integer.parseInt throws NumberFormatException if the -u value is not a number.
				i++; maxUser = Integer.parseInt(args[i]);
			} else if ("-d".equals(args[i]) && i+1<args.length) {
				i++; maxDate = args[i]; 
			} else if ("-c".equals(args[i]) && i+1<args.length) {
				i++; category = args[i];
			} else if ("-n".equals(args[i]) && i+1<args.length) {
				i++; name = args[i];
			} else {
				System.err.println("usage: MakeLicense -f file -o <add | remove> -n name [-u maxUser][-d maxDate (jj/mm/aaaa or --/--/--)][-c category]");
				return;
			}
		}
		if (fileName == null || oper == null) { // not enought parameters
			System.err.println("usage: MakeLicense -f file -o <add | remove> -n name [-u maxUser][-d maxDate (jj/mm/aaaa or --/--/--)][-c category]");
			return;
		}
		// The default expiry is one month ahead, written as day/month/year with no zero padding.
		// Rolling MONTH never changes the year, so a month that wraps to index 0 (December to
		// January) also rolls YEAR by one.
		if (maxDate == null) { // compute the next month date
			Calendar cal = Calendar.getInstance();
			cal.setTime(new java.util.Date());
			cal.roll(Calendar.MONTH, 1);
			int nextMonth = cal.get(Calendar.MONTH);
			if (nextMonth == 0) { // must increment Year
				cal.roll(Calendar.YEAR, 1);
			}
			maxDate = ""+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.YEAR);
		}
		GenerateLicense mkl = new GenerateLicense();
		// Any other -o value does nothing.
		if (("add").equals(oper)) {
			mkl.addLicense(category, name, maxUser, maxDate);
		} else if ("remove".equals(oper)) {
			mkl.removeLicense(category, name, maxUser, maxDate);
		}	
	}

	
	public void addLicense(String category, String name, int max, String date) throws Exception {
            DeployTool tool = new DeployTool();
			tool.setUrl(url);
			tool.setUser(user); tool.setPassword(pass);
			tool.connect();
			LicenseServerConfig cfg = tool.getLicenseConfig();
			String hostAddress = cfg.getHostAddress();
			// Builds an array one slot longer, copies the existing entries in order, and puts the
			// newly computed license in the last slot.
			License[] licenses = new License[cfg.getLicenses().length+1];
			System.arraycopy(cfg.getLicenses(), 0, licenses, 0, cfg.getLicenses().length);
		licenses[cfg.getLicenses().length] = LicenseServer.compute(hostAddress, category, name, max, date);
		cfg.setLicenses(licenses);
		tool.setLicenseConfig(cfg);
		tool.disconnect();
	}
	
	public void removeLicense(String category, String name, int max, String date) throws Exception {
            DeployTool tool = new DeployTool();
			tool.setUrl(url);
			tool.setUser(user); tool.setPassword(pass);
			tool.connect();
            LicenseServerConfig cfg = tool.getLicenseConfig();
            boolean found = false;
            // Stored license names carry the "APPLI." prefix, so the given name is prefixed before
            // comparing.
            name = "APPLI."+name;
		// first, search for the licence to be removed
		// if existing then found = true
            int j = 0;
            // An entry matches only when category, name, session count and date are all equal.
            for (int i=0; i<cfg.getLicenses().length; i++) {
            if (category.equals(cfg.getLicenses()[i].getType()) &&
                        name.equals(cfg.getLicenses()[i].getName()) &&
                        max == cfg.getLicenses()[i].getMaxConcurentSession() &&
                        date.equals(cfg.getLicenses()[i].getDate())) {
                found = true;
                }
            }
		// second, create a new license array with length-1
		if (found) {
		    // The new array is sized for dropping one entry. Entries that do not match are copied
		    // across in their original order.
		    License[] licenses = new License[cfg.getLicenses().length-1];
		    int newIndex = 0;
            for (int i=0; i<cfg.getLicenses().length; i++) {
            if (category.equals(cfg.getLicenses()[i].getType()) &&
                        name.equals(cfg.getLicenses()[i].getName()) &&
                        max == cfg.getLicenses()[i].getMaxConcurentSession() &&
                        date.equals(cfg.getLicenses()[i].getDate())) {
                found = true;
			    } else {
                        licenses[newIndex++] = cfg.getLicenses()[i];
                    }
                }
			cfg.setLicenses(licenses);
		}
		// third, write back the new license array if found modified
			if (found) { tool.setLicenseConfig(cfg); }
		// finally, disconnect
	    tool.disconnect();
    }

}
