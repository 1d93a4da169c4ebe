package zenvizo.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import zenvizo.server.system.bpm.backer.ActTransitionBacker;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.AttachmentBacker;

/**
 * The storage of the human activities of the processes, on the tables that Storage creates:
 * their definitions (ZENVIZO_BPM_ACT_DEF, ZENVIZO_BPM_ATTACH_DEF), who may do them
 * (ZENVIZO_BPM_GRANT), the work waiting for users (ZENVIZO_BPM_WORK), its delegations
 * (ZENVIZO_BPM_DELEGATE) and what was done (ZENVIZO_BPM_HISTORY).
 * Work states: W waiting, S suspended, C completed, E ended on error.
 */
public class WorkStorage
{
    Connection connection;
    boolean debug;

    public WorkStorage( Connection con )
    {
        connection = con;
    }

    public void setDebug( boolean how )
    { debug = how; }

    static String dom( String d )
    { return( d == null || "default".equals( d ) ? "" : d ); }

    void commit() throws SQLException
    {
        if( !connection.getAutoCommit() )
            connection.commit();
    }

    int update( String sql, Object[] params ) throws SQLException
    {
        if( debug )
            System.err.println( "WorkStorage: "+sql );
        PreparedStatement ps = connection.prepareStatement( sql );
        try {
            for( int i = 0; i < params.length; i++ )
            {
                if( params[i] == null )
                    ps.setNull( i+1, Types.VARCHAR );
                else
                    ps.setObject( i+1, params[i] );
            }
            int n = ps.executeUpdate();
            commit();
            return( n );
        }
        finally {
            ps.close();
        }
    }

    /**
     * Removes the activity definitions of a process (and their grants and attachments), before
     * its deployment adds them again.
     */
    public void deleteWorkFlow( String processName ) throws SQLException
    {
        String ids = "select ID from ZENVIZO_BPM_ACT_DEF where PROC_NAME=?";
        update( "delete from ZENVIZO_BPM_GRANT where ID in ("+ids+")", new Object[] { processName } );
        update( "delete from ZENVIZO_BPM_ATTACH_DEF where ID in ("+ids+")", new Object[] { processName } );
        update( "delete from ZENVIZO_BPM_ACT_DEF where PROC_NAME=?", new Object[] { processName } );
    }

    public void addActivityDef( ActivityBacker ab ) throws SQLException
    {
        long now = System.currentTimeMillis();
        update( "insert into ZENVIZO_BPM_ACT_DEF (ID, DOMAIN_NAME, PROC_NAME, PROC_DESCR, PROC_VERS, ACT_NAME, ACT_DESCR, BRANCH, SEQUENCE, START, ACTIVE, CDATE) values (?,?,?,?,?,?,?,?,?,?,?,?)",
            new Object[] { ab.getActivityId(), dom( ab.getDomain() ), ab.getProcess(), ab.getProcessDescription(), new Integer( ab.getProcessVersion() ),
                ab.getActivity(), ab.getDescription(), ab.getBranch() == null ? "" : ab.getBranch(), new Integer( ab.getSequence() ),
                ab.isStartable() ? "1" : "0", "1", new Long( now ) } );
        AttachmentBacker[] att = ab.getAttachment();
        for( int i = 0; att != null && i < att.length; i++ )
            update( "insert into ZENVIZO_BPM_ATTACH_DEF (ID, NAME, DESCRIPTION, TYPE, READ_ONLY) values (?,?,?,?,?)",
                new Object[] { ab.getActivityId(), att[i].getName(), att[i].getDescription(),
                    att[i].isMandatory() ? "M" : "O", att[i].isReadOnly() ? "1" : "0" } );
    }

    /**
     * Grants an activity to a principal (type R role, U user) with a permission.
     */
    public void grantWork( String activityId, String type, String principal, String permission ) throws SQLException
    {
        update( "insert into ZENVIZO_BPM_GRANT (ID, DOMAIN_NAME, PRINC_TYPE, PRINCIPAL, CDATE, PERMISSION) values (?,?,?,?,?,?)",
            new Object[] { activityId, "", type, principal, new Long( System.currentTimeMillis() ), permission } );
    }

    /**
     * The roles granted an activity.
     */
    public String[] getGrantedRoles( String activityId ) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement( "select PRINCIPAL from ZENVIZO_BPM_GRANT where ID=? and PRINC_TYPE='R'" );
        ArrayList roles = new ArrayList();
        try {
            ps.setString( 1, activityId );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                roles.add( rs.getString( 1 ) );
            rs.close();
        }
        finally {
            ps.close();
        }
        return( (String[]) roles.toArray( new String[roles.size()] ) );
    }

    /**
     * Adds the work of an instance waiting for a user on an activity.
     */
    public void addWork( ActivityBacker ab ) throws SQLException
    {
        update( "delete from ZENVIZO_BPM_WORK where ID=? and SESSID=?", new Object[] { ab.getActivityId(), ab.getSessid() } );
        update( "insert into ZENVIZO_BPM_WORK (ID, DOMAIN_NAME, SESSID, USER_NAME, STATE, UNTILTIME, CDATE) values (?,?,?,?,?,?,?)",
            new Object[] { ab.getActivityId(), dom( ab.getDomain() ), ab.getSessid(), ab.getUser(), "W",
                new Long( ab.getDue() ), new Long( System.currentTimeMillis() ) } );
    }

    /**
     * Lets a principal do the work of an instance on an activity.
     */
    public void delegate( String activityId, String sessid, String domain, String user, String type,
        String principal, String permission, String comment ) throws SQLException
    {
        update( "delete from ZENVIZO_BPM_DELEGATE where ID=? and SESSID=? and PRINCIPAL=?", new Object[] { activityId, sessid, principal } );
        update( "insert into ZENVIZO_BPM_DELEGATE (ID, DOMAIN_NAME, SESSID, USER_NAME, PRINC_TYPE, PRINCIPAL, PERMISSION, CDATE, EXPIRES, COMMENT) values (?,?,?,?,?,?,?,?,?,?)",
            new Object[] { activityId, dom( domain ), sessid, user, type, principal, permission,
                new Long( System.currentTimeMillis() ), new Long( 0 ), comment } );
    }

    /**
     * Records a transition of the work of an instance (its code as one base-36 digit).
     */
    public void addHistory( ActTransitionBacker tb ) throws SQLException
    {
        String value = tb.getValue();
        if( value != null && value.length() > 255 )
            value = value.substring( 0, 255 );
        update( "insert into ZENVIZO_BPM_HISTORY (ID, DOMAIN_NAME, SESSID, USER_NAME, ACTION, CDATE, TIMEOUT, VALUE) values (?,?,?,?,?,?,?,?)",
            new Object[] { tb.getActivityId(), dom( tb.getDomain() ), tb.getSessid(), tb.getUser(),
                Character.toString( Character.toUpperCase( Character.forDigit( tb.getTransition(), 36 ) ) ), new Long( System.currentTimeMillis() ), new Long( 0 ), value } );
    }

    /**
     * Ends the waiting work of an instance once the process ran: completed, or ended on the
     * error (an ExitException "async" leaves it waiting).
     */
    public void complete( ActivityBacker ab, Throwable error ) throws SQLException
    {
        if( error instanceof ExitException && "async".equals( error.getMessage() ) )
            return;
        String state = error == null || error instanceof ExitException ? "C" : "E";
        update( "update ZENVIZO_BPM_WORK set STATE=? where SESSID=? and STATE='W'", new Object[] { state, ab.getSessid() } );
    }

    /**
     * Gives back to the users the work of an instance that was suspended.
     */
    public void unsuspend( String sessid ) throws SQLException
    {
        update( "update ZENVIZO_BPM_WORK set STATE='W' where SESSID=? and STATE='S'", new Object[] { sessid } );
    }

    /**
     * Sets the due time of the waiting work of an instance: the earliest of the time limits of
     * its interactive activities (sequence as a string to time).
     */
    public void updateDue( String processName, String sessid, Map due ) throws SQLException
    {
        long min = 0;
        for( Iterator it = due.values().iterator(); it.hasNext(); )
        {
            long until = ( (Long) it.next() ).longValue();
            if( min == 0 || until < min )
                min = until;
        }
        update( "update ZENVIZO_BPM_WORK set UNTILTIME=? where SESSID=? and STATE='W'", new Object[] { new Long( min ), sessid } );
    }
}
