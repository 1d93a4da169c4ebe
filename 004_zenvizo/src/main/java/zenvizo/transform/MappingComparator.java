/*
 * Orders mapping strings by a normalized form: anything from the first tab on is dropped, and one
 * leading slash after the first semicolon is removed, so "a;/b\tx" and "a;b" compare equal.
 */
package zenvizo.transform;

import java.util.Comparator;

import zenvizo.util.ClassVersion;

@ClassVersion(date="25/01/2017",reason="Forgot to replace : with Mapping.labelSeparator, loops didn't work anymore.")
public class MappingComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        String so1=normalize((String)o1);
        String so2=normalize((String)o2);
        return so1.compareTo(so2);
    }
    
    static String normalize(String so){
        int tab=so.indexOf("\t");
        if (tab!=-1){
            so=so.substring(0,tab);
        }
        int col=so.indexOf(";");
        // Applies only when the name before the semicolon and the path after it are both
        // non-empty.
        if (col>0 && so.length()>col+1){
            String name=so.substring(0,col);
            String path=so.substring(col+1);
            if (path.startsWith("/")){
                // ignore a leading / in the path
                path=path.substring(1);
                so=name+";"+path;
            }
        }
        
        return so;
    }
}
