/*
 * Loads surname, first-name, street and city lists from the conf directory into in-memory lists,
 * then picks entries from them with one time-seeded Random. The getInstance singleton is built and
 * loaded once, while a directly constructed instance stays empty until a generator finds its list
 * empty and calls init itself. Each file is read in its own try block, so a missing or unreadable
 * file leaves only that list empty or partly filled. First names from prenoms.csv are split by sex
 * into two lists, and prenoms.txt is read only when the male list stays empty.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Builds random person data (names, addresses, phone numbers, cities) from word lists under
 * ${zenvizo.base}/conf; every generator falls back to a fixed value when its list is empty.
 */
public class GeneratePerson
{
	Random random;
	List<String> family = new ArrayList<String>();
	List<String> givenM = new ArrayList<String>();
	List<String> givenF = new ArrayList<String>();
	List<String> given = new ArrayList<String>();
	List<String> street = new ArrayList<String>();
	List<String> cities = new ArrayList<String>();
	/**
	 * Created and loaded on the first getInstance call, then reused by every later call.
	 */
	static GeneratePerson singleton;
	
	public GeneratePerson()
	{
		random = new Random();
		// Two instances created in the same millisecond get the same seed and so produce the same
		// sequence of picks.
		random.setSeed(System.currentTimeMillis());
	}
	
	public static GeneratePerson getInstance()
	{
		if (singleton == null)
		{
			singleton = new GeneratePerson();
			// The constructor reads no files, so init must follow it here; other callers rely on
			// the generators calling init lazily.
			singleton.init();
		}
		return singleton;
	}
	
	public void init()
	{
		// If zenvizo.base is unset the StringBuilder constructor throws NullPointerException, which
		// is not caught here.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("conf");
		File dir = new File(sb.toString());
		
		try
		{
			File file = new File(dir, "noms.txt");
			if (file.exists())
			{
				// A fresh list replaces the old one, so a repeated init call does not append
				// duplicates.
				family = new ArrayList<String>();
				LineNumberReader in = new LineNumberReader(new BufferedReader(
						new FileReader(file)));
				String line = null;
				while ((line = in.readLine()) != null)
				{
					line = line.trim();
					family.add(line);
				}
				in.close();
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			File file = new File(dir, "prenoms.csv");
			if (file.exists())
			{
				givenM = new ArrayList<String>();
				givenF = new ArrayList<String>();
				LineNumberReader in = new LineNumberReader(new BufferedReader(
						new FileReader(file)));
				String line = null;
				while ((line = in.readLine()) != null)
				{
					line = line.trim();
					String[] t = StringUtility.toArray(line, ";", true);
					// A trailing " (1)" suffix is cut by its four characters, e.g. "Alex (1)"
					// becomes "Alex".
					if (t[0].endsWith(" (1)"))
					{
						t[0] = t[0].substring(0, t[0].length()-4);
					}
					// Only a second field exactly equal to lowercase f goes to the female list;
					// any other value, including "F", counts as male.
					if ("f".equals(t[1])) givenF.add(t[0]);
					else givenM.add(t[0]);
				}
				in.close();
			}
		}
		catch (Exception e)
		{
		}

		// Fallback list without sex, read only when the CSV gave no male names.
		if (givenM.size()==0) try
		{
			File file = new File(dir, "prenoms.txt");
			if (file.exists())
			{
				given = new ArrayList<String>();
				LineNumberReader in = new LineNumberReader(new BufferedReader(
						new FileReader(file)));
				String line = null;
				while ((line = in.readLine()) != null)
				{
					line = line.trim();
					given.add(line);
				}
				in.close();
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			File file = new File(dir, "rues.txt");
			if (file.exists())
			{
				street = new ArrayList<String>();
				LineNumberReader in = new LineNumberReader(new BufferedReader(
						new FileReader(file)));
				String line = null;
				while ((line = in.readLine()) != null)
				{
					line = line.trim();
					street.add(line);
				}
				in.close();
			}
		}
		catch (Exception e)
		{
		}
		
		try
		{
			File file = new File(dir, "villes.csv");
			if (file.exists())
			{
				cities = new ArrayList<String>();
				LineNumberReader in = new LineNumberReader(new BufferedReader(
						new FileReader(file)));
				String line = null;
				while ((line = in.readLine()) != null)
				{
					// Lines starting with # are skipped; the third and second fields are stored
					// joined by @, and generateCity splits them back apart.
					if (line.startsWith("#")) continue;
					String[] t = StringUtility.toArray(line, ";", true);
					cities.add(t[2]+"@"+t[1]);
				}
				in.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	public String generateName()
	{
		// An empty list makes init re-read every file on each call; if it stays empty, nextInt(0)
		// throws IllegalArgumentException and the fixed default is returned.
		if (family.size() == 0) init();
		try
		{
			int idx = random.nextInt(family.size());
			return family.get(idx);
		}
		catch (Exception e)
		{
		}
		return "Dupont";
	}
	
	public String generateFirstName()
	{
		if (givenM.size() == 0 && given.size()==0) init();
		try
		{
			// Without male names the unsexed list is used; otherwise a sex is chosen with even
			// odds, so an empty female list can still yield the Jeanne default.
			if (givenM.size() == 0)
			{
				int idx = random.nextInt(given.size());
				return given.get(idx);
			}
			else
			{
				String[] sexe = new String[] { "M", "F" };
				return generateFirstName(sexe[random.nextInt(2)]);
			}
		}
		catch (Exception e)
		{
		}
		return "Jean";
	}
	
	public String generateFirstName(String sexe)
	{
		if (givenM.size() == 0) init();
		try
		{
			// Any value other than M in any case, null included, selects the female list.
			if ("M".equalsIgnoreCase(sexe))
			{
				int idx = random.nextInt(givenM.size());
				return givenM.get(idx);
			}
			else
			{
				int idx = random.nextInt(givenF.size());
				return givenF.get(idx);
			}
		}
		catch (Exception e)
		{
		}
		return "M".equalsIgnoreCase(sexe)?"Jean":"Jeanne";
	}
	
	public String generateAddress()
	{
		return generateAddress(true);
	}
	
	public String generateAddress(boolean withNum)
	{
		if (street.size() == 0) init();
		try
		{
			int idx = random.nextInt(street.size());
			if (!withNum) return street.get(idx);
			// The house number is the list index itself, so a given street always gets the same
			// number, e.g. index 12 gives "12 " plus that street, and index 0 gives number 0.
			return idx+" "+street.get(idx);
		}
		catch (Exception e)
		{
		}
		// Fallback street from a generated surname in upper case, with a number from 1 to 100.
		if (withNum) return (random.nextInt(100)+1)+" RUE "+generateName().toUpperCase();
		return "RUE "+generateName().toUpperCase();
	}
	
	public int generateNumber()
	{
		try
		{
			return random.nextInt(100);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	public String generatePhoneNumber()
	{
		// Uses its own Random rather than the shared field; 06 plus four zero-padded two-digit
		// groups always gives ten digits, e.g. 7 becomes 07.
		Random random = new Random();
		StringBuilder sb = new StringBuilder("06");
		for (int i=0;i<4;i++)
		{
			int x = random.nextInt(100);
			if (x<10) sb.append("0");
			sb.append(x);
		}
		return sb.toString();
	}
	
	public String[] generateCity()
	{
		if (cities.size() == 0) init();
		try
		{
			int idx = random.nextInt(cities.size());
			return cities.get(idx).split("@");
		}
		catch (Exception e)
		{
		}
		return "04110@REILLANNE".split("@");
	}
	
	/**
	 * Prints FIRSTNAME|FAMILY|ADDRESS|ZIPCODE|CITY
	 * @param args none : random gender, else args[0] gives the gender (M or F)
	 */
	public static void main(String[] args)
	{
		// Built with the constructor, so the lists are first loaded by the init call inside
		// generateCity.
		GeneratePerson gp = new GeneratePerson();
		String[] city = gp.generateCity();
		if (args.length>0)
		{
			System.out.println(gp.generateFirstName(args[0])+"|"+gp.generateName()+"|"+gp.generateAddress()+"|"+city[0]+"|"+city[1]);
		}
		else
		{
			System.out.println(gp.generateFirstName()+"|"+gp.generateName()+"|"+gp.generateAddress()+"|"+city[0]+"|"+city[1]);
		}
	}
}
