/*
 * Builds a Hibernate SessionFactory from mapping directories and a container data source, then
 * opens sessions with a transaction already begun. configure must run with path set before
 * getSession, because getSession uses the factory that configure creates.
 */
package zenvizo.process.bi;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class Hibernate 
{
    String jndi;
    String[] path;
    String dialect;

    private SessionFactory sessionFactory;

    public void setJndi(String val)
    {
        jndi = val;
    }
    public void setPath(String[] val)
    {
        path = val;
    }
    public void setDialect(String val)
    {
        dialect = val;
    }

    public void configure() throws Exception
    {
        // Without paths nothing is built and sessionFactory stays null.
        if ( path == null )
            return;
        Configuration cfg = new Configuration();

        cfg.setProperty("hibernate.show_sql", "true");
        cfg.setProperty("hibernate.dialect", dialect);
        // For example, jndi "bi" makes Hibernate look up java:comp/env/jdbc/bi.
        cfg.setProperty("hibernate.connection.datasource", "java:comp/env/jdbc/"+jndi);
        for ( int i=0; i<path.length; i++ )
        {
            cfg.addDirectory(new File( path[i] ));
        }
        sessionFactory = cfg.buildSessionFactory();
    }
    public Session getSession()
    {
        Session session = sessionFactory.openSession();
        // The caller owns both the session and its open transaction, and must commit or roll back
        // and then close them.
        session.beginTransaction();
        return session;
    }

}
