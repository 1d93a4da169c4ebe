package zenvizo.sql;

import java.io.File;
import java.util.HashMap;

/**
 * Generates the beans, EJB or local access classes of a table, a procedure or a command,
 * and packs them in a jar.
 */
public interface Generator
{
    /** Prepares the generation from a full description. */
    public void ejbCreate(EjbDescr ejbDescr);

    /** Prepares the generation from a table name, or an SQL text for procedures. */
    public void ejbCreate(String source, boolean caseDep);

    public void setWorkingDirectory(File dir);

    public void setDestinationDirectory(File dir);

    /** Whether the working files are removed after the generation. */
    public void setCleanup(boolean b);

    public String getGeneratedJarFileName();

    public String[] getColumnSqlTypes();

    public String[] getColumnJavaTypes();

    /** Generates, compiles and packs; returns the generated files by name. */
    public HashMap generate() throws Exception;
}
