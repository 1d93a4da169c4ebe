package zenvizo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Options are stored under their key with a leading '-'. tokenMap holds every registered option,
 * parsedToken holds those seen on the command line, and mandatoryKey holds the REQUIRED options
 * that have not yet been seen on the command line.
 */
public class JBGetopt
{
   private HashMap tokenMap=new HashMap();
   private HashMap parsedToken=new HashMap();
   private HashMap mandatoryKey=new HashMap();
   private String usage;
   private String programName;
   
   /* Tokens :
    * - mandatory (always present)
    * - optional
    */
   public static final int REQUIRED=0;
   public static final int OPTIONAL=1;
   
   private static final int OPTION=-1;
   /* Arguments (for a token) :
    * - no argument
    * - argument mandatory
    * - argument optional
    */
   public static final int ARG_NONE=0;
   public static final int ARG_REQUIRED=1;
   public static final int ARG_OPTIONAL=2;

   /**
    * Constructs an instance that manages options.
    * Each option is introduced by a key (with or without first character = '-').
    * An option can have 0 or 1 argument separated by a white space character.
    * Add for example :
    *    -lang fr -country fr -debug
    * or
    *    -auth user=xxxx,host=zzz.zz.zz
    *    
    * Used like this :
    *  
    *   public static void main(String[] argv)
    *   {
    *      String pgName="progName";
    *      JBGetopt getopt=new JBGetopt(pgName);
    *      getopt.addToken("lang","lang",1,1);
    *      getopt.addToken("country","country",1,1);
    *      getopt.addToken("debug","debug",1,0);
    *      try
    *      {
    *         getopt.parseArgs(argv);
    *         if (getopt.isPresent("f"))
    *         {
    *            fileName=getopt.getValue("f") ;
    *            if (fileName!=null && fileName.length()<=0)
    *               fileName=null;
    *         }
    *         else
    *            fileName="default.html";
    *       }
    *
    * @param pgName program name
    * 
    * @see #addToken
    */
   public JBGetopt(String pgName)
   {
      // A null program name becomes "", so the usage header and the %program-name% replacement
      // never receive null.
      programName= pgName==null ? "" : pgName;
      // Every instance accepts these four options without the caller registering them. Registering
      // the same key again replaces the entry, because tokenMap is keyed by the option key.
      addToken("auth","",OPTIONAL,ARG_OPTIONAL);
      addToken("sp","",OPTIONAL,ARG_OPTIONAL);
      addToken("su","",OPTIONAL,ARG_OPTIONAL);
      addToken("sup","",OPTIONAL,ARG_REQUIRED);
   }
   
   /**
    * Description for an option without description.
    * 
    * @param key the key of the option
    * @param mode
    *    legal values are JBGetopt.REQUIRED or JBGetopt.OPTIONAL
    * @param argMode
    *    whether the option has no argument (JBGetopt.ARG_NONE), can or must have an argument
    * @see #addToken(String key, String desc, int mode, int argMode, String[] values)
    */   
   public void addToken(String key, int mode, int argMode)
   {
      addToken(key,null,mode,argMode,null,null);
   }
   
   /**
    * Description for an option without list of valid values.
    * 
    * @param key key of the option
    * @param desc description of the option used by usage()
    * @param mode
    *    legal values are JBGetopt.REQUIRED or JBGetopt.OPTIONAL
    * @param argMode
    *    whether the option has no argument (JBGetopt.ARG_NONE), can or must have an argument
    * @see #addToken(String key, String desc, int mode, int argMode, String[] values)
    */   
   public void addToken(String key, String desc, int mode, int argMode)
   {
      addToken(key,desc,mode,argMode,null,null);
   }
   
   /**
    * Version without default value.
    * 
    * @see #addToken(String key, String desc, int mode, int argMode, String[] values)
    */
   public void addToken(String key, String desc, int mode, int argMode, String[] values)
   {
      addToken(key,desc,mode,argMode,null,values);
   }
   
   /**
    * Register an option argument for this JBGetopt.
    * 
    * @param key
    *    key of the option (-key)
    * @param desc
    *    description of the option displayed in usage()
    * @param mode
    *    legal values are JBGetopt.REQUIRED or JBGetopt.OPTIONAL
    * @param argMode
    *    whether the option has no argument (JBGetopt.ARG_NONE), must or can have an argument
    * @param defaultVal
    *    default value
    * @param values
    *    (ignored if the option has no argument) if present, user's argument value
    *    must be present in this collection.
    * 
    * @see #getUsage()
    * @see #getValue(String key)
    */
   public void addToken(String key, String desc, int mode, int argMode, String defaultVal, String[] values)
   {
      // A null or empty key is ignored without any error.
      if (key==null || key.equals(""))
         return;

      // Adding the dash here makes "lang" and "-lang" the same option. isPresent and getValue
      // normalise keys the same way, so lookups stay consistent.
      if (! key.startsWith("-"))
      {
         key="-"+key;
      }
      
      ArrayList validValues=null;
      
      // With no values (null or empty), validValues stays null, and any argument is then accepted.
      if (values!=null && values.length>0)
      {
         validValues= new ArrayList();
         for(int i=0;i<values.length;i++)
         {
            validValues.add(values[i]);
         }
      }
      
      tokenMap.put(key,new Token(key,desc,mode,argMode,defaultVal,validValues));
      // Re-registering a key as OPTIONAL does not remove an earlier REQUIRED entry from
      // mandatoryKey. Entries leave mandatoryKey only when parseArgs finds the option on the
      // command line.
      if (mode==REQUIRED)
         mandatoryKey.put(key,new Boolean(true));
   }
   
   /**
    * Defines the usage text.
    * 
    * @param str the usage
    * 
    * @see #JBGetopt(String pgName)
    * @see #getUsage()
    */
   public void setUsage(String str)
   {
      usage=str;
   }
   
   /**
    * Defines the usage, replacing each occurrence of %program-name% with the program name.
    * 
    * @param str the usage lines
    * 
    * @see #JBGetopt(String pgName)
    */
   public void setUsage(String[] str)
   {
      if (str!=null && str.length>0)
      {
         String lineSeparator = System.getProperty("line.separator");
         StringBuffer buff=new StringBuffer();
         for(int i=0;i<str.length;i++)
         {
            // replaceAll reads its first argument as a regex and the program name as a replacement
            // string, so a '$' or '\' in the program name is interpreted rather than copied.
            String line=str[i].replaceAll("%program-name%",programName);
            buff.append(line).append(lineSeparator);
         }
         usage=new String(buff);
      }
   }
   
   /**
    * @return the usage. If no usage has been defined, then the usage will
    * be constructed from the program name and the registered options (e.g.
    * 'Usage : prog -c value [-n value]').
    */
   public String getUsage()
   {
      // The generated usage is cached in usage, so options added after the first call do not
      // appear. The option order follows HashMap iteration, not registration order.
      if (usage==null || usage.length()==0)
      {
         StringBuffer buff=new StringBuffer("Usage : ");
         buff.append(programName).append(" ");
         Iterator iter=tokenMap.entrySet().iterator();
         while(iter.hasNext())
         {
            Token tok=(Token)((Map.Entry)iter.next()).getValue();
            if (tok.mode==OPTIONAL)
               buff.append("[");
            buff.append(tok.key);
            if (tok.argMode==ARG_OPTIONAL || tok.argMode==ARG_REQUIRED)
            {
               buff.append(" ");
               if (tok.argMode==ARG_OPTIONAL)
                  buff.append("[");
               // Allowed values are listed separated by '|', for example "-font plain|bold".
               if (tok.validValues!=null && tok.validValues.size()>0)
               {
                  for(int i=0;i<tok.validValues.size();i++)
                  {
                     buff.append((String)tok.validValues.get(i));
                     if (i<tok.validValues.size()-1)
                        buff.append("|");
                  }
               }
               else
               {
                  if (tok.desc!=null && tok.desc.length()>0)
                     buff.append(tok.desc);
                  else
                     buff.append(tok.key.substring(1)).append("_arg");
               }
               if (tok.argMode==ARG_OPTIONAL)
                  buff.append("]");
            }
            if (tok.mode==OPTIONAL)
               buff.append("]");
            buff.append(" ");
         }
         usage=new String(buff);
      }
      return usage;
   }
   
   /**
    * Parses the program arguments
    * 
    * @param args the java's String arguments.
    * 
    * @see #addToken(String key, String desc, int mode, int argMode, String[] values)
    */
   public void parseArgs(String[] args)
   throws IllegalArgumentException
   {
      if (args!=null)
      {
         // This is a small state machine. currentMode is the argMode of the pending option tok,
         // and ARG_NONE means the next word must be an option.
         int currentMode=ARG_NONE;
         String curOpt=null;
         Token tok=null;

         for(int i=0;i<args.length;i++)
         {
            try
            {
               String k=args[i];
   
               if (currentMode==ARG_NONE)
               {
                  if (! k.startsWith("-"))
                     throw new IllegalArgumentException(k+":unknown option");
   
                  // The previous option took no argument, so it is recorded as present before the
                  // next option becomes pending.
                  if (tok!=null) // alors on enregistre un option sans argument
                     parsedToken.put(tok.key,tok);
                  tok=(Token)tokenMap.get(k);
                  if (tok==null)
                     throw new IllegalArgumentException(k+":unknown option");
   
                  // store the opt/mode of this option
                  currentMode=tok.argMode;
                  curOpt=k;
               }
               else if (currentMode==ARG_OPTIONAL)
               {
                  // With an optional argument, any word starting with '-' is read as the next
                  // option, so such an argument can never begin with '-' (for example "-5").
                  if (k.startsWith("-"))
                  {
                     if (tok!=null)
                        parsedToken.put(tok.key,tok);
                     tok=(Token)tokenMap.get(k);
                     if (tok==null)
                        throw new IllegalArgumentException(k+":unknown option");
   
                     // store the opt/mode of this option
                     currentMode=tok.argMode;
                     curOpt=k;
                  }
                  else
                  {
                     // K is the arg of the option...
                     if (tok==null)
                        throw new IllegalArgumentException(k+":unknown option");
                     if (tok.validValues!=null && tok.validValues.size()>0 && ! tok.validValues.contains(k))
                        throw new IllegalArgumentException(k+" is not a valid argument for the option "+curOpt);

                     // setValue also recomputes the token's verified flag from its argMode.
                     tok.setValue(new String(k));

                     if (tok.mode==REQUIRED)
                        mandatoryKey.remove(tok.key);
                     parsedToken.put(tok.key,tok);
                     currentMode=ARG_NONE;
                     // Clearing the pending option means the next word must again start with '-'.
                     tok=null;
                     curOpt=null;
                  }
               }
               else if (currentMode==ARG_REQUIRED)
               {
                  // A required argument may not begin with '-', so "-x -1" fails instead of taking
                  // "-1" as the value.
                  if (k.startsWith("-"))
                     throw new IllegalArgumentException(curOpt+" requires an argument");
   
                  // this is the argument value of the last option
                  if (tok==null)
                     throw new IllegalArgumentException(k+":unknown option");
                  if (tok.validValues!=null && tok.validValues.size()>0 && ! tok.validValues.contains(k))
                     throw new IllegalArgumentException(k+" is not a valid argument for the option "+curOpt);
   
                  tok.setValue(new String(k));
   
                  if (tok.mode==REQUIRED)
                     mandatoryKey.remove(tok.key);
                  parsedToken.put(tok.key,tok);
                  currentMode=ARG_NONE;
                  tok=null;
                  curOpt=null;
               }
            }
            catch(Exception ex)
            {
               // Every failure, including a NullPointerException from a null element in args,
               // surfaces as an IllegalArgumentException that keeps the original cause.
               IllegalArgumentException iae= new IllegalArgumentException(ex.getMessage());
               iae.initCause(ex);
               throw iae;
            }
         }

         // an option with an optional argument was the last in the command line
         if (currentMode==ARG_NONE || currentMode==ARG_OPTIONAL)
         {
            // The last option on the line is recorded here, because the loop only records an
            // option when the following word arrives.
            if (tok!=null)
               parsedToken.put(tok.key,tok);
         }
         else if (currentMode==ARG_REQUIRED)
         {
            // last option with a mandatory argument was not followed by an argument
            throw new IllegalArgumentException(curOpt+" requires an argument");
         }
      }

      // check for mandatory
      mandatoryKey.keySet().removeAll(parsedToken.keySet());
      if (mandatoryKey.size()>0)
      {
         // Only the first missing option is reported, and which one comes first depends on HashMap
         // order.
         Iterator iter=mandatoryKey.entrySet().iterator();
         throw new IllegalArgumentException(((Map.Entry)iter.next()).getKey()+" is mandatory");
      }
      
      // check tokens
      Iterator iter=parsedToken.entrySet().iterator();
      while(iter.hasNext())
      {
         Token tok=(Token)((Map.Entry)iter.next()).getValue();
         // Only an ARG_REQUIRED option given an empty argument (e.g. "") fails this check; other
         // argument modes always pass.
         if (! tok.isVerified())
            throw new IllegalArgumentException(tok.getValue()+":wrong argument for option "+tok.key);
      }
   }
   
   public boolean isPresent(String key)
   {
      // A null or empty key counts as present.
      if (key==null || key.equals(""))
         return true;

      if (! key.startsWith("-"))
         key="-"+key;
      
      return parsedToken.get(key)!=null;
   }
   
   /**
    * Note : always check that isPresent(key) is true before asking for the value.
    * 
    * @param key the program option to get value, the key without the first '-'.
    * @return the program option value, if the option was present in the command line
    * and had a valid argument value.
    */
   public String getValue(String key)
   {
      if (key==null || key.equals(""))
         return null;

      if (! key.startsWith("-"))
         key="-"+key;
      
      // Only options seen on the command line are found here. A registered default value is
      // returned only when the option appeared without an argument.
      Token tok=(Token)parsedToken.get(key);
      if (tok!=null)
         return tok.getValue();
      return null;
   }
   
   /**
    * The same Token instance is held in both tokenMap and parsedToken, so its value and verified
    * flag carry over to a later parseArgs call on the same instance.
    */
   private class Token
   {
      String key;
      int mode;
      int argMode;
      private String value;
      boolean verified;
      String desc;
      ArrayList validValues;
   
      public Token(String key, String desc, int mode, int argMode, String val, ArrayList validValues)
      {
         this.key=key;
         this.desc=desc;
         this.mode=mode;
         this.validValues=validValues;
         this.argMode=argMode;
         setValue(val);
      }

      boolean isVerified()
      {
         return verified;
      }

      String getValue()
      {
         return value;
      }

      void setValue(String val)
      {
         value=val;
         // Options that take no argument or an optional one are always marked verified, even when
         // their value is null.
         if (argMode==ARG_NONE || argMode==ARG_OPTIONAL)
         {
            verified=true;
            return;
         }
         
         if (argMode==ARG_REQUIRED && val!=null && val.length()>0)
            verified=true;
         else
            verified=false;
      }
   }
   
   /*************
    * UTILITIES *
    *************/
   // put the option required to be able to define the properties file
   public static void addPropFileOptions(JBGetopt getopt)
   {
      if (getopt==null) return;

      getopt.addToken("p","properties-file",OPTIONAL,ARG_REQUIRED);
   }
   
   // user's preferred language, user's theme, look and feel definition
   public static void addLookAndFeelOptions(JBGetopt getopt)
   {
      if (getopt==null) return;
      
      getopt.addToken("l","language",OPTIONAL,ARG_REQUIRED);
      getopt.addToken("laf","lookandfeel",OPTIONAL,ARG_REQUIRED);
      // "laf" and "lnf" are two separate keys, and a caller must check both.
      getopt.addToken("lnf","lookandfeel",OPTIONAL,ARG_REQUIRED);
      getopt.addToken("t","theme",OPTIONAL,ARG_REQUIRED);
      getopt.addToken("wt","window-title",OPTIONAL,ARG_REQUIRED);
      
      String[] v2={"plain","bold"};
      getopt.addToken("font","font_style",OPTIONAL,ARG_REQUIRED,v2);
      
      // debug is optional, but if present an optional argument can be defined
      // used as the file path to redirect the standard error output
      getopt.addToken("d","debug",OPTIONAL,ARG_OPTIONAL);
      getopt.addToken("nd","date-debug",OPTIONAL,ARG_NONE);
      getopt.addToken("showSpaces","show-spaces-and-tabs",OPTIONAL,ARG_OPTIONAL);
   }
   
   public static String[] lookAndFeelUsage={"    -l language        : user's preferred language. Argument must be a valid Java locale string",
                                            "                         default : default JVM locale"," ",
                                            "    -lnf lookandfeel   : look and feel to be used for the user's interface",
                                            "                         value : the fully qualified name of the class implementing the pluggable",
                                            "                         Look And Feel, or one of the following shortcuts :",
                                            "                         tiny, metouia, jtattoo-acryl, jtattoo-aero, jtattoo-aluminium, jtattoo-bernstein,",
                                            "                         jtattoo-fast, jtattoo-graphite, jtattoo-hifi, jtattoo-luna, jtattoo-mcwin, ",
                                            "                         jtattoo-mint, jtattoo-noire, jtattoo-smart, square, liquid ocean, metal, system",
                                            "                         default : tiny (i.e. TinyLookAndFeel, http://www.muntjak.de/hans/java/tinylaf/)"," ",
                                            "    -t theme           : depends upon the choosen look and feel",
                                            "                         default : YQ Theme"," ",
                                            "    -font style        : (if lnf = metal or ocean) define the style of the font",
                                            "                         values : plain or bold",
                                            "                         default : plain"," ",
                                            "    -p properties-file : Path to a properties file that defines some application behaviours",
                                            "                         default : file \".zenvizo/%program-name%.properties\" under Zenvizo home directory"," ",
                                            "    -d [logfile]       : if '-d' is present, put debug on. (default : false)",
                                            "                         If logfile is present, redirect the standard error output to file logfile",
                                            "                         If logfile is not an absolute path, creates the log file under Zenvizo logs directory",
                                            "                         default log file : stderr",
                                            "    -nd                : if '-nd' is present, don't use date in debug traces",
                                            "    -showSpaces        : if '-showSpaces' is present, sets spaces and tabs visible in some input fields"
                                            };
   
   public static String lookAndFeelOptions="[-l language] [-lnf lookandfeel] [-t theme] [-wt window-title] [-font plain|bold] | [-p properties-file] [-d [logfile] [-nd]] [-showSpaces [true|false]]";
}
