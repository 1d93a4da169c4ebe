package zenvizo.process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.BinaryHex;
import zenvizo.jms.Delegate;
import zenvizo.jms.StreamMessageBase;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.system.bpm.backer.BackEnd;
import zenvizo.server.system.data.DataEngineManagerHome;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.tools.SqlCopy;
import zenvizo.tools.SqlLess;
import zenvizo.transform.ListContainer;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.AsyncBatchDB;
import zenvizo.util.ClassVersion;
import zenvizo.util.DetectMimeSignature;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

/**
 BPM Storage
 <br>Handles the storage for the following tables : PROCESS, EXEC_STAT, CONTEXT, CORR, BLOBDATA, DAO_HASH, RESOURCES (repository)
 */

@ClassVersion(
	   date={
		   "24/04/2008",
		   "14/09/2009",
		   "12/10/2009",
		   "19/01/2010",
		   "24/03/2010",
		   "14/04/2010",
		   "02/11/2010",
		   "31/01/2011",
		   "21/02/2011",
		   "12/04/2011",
		   "17/08/2011",
		   "18/11/2011",
		   "28/02/2012",
		   "07/03/2012",
		   "13/07/2012",
		   "24/07/2013",
		   "08/04/2014",
		   "01/10/2014",
		   "20/10/2014",
		   "17/08/2016",
		   "04/10/2016",
		   "12/06/2017",
		   "14/11/2017",
		   "13/02/2018",
		   "23/02/2018",
		   "12/04/2018",
		   "19/04/2018",
		   "07/03/2019",
		   "29/08/2019",
		   "24/09/2019",
		   "06/11/2019",
		   "05/12/2019",
		   "09/10/2020",
           "03/06/2021",
           "02/07/2021"
	   },
	   reason={
		   "Changed BIGINT to NUMBER for Oracle",
		   "getBlob if the stored blob is null -> NullPointer",
		   "deployResources (File)",
		   "gzip / gunzip for contexes to reduce disk space",
		   "EXEC_REPORT column int process table and new table ZENVIZO_BPM_PERSISTANCE",
		   "increase ZENVIZO_BPM_ALERT.MSG_VALUE to 250 char",
		   "create indexes on SESSID in ZENVIZO_BPM_ALERT and ZENVIZO_BPM_PROCESS",
		   "skip META-INF entries in messages.jar and transformers.jar",
		   "Changed the execution report and execution status save to work when discard context is true and thererfore the engine is null",
		   "For Postgres added ps.setNull(10,Types.BINARY) for null blobs",
		   "alter table (ZENVIZO_BPM_ALERT) for oracle doesn't need COLUMN clause",
		   "CDATE added in ZENVIZO_BPM_EXEC_STAT + ZENVIZO_BPM_CONTEXT",
		   "Added abortWaitingProcess() for supporting process abortion. Managing the INSTANCE_ID column for instance identification.",
           "ZENVIZO_BPM_PERSISTENCE is now in repostiory",
           "updateExecutionStatus() the date was on the wrong position (4 instead of 2) in insert",
           "Added DOMAIN_NAME columns",
           "deployResources : forceReloadList used if -DFORCE_RELOAD_LIST=true",
           "If the execution report in updateProcess() is a Throwable, changed in the stack trace string",
           "Added MimeDetector.detectMime() for an unspeciffied BlobContainer type",
           "addProcess() uses the Counters class to avoid searching each time the database",
           "added getSkipContextStorage to ease the database usage",
           "ZENVIZO_BPM_BLOBDATA.FILENAME set to VARCHAR(256)",
           "Changed MimeDetector to DetectMimeSignature as mime-util-2.1.3.jar threw sometimes an exception.",
            "getCorrelation() statement, changed ORDER BY CDATE ASC to ORDER BY CDATE DESC to get the most recent correlation",
            "bug fixed in checkTable ZENVIZO_BPM_RTVALUE (PK RT_KEY)",
            "Added support to serialize as context the initialRawMessage instead of engine. It also retrieves the message with getContextContent() which return whatever is stored in the process context as an object. The getProcessConext() isn't used any more.",
            "Added getBlobFromFileName used in Dispatcher.createReplayedMessageContent to restore the blob file.",
            "Added checkLagging() with a default limit of 10s for all database operations.",
            "deployResources(File) : can be a file, not only a directory - used by Deployment for shared-mq",
            "Added AsyncBatchDB to put some prepared statements in cache and to execute statements in batch mode asynchronously by a timer",
            "Added indexes for bpm mainenance when the tables are created.",
            "Oracle considers empty strings as null so the searches on DOMAIN didn't work. Added a getThreadDomain() method which returns '-' for Oracle instead of an empty string",
            "Postgresql : setNull using Type.BINARY, not BLOB",
            "delDummyProcess conditioned by a dynamic config property, default skipped. AsyncBatchDB use is now based on dynamic config property bpm.storage.async. + write storage-lagging in a log4j",
            "updateExecStat executed using a reusable PreparedStatement from asyncDb. getMutex() was always made with insertProcess, so for the others it wasn't synchronized with the addBath end executeBatch of StatementContainer."
   }
)
public class Storage extends StorageBase 
{

	// Lists table names whose CREATE texts in this class include a DOMAIN_NAME column, such as
	// ZENVIZO_BPM_PROCESS and ZENVIZO_BPM_CORR; being static and package visible, it can be read
	// by other classes of the package.
	static String[] tablesWithDomain=
	{
		"ZENVIZO_BPM_PROCESS","ZENVIZO_BPM_EXEC_STAT","ZENVIZO_BPM_CONTEXT","ZENVIZO_BPM_PERSISTENCE",
		"ZENVIZO_BPM_RTVALUE","ZENVIZO_BPM_CORR","ZENVIZO_BPM_DAO_HASH","ZENVIZO_BPM_ACT_DEF","ZENVIZO_BPM_ALERT",
		"ZENVIZO_BPM_GRANT","ZENVIZO_BPM_DELEGATE","ZENVIZO_BPM_HISTORY","ZENVIZO_WIDGETS_INIT"
	};

    // System property read once by the static initializer; its value is a number of seconds,
    // multiplied by 1000 to give laggingMaxDuration in milliseconds.
    static final String laggingProp="STORAGE_MAX_LAGGING";
	// Threshold in milliseconds for checkLagging: a storage call whose elapsed time reaches it is
	// reported. The default 10000 is 10 seconds; as a public static field it is shared by every
	// Storage instance and can be changed at run time.
	public static long laggingMaxDuration=10000;

	// Application name used in the lagging message; checkLagging looks it up in JNDI on first use
	// and keeps it per instance, and it stays null when the lookup fails, so the next call tries
	// again.
	String processName;

	// Maps a table name to its primary key column list including DOMAIN_NAME; each entry matches
	// the PRIMARY KEY clause of the corresponding CREATE text below, e.g. ZENVIZO_BPM_GRANT keys
	// on ID, DOMAIN_NAME, PRINCIPAL.
	static HashMap<String,String> pkWithDomain =new HashMap<String, String>();
	static {
		pkWithDomain.put("ZENVIZO_BPM_PERSISTENCE","DOMAIN_NAME, PROC_NAME, MSG_NAME, FIELD_NAME");
		pkWithDomain.put("ZENVIZO_BPM_RTVALUE","DOMAIN_NAME, PROC_NAME, RT_CATEGORY, RT_KEY");
		pkWithDomain.put("ZENVIZO_BPM_DAO_HASH","DOMAIN_NAME, PROC_NAME, DAO_NAME, HASH_VALUE");
		pkWithDomain.put("ZENVIZO_BPM_ACT_DEF","DOMAIN_NAME, PROC_NAME, ACT_NAME, BRANCH");
		pkWithDomain.put("ZENVIZO_BPM_GRANT","ID, DOMAIN_NAME, PRINCIPAL");
	}

    // SQL texts shared by every instance. Table texts hold only the part after "create <type>
    // table", which createTables prepends, and those containing _BLOB_ get that placeholder
    // replaced by the binary column type. Most are reassigned by create() through fixSql, so after
    // create() they may differ from the literals in the static block.
    public static String processTable;
	public static String processExecStatTable;
	public static String bpmProcPnIdx;
	public static String bpmProcEndtIdx;
	public static String bpmCtxPnIdx;
	public static String bpmCtxCdateIdx;
	public static String bpmBlobPnIdx;
	public static String bpmBlobCdateIdx;
	public static String processExecStatPnIdx;
	public static String processExecStatCdateIdx;
	public static String processExecStatIdx;
	public static String processContextTable;
	public static String processPersistTable;
	public static String processRuntimeTable;
	public static String insertProcess;
	public static String insertContextProcess;
	public static String countInstances;
	public static String awakeProcess;
	public static String updateProcess;
	public static String updateContextProcess;
	public static String updateReplayed;
	public static String getProcess;
	public static String getProcessDomainBySid;
	public static String getAllProcess;
	public static String getProcessContext;
	public static String getExecutionReport;
	public static String insertExecStat;
	public static String updateExecStat;
	public static String deleteExecStat;
	public static String deleteProcess;
	public static String deleteContextProcess;
	public static String updateProcessContext;
	public static String delDummyProcess;
	public static String correlationTable;
	public static String insertCorrelation;
	public static String getCorrelation;
	public static String updateCorrelation;
	public static String deleteCorrelations;
	public static String daoHashTable;
	public static String blobTable;
	public static String insertBlob;
	public static String updateBlob;
	public static String deleteBlob;
	public static String getBlob;
	public static String getBlobByFileName;
	public static String getBlobInfo;
	public static String existsBlob;
	static String actDefTable;
	static String workTable;
	static String historyTable;
	public static String grantWorkTable;
	public static String delegateTable;
	public static String attachTable;
	public static String[] deleteResources;

	public static String alertTable;

	public static String widgetInitValueTable;

    static String getRuntimeValues;
	
	// Lock that keeps the one-time rewrite of the static SQL texts in create() on a single thread
	// when several Storage instances call create() together.
	static Object fixMutex=new Object();
	// Set once all SQL texts have been rewritten; being static it stays true for the life of the
	// class, so a second create() skips the rewrite and only checks the JDBC URL.
	static boolean sqlFixed=false;
	// JDBC URLs for which createTables has already run; create() adds the URL after a successful
	// call, so a later instance on the same database skips the table checks. Only the key matters,
	// the value is an empty string.
	static HashMap<String,String> jdbcCnx=new HashMap<String, String>();

	// When true, createTables does not touch the repository connection, so ZENVIZO_BPM_PERSISTENCE
	// and ZENVIZO_BPM_RTVALUE are neither checked nor created; main sets it because no repository
	// exists standalone.
	boolean skipRepositoryCheck;
    // Copied from getSkipContextStorage by addProcess; both updateProcess variants read it to
    // decide whether a context is serialized and whether the context row is deleted. On an
    // instance that never ran addProcess it keeps its default false.
    boolean skipContextStorage;

	// Timestamp in milliseconds taken at the start of most public operations; checkLagging
	// subtracts it from the current time, so the measured duration covers everything since the
	// last method that set it.
	long startCallTime;
	// Shared batch executor, non-null only when -Dprocess.asyncdb=true. When present, writes
	// obtain their PreparedStatement and lock from it and call addBatch, and the methods here
	// neither execute, close nor commit those statements.
	static AsyncBatchDB asyncBatchDB;

	// Runs once when the class loads: applies the lagging override, sets the initial SQL texts and
	// optionally starts the shared AsyncBatchDB.
	static
	{
		// in case of system prop override
		if(System.getProperty(laggingProp) != null)
		{
			try {
				// Example: -DSTORAGE_MAX_LAGGING=15 gives 15 * 1000 = 15000 ms. A non-numeric
				// value throws NumberFormatException, which is ignored, so the 10000 ms default
				// stays.
				laggingMaxDuration=Long.parseLong(System.getProperty(laggingProp)) * 1000;
			}
			catch(Throwable _ign) {}
		}

		// The primary key is PROC_NAME, PROC_VERS, SESSID without DOMAIN_NAME, so a session id is
		// unique per process name and version regardless of domain. EXEC_REPORT uses the _BLOB_
		// placeholder that createTables replaces.
		processTable="ZENVIZO_BPM_PROCESS (DOMAIN_NAME VARCHAR(64), PROC_NAME VARCHAR(64), PROC_VERS INTEGER, SESSID CHAR(36), INSTANCE_ID VARCHAR(24), LAST_MSG VARCHAR(255), START_T BIGINT, END_T BIGINT, TIMEOUT BIGINT, STATE VARCHAR(128), STATE_ID INTEGER, SEQUENCE INTEGER, COUNTER INTEGER, REPLAYED INTEGER, CDATE BIGINT, HAS_CONTEXT CHAR(1), EXEC_REPORT _BLOB_, PRIMARY KEY (PROC_NAME, PROC_VERS, SESSID))";

		// There is no primary key, so the database accepts duplicate SESSID/STAT_NAME pairs; the
		// updateExecutionStatus methods keep one row per pair by trying updateExecStat first and
		// inserting only when no row was updated.
		processExecStatTable	="ZENVIZO_BPM_EXEC_STAT (SESSID CHAR(36), STAT_NAME VARCHAR(255), STAT_VALUE VARCHAR(128), CDATE BIGINT, PROC_NAME VARCHAR(64), DOMAIN_NAME VARCHAR(64))";
		// Index texts begin with the word "index"; they pass through fixSql in create() and are
		// executed as they then stand right after their table is created, never for a table that
		// already existed.
		bpmProcPnIdx="index ZENVIZO_BPM_PROCESS_PN_IDX on ZENVIZO_BPM_PROCESS(PROC_NAME)";
		bpmProcEndtIdx="index ZENVIZO_BPM_PROCESS_ENDT_IDX on ZENVIZO_BPM_PROCESS(END_T)";
		bpmCtxPnIdx="index ZENVIZO_BPM_CTX_PN_IDX on ZENVIZO_BPM_CONTEXT(PROC_NAME)";
		bpmCtxCdateIdx="index ZENVIZO_BPM_CTX_CDATE_IDX on ZENVIZO_BPM_CONTEXT(CDATE)";
		bpmBlobPnIdx="index ZENVIZO_BPM_BLOBDATA_PN_IDX on ZENVIZO_BPM_BLOBDATA(PROC_NAME)";
		bpmBlobCdateIdx="index ZENVIZO_BPM_BLOBDATA_CDATE_IDX on ZENVIZO_BPM_BLOBDATA(CDATE)";
		processExecStatPnIdx="index ZENVIZO_BPM_EXEC_STAT_PN_IDX on ZENVIZO_BPM_EXEC_STAT(PROC_NAME)";
		processExecStatCdateIdx="index ZENVIZO_BPM_EXEC_STAT_CDATE_IDX on ZENVIZO_BPM_EXEC_STAT(CDATE)";
		processExecStatIdx="index ZENVIZO_BPM_EXEC_STAT_IDX on ZENVIZO_BPM_EXEC_STAT(SESSID)";
		// SESSID alone is the primary key, so each session has at most one context row; addProcess
		// inserts it with a null CONTEXT and updateProcess fills or deletes it.
		processContextTable		="ZENVIZO_BPM_CONTEXT (SESSID CHAR(36), CONTEXT _BLOB_, CDATE BIGINT, PROC_NAME VARCHAR(64), DOMAIN_NAME VARCHAR(64), PRIMARY KEY (SESSID))";
		// Created on the repository connection rather than the BPM connection, so it may live in a
		// different database; see createTables.
		processPersistTable		="ZENVIZO_BPM_PERSISTENCE (DOMAIN_NAME VARCHAR(64), PROC_NAME VARCHAR(64), MSG_NAME  VARCHAR(128), FIELD_NAME VARCHAR(255), FIELD_VALUE VARCHAR(512), MODTIME VARCHAR(24), PRIMARY KEY (DOMAIN_NAME, PROC_NAME, MSG_NAME, FIELD_NAME))";
		processRuntimeTable="ZENVIZO_BPM_RTVALUE (DOMAIN_NAME VARCHAR(64), PROC_NAME VARCHAR(64), RT_CATEGORY  INTEGER, RT_KEY VARCHAR(255), RT_VALUE VARCHAR(512), MODTIME TIMESTAMP, MODUSER VARCHAR(64), PRIMARY KEY (DOMAIN_NAME, PROC_NAME, RT_CATEGORY, RT_KEY))";

		// Twelve placeholders; REPLAYED and HAS_CONTEXT are fixed to 0, and END_T, TIMEOUT and
		// EXEC_REPORT stay null until updateProcess. The order must match the setters in
		// addProcess: placeholder 11 is COUNTER and 12 is CDATE.
		insertProcess	="insert into ZENVIZO_BPM_PROCESS (DOMAIN_NAME,PROC_NAME,PROC_VERS,SESSID,INSTANCE_ID,LAST_MSG,START_T,STATE,STATE_ID,SEQUENCE,COUNTER,REPLAYED,CDATE,HAS_CONTEXT) values(?,?,?,?,?,?,?,?,?,?,?,0,?,0)";
		// CONTEXT is not in the column list, so the new row has a null context until
		// updateContextProcess writes it.
		insertContextProcess	="insert into ZENVIZO_BPM_CONTEXT (SESSID,CDATE,PROC_NAME,DOMAIN_NAME) values(?,?,?,?)";
		countInstances	="select max(COUNTER) from ZENVIZO_BPM_PROCESS where PROC_NAME=? and DOMAIN_NAME=?";
		// Marks a waiting instance as executing with STATE_ID 3 and records the instance id now
		// handling it; the row is matched on domain, name, version and session together.
		awakeProcess	="update ZENVIZO_BPM_PROCESS set INSTANCE_ID=?, STATE='executing', STATE_ID=3 where DOMAIN_NAME=? and PROC_NAME=? and PROC_VERS=? and SESSID=?";
		// Fourteen placeholders in the order updateProcess binds them: 1 LAST_MSG, 2 END_T, 3
		// TIMEOUT, 4 STATE, 5 STATE_ID, 6 SEQUENCE, 7 REPLAYED, 8 CDATE, 9 HAS_CONTEXT, 10
		// EXEC_REPORT, then 11 to 14 for the WHERE clause. INSTANCE_ID is reset to NULL on every
		// update.
		updateProcess	="update ZENVIZO_BPM_PROCESS set INSTANCE_ID=NULL, LAST_MSG=?, END_T=?,TIMEOUT=?,STATE=?,STATE_ID=?,SEQUENCE=?,REPLAYED=?, CDATE=?, HAS_CONTEXT=?, EXEC_REPORT=? where PROC_NAME=? and PROC_VERS=? and SESSID=? and DOMAIN_NAME=?";
		updateContextProcess	="update ZENVIZO_BPM_CONTEXT set CONTEXT=? where SESSID=?";
		// Used when a ProcessDescription needs no full save; it rewrites only state, state id,
		// sequence, replay count and CDATE and, unlike updateProcess, does not filter on
		// DOMAIN_NAME.
		updateReplayed	="update ZENVIZO_BPM_PROCESS set STATE=?, STATE_ID=?, SEQUENCE=?, REPLAYED=?, CDATE=? where PROC_NAME=? and PROC_VERS=? and SESSID=?";
		// The select list order is the one getProcess reads by index 1 to 11; adding or reordering
		// a column here means changing those reads too.
		getProcess		="select PROC_VERS, LAST_MSG, START_T, END_T, TIMEOUT, STATE, STATE_ID, SEQUENCE, REPLAYED, CDATE, HAS_CONTEXT from ZENVIZO_BPM_PROCESS where DOMAIN_NAME=? and PROC_NAME=? and SESSID=?";
		getProcessDomainBySid = "select DOMAIN_NAME from ZENVIZO_BPM_PROCESS where PROC_NAME=? and SESSID=?";
		getAllProcess	="select START_T, END_T, STATE, STATE_ID, TIMEOUT, SEQUENCE from ZENVIZO_BPM_PROCESS where DOMAIN_NAME=? and PROC_NAME=?";
		getProcessContext="select CONTEXT from ZENVIZO_BPM_CONTEXT where SESSID=?";
		getExecutionReport="select EXEC_REPORT from ZENVIZO_BPM_PROCESS where SESSID=?";
		insertExecStat	="insert into ZENVIZO_BPM_EXEC_STAT (SESSID,CDATE,STAT_NAME,STAT_VALUE,PROC_NAME,DOMAIN_NAME) values(?,?,?,?,?,?)";
		// Returns an update count of 0 when the pair does not exist yet, which is how the
		// updateExecutionStatus methods decide to insert.
		updateExecStat	="update ZENVIZO_BPM_EXEC_STAT set STAT_VALUE=? where SESSID=? and STAT_NAME=?";
		deleteExecStat	="delete from ZENVIZO_BPM_EXEC_STAT where SESSID=?";
		deleteProcess	="delete from ZENVIZO_BPM_PROCESS where PROC_NAME=? and SESSID=?";
		deleteContextProcess	="delete from ZENVIZO_BPM_CONTEXT where SESSID=?";
		// Flags the process row with HAS_CONTEXT '2'; removeContext runs it right before deleting
		// the context row.
		updateProcessContext="update ZENVIZO_BPM_PROCESS set HAS_CONTEXT='2' where PROC_NAME=? and SESSID=?";
		// Removes rows of one process and last message that have HAS_CONTEXT '0' and STATE_ID '7';
		// it runs only through delDummyProcess and only when the dynamic configuration allows it.
		delDummyProcess	="delete from ZENVIZO_BPM_PROCESS where DOMAIN_NAME=? and PROC_NAME=? and LAST_MSG=? and PROC_VERS=? and HAS_CONTEXT='0' and STATE_ID='7'";

		// CORR_CONTENT uses the _BLOB_ placeholder; the primary key allows several rows per hash
		// and correlation name as long as the session differs.
		correlationTable		="ZENVIZO_BPM_CORR (DOMAIN_NAME VARCHAR(64), PROC_NAME VARCHAR(64), HASH CHAR(32),"+
								 "CORR_NAME VARCHAR(32), CDATE BIGINT, SESSID CHAR(36),PROCESSED CHAR(1), CORR_CONTENT _BLOB_, PRIMARY KEY (PROC_NAME, HASH, CORR_NAME, SESSID))";
		insertCorrelation	="insert into ZENVIZO_BPM_CORR (DOMAIN_NAME,PROC_NAME,HASH,CORR_NAME,CDATE,SESSID,PROCESSED,CORR_CONTENT) values(?,?,?,?,?,?,'0',?)";
		// Sorted newest first, so getCorrelation, which reads only the first row, picks the most
		// recent session for a hash.
		getCorrelation		="select CDATE,SESSID from ZENVIZO_BPM_CORR where DOMAIN_NAME=? and PROC_NAME=? and HASH=? and CORR_NAME=? ORDER BY CDATE DESC";
		// Has no DOMAIN_NAME condition, so it marks the matching rows of every domain as
		// processed.
		updateCorrelation	="update ZENVIZO_BPM_CORR set PROCESSED='1' where PROC_NAME=? and CORR_NAME=? and HASH=? and SESSID=?";
		deleteCorrelations	="delete from ZENVIZO_BPM_CORR where PROC_NAME=? and SESSID=?";

		daoHashTable		="ZENVIZO_BPM_DAO_HASH (DOMAIN_NAME VARCHAR(64), PROC_NAME VARCHAR(64), DAO_NAME VARCHAR(128), HASH_VALUE CHAR(32), CDATE BIGINT, PRIMARY KEY (DOMAIN_NAME, PROC_NAME, DAO_NAME, HASH_VALUE))";

		// blob table
		blobTable		="ZENVIZO_BPM_BLOBDATA "+
						 "(PROC_NAME VARCHAR(64), SESSID CHAR(36), NAME VARCHAR(64), " +
						 "FILENAME VARCHAR(256), COMMENT VARCHAR(512), TYPE VARCHAR(64), " +
						 "LENGTH BIGINT, USER_NAME VARCHAR(64), CDATE BIGINT, BLOBDATA _BLOB_, " +
						 "PRIMARY KEY (PROC_NAME, SESSID, NAME))";
		// Ten placeholders in column order; the insert paths of addBlob and setBlob bind position
		// 10 with a binary stream.
		insertBlob		="insert into ZENVIZO_BPM_BLOBDATA "+
						 "(PROC_NAME,SESSID,NAME,FILENAME,COMMENT,TYPE,LENGTH,USER_NAME,CDATE,BLOBDATA) values(?,?,?,?,?,?,?,?,?,?)";
		// Positions 1 to 7 are the new values with BLOBDATA at 7, and 8 to 10 select the row by
		// process name, session and blob name.
		updateBlob		="update ZENVIZO_BPM_BLOBDATA "+
						 "set FILENAME=?,COMMENT=?,TYPE=?,LENGTH=?,USER_NAME=?,CDATE=?,BLOBDATA=? " +
						 "where PROC_NAME=? and SESSID=? and NAME=?";
		// Deletes every blob of a session whatever its process name; removeProcess relies on this.
		deleteBlob		="delete from ZENVIZO_BPM_BLOBDATA where SESSID=?";
		getBlob			="select BLOBDATA from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and NAME=?";
		// Same lookup as getBlob but by the stored FILENAME instead of the logical NAME; when
		// several blobs share a file name, the reader takes whichever row comes first.
		getBlobByFileName	="select BLOBDATA from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and FILENAME=?";
		getBlobInfo		="select FILENAME, COMMENT, TYPE, LENGTH, USER_NAME, CDATE " +
						 "from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and NAME=?";
		existsBlob		="select count(*) from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and NAME=?";

		actDefTable			="ZENVIZO_BPM_ACT_DEF (ID CHAR(36), DOMAIN_NAME VARCHAR(64), PROC_NAME VARCHAR(64), PROC_DESCR VARCHAR(512), PROC_VERS INTEGER, ACT_NAME VARCHAR(64), ACT_DESCR VARCHAR(512), BRANCH VARCHAR(64), " +
							 "SEQUENCE INTEGER, START CHAR(1), ACTIVE CHAR(1), CDATE BIGINT, REACTIVATE BIGINT, COMMENT VARCHAR(255), PRIMARY KEY (DOMAIN_NAME, PROC_NAME, ACT_NAME, BRANCH), UNIQUE (ID))";
        workTable			="ZENVIZO_BPM_WORK (ID CHAR(36), DOMAIN_NAME VARCHAR(64), SESSID CHAR(36), USER_NAME VARCHAR(64), STATE CHAR(1), UNTILTIME BIGINT, " +
							 "CDATE BIGINT, PRIMARY KEY (ID, SESSID))";
        historyTable		="ZENVIZO_BPM_HISTORY (ID CHAR(36),  DOMAIN_NAME VARCHAR(64), SESSID CHAR(36), USER_NAME VARCHAR(64), ACTION CHAR(1), CDATE BIGINT, TIMEOUT BIGINT, " +
							 "VALUE VARCHAR(255),COMMENT VARCHAR(255), PRIMARY KEY(ID, SESSID, ACTION, CDATE))";
		grantWorkTable		="ZENVIZO_BPM_GRANT (ID CHAR(36), DOMAIN_NAME VARCHAR(64), PRINC_TYPE CHAR(1), PRINCIPAL VARCHAR(64), CDATE BIGINT, " +
							 "PERMISSION CHAR(10), PRIMARY KEY (ID, DOMAIN_NAME, PRINCIPAL))";
		delegateTable		="ZENVIZO_BPM_DELEGATE (ID CHAR(36), DOMAIN_NAME VARCHAR(64), SESSID CHAR(36), USER_NAME VARCHAR(64), PRINC_TYPE CHAR(1), PRINCIPAL VARCHAR(64), PERMISSION CHAR(10), CDATE BIGINT, EXPIRES BIGINT, COMMENT VARCHAR(255) , PRIMARY KEY (ID, SESSID, PRINCIPAL))";
		attachTable			="ZENVIZO_BPM_ATTACH_DEF (ID CHAR(36), NAME VARCHAR(64), DESCRIPTION CHAR(255), TYPE CHAR(1), READ_ONLY CHAR(1), PRIMARY KEY (ID, NAME))";

		// Indices 0 to 2 remove message qualifier data and 3 to 6 transformer and mapplet data, an
		// order deleteResources relies on for its mq and tr flags. Statements using "like" receive
		// a prefix pattern, the others the exact process name.
		deleteResources		=new String[]{"delete from ZENVIZO_MSGQ where MKEY like ?",
		                                  "delete from ZENVIZO_MSGMETA where MKEY like ?",
									      "delete from ZENVIZO_MSGKEY where NAME like ?",
									      "delete from ZENVIZO_TRANSFORM where MKEY=?",
									      "delete from ZENVIZO_MAPPLET where MKEY=?",
									      "delete from ZENVIZO_MAPPLET_MAPPING where MKEY like ?",
									      "delete from ZENVIZO_MAPPLET_PARAM where MKEY like ?"};

		// No primary key; createTables widens MSG_VALUE on an existing table and, on HSQL/H2, adds
		// an index on SESSID.
		alertTable	="ZENVIZO_BPM_ALERT (TIME numeric(15),DOMAIN_NAME varchar(64),PROC_NAME varchar(64),SESSID varchar(36)," +
					 "EVENT_NAME varchar(64),PROC_VERS integer,MESSAGE varchar(64),MSG_NAME varchar(64),MSG_VALUE varchar(250))";

		widgetInitValueTable	="ZENVIZO_WIDGETS_INIT (DOMAIN_NAME varchar(64),W_NAME varchar(128),W_VALUE varchar(128))";
		getRuntimeValues		="select RT_CATEGORY, RT_KEY, RT_VALUE from ZENVIZO_BPM_RTVALUE where DOMAIN_NAME=? and PROC_NAME = ?";

		// asynchronous batch execution only if -Dprocess.asyncdb=true
		if("true".equals(System.getProperty("process.asyncdb")))
		{
			// Created only under -Dprocess.asyncdb=true and named after the simple class name,
			// Storage.
			asyncBatchDB = new AsyncBatchDB();
			asyncBatchDB.setName(Storage.class.getSimpleName());
			int ep = 2000;
			try {
				// The period defaults to 2000; a missing or non-numeric process.asyncdb.period
				// makes parseInt throw, and the swallowed exception keeps 2000.
				ep=Integer.parseInt(System.getProperty("process.asyncdb.period"));
			} catch (Exception e) { }
			asyncBatchDB.setExecutePeriod(ep);
			if("true".equals(System.getProperty("process.asyncdb.debug")))
			{
				asyncBatchDB.setDebug(true);
			}
			if("true".equals(System.getProperty("process.asyncdb.synchro")))
			{
				asyncBatchDB.setAsynchronous(false);
			}
			// A batch size is applied only in synchronous mode, that is when
			// process.asyncdb.synchro=true turned asynchronous off.
			if(!asyncBatchDB.getAsynchronous())
			{
				try {
					int sz = 5;
					// sz starts at 5, but when the property is missing parseInt throws before
					// setBatchSize, so no batch size is set at all;
					// -Dprocess.asyncdb.batch-size=20 sets 20.
					sz=Integer.parseInt(System.getProperty("process.asyncdb.batch-size"));
					asyncBatchDB.setBatchSize(sz);
				} catch (Exception _ex) { }
			}
			// Started once per class load; stopAsyncBatch stops it.
			asyncBatchDB.start();
		}
	}

	//---------------------------------------------------------------------------------------------


	/**Constructor with a preset connection
	 @param c Connection
	 */
	public Storage(Connection c)
	{
		// The connection is used as given; create() must still run before the other methods so the
		// SQL texts and tables are ready.
		connection=c;
	}


	/**Builds a storage object with a new connection
	 */
	public Storage() throws NamingException, SQLException
	{
		// Opens the connection through the inherited getConnection, which can throw
		// NamingException or SQLException.
		getConnection();
	}

	/**
	 * MUST be called before any usage of the Storage class in order to fix sql queries and create the database tables if needed !
	 * @throws SQLException SQL error
	 */
	public void create() throws SQLException
	{
		// The metadata is read outside the lock because it is needed again afterwards for the URL
		// check.
		DatabaseMetaData dbmd=connection.getMetaData();
		synchronized(fixMutex)
		{
			// The rewrite happens once per class, not per connection, so every instance shares the
			// texts produced during the first create().
			if (!sqlFixed)
			{
				// getBinary runs before any rewrite and before createTables, which later
				// substitutes the resulting binary type for _BLOB_.
				getBinary(dbmd);

				processTable				=fixSql(processTable);
				processContextTable	=fixSql(processContextTable);
				processExecStatTable=fixSql(processExecStatTable);

				insertProcess			=fixSql(insertProcess);
                insertContextProcess = fixSql(insertContextProcess);
				countInstances		=fixSql(countInstances);
				updateProcess			=fixSql(updateProcess);
				updateContextProcess	=fixSql(updateContextProcess);
				updateReplayed		=fixSql(updateReplayed);
				getProcess			=fixSql(getProcess);
				getAllProcess			=fixSql(getAllProcess);
				getProcessContext		=fixSql(getProcessContext);
				deleteProcess			=fixSql(deleteProcess);
				deleteContextProcess	=fixSql(deleteContextProcess);
				updateProcessContext	=fixSql(updateProcessContext);
				delDummyProcess				=fixSql(delDummyProcess);

				correlationTable			=fixSql(correlationTable);
				insertCorrelation			=fixSql(insertCorrelation);
				getCorrelation			=fixSql(getCorrelation);
				updateCorrelation			=fixSql(updateCorrelation);
				deleteCorrelations		=fixSql(deleteCorrelations);

				blobTable			=fixSql(blobTable);
				insertBlob			=fixSql(insertBlob);
				updateBlob			=fixSql(updateBlob);
				deleteBlob			=fixSql(deleteBlob);
				getBlob			=fixSql(getBlob);
                getBlobByFileName	=fixSql(getBlobByFileName);
				getBlobInfo			=fixSql(getBlobInfo);
				existsBlob			=fixSql(existsBlob);

				actDefTable				=fixSql(actDefTable);
				workTable				=fixSql(workTable);
				historyTable			=fixSql(historyTable);
				grantWorkTable			=fixSql(grantWorkTable);
				delegateTable			=fixSql(delegateTable);
				attachTable				=fixSql(attachTable);
				alertTable				=fixSql(alertTable);
				daoHashTable			=fixSql(daoHashTable);
				getRuntimeValues		=fixSql(getRuntimeValues);

				// indexes
				bpmProcPnIdx				=fixSql(bpmProcPnIdx);
				bpmProcEndtIdx			=fixSql(bpmProcEndtIdx);
				bpmCtxPnIdx			=fixSql(bpmCtxPnIdx);
				bpmCtxCdateIdx			=fixSql(bpmCtxCdateIdx);
				bpmBlobPnIdx			=fixSql(bpmBlobPnIdx);
				bpmBlobCdateIdx			=fixSql(bpmBlobCdateIdx);
				processExecStatPnIdx	=fixSql(processExecStatPnIdx);
				processExecStatCdateIdx	=fixSql(processExecStatCdateIdx);
				processExecStatIdx	=fixSql(processExecStatIdx);


				sqlFixed=true;
			}
		}

        // Table creation is keyed by the JDBC URL, so two databases reached from one JVM each get
        // their tables checked once.
        String url = dbmd.getURL();
        if(jdbcCnx.get(url) == null)
        {
            // If createTables throws, the URL is not recorded and the next create() tries again.
            createTables();
            jdbcCnx.put(url, "");
        }
	}

    // Resolves the binary column type from the connection metadata only while binary is still
    // null, so repeated calls do no metadata work.
    void getBinary()  throws SQLException
    {
        if(binary == null)
        {
            DatabaseMetaData dbmd = connection.getMetaData();
            getBinary(dbmd);
        }
    }

	/** Creates the different tables if they are not yet present in the database
	 * @throws SQLException SQL Error
	 */
	public void createTables() throws SQLException
	{
		if(debug)
		{
			System.err.println("Storage.createTables() :");
		}
		// Each table is checked separately and created only when absent, so this can run against a
		// partly created schema; an exception from one CREATE stops the method and leaves the
		// later tables for the next call.
		StringBuffer sql=null;
		Statement stmt=null;

		if(!checkTablesExist("ZENVIZO_BPM_PROCESS"))
		{
			stmt=connection.createStatement();
			// The text is "create " + tableType + " table " + definition; with a tableType of
			// "cached" it starts "create cached table ZENVIZO_BPM_PROCESS (...".
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			// The replaced text is stored back into the static field, so later calls, for other
			// URLs too, see the already substituted definition.
			processTable = StringUtility.replace(processTable, "_BLOB_", binary);
			sql.append(processTable);
			stmt.executeUpdate(sql.toString());
			if(debug)
				System.err.println("\ttable ZENVIZO_BPM_PROCESS created");
			// Indexes are created only together with a new table, so an existing table never gets
			// them here.
			stmt.executeUpdate(bpmProcPnIdx);
			if(debug)
				System.err.println("\t"+bpmProcPnIdx);
			stmt.executeUpdate(bpmProcEndtIdx);
			if(debug)
				System.err.println("\t"+bpmProcEndtIdx);
			stmt.close();
		}
		else
		{
			if(debug)
				System.err.println("\ttable ZENVIZO_BPM_PROCESS exists");
		}

		if(!checkTablesExist("ZENVIZO_BPM_CONTEXT"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			processContextTable = StringUtility.replace(processContextTable, "_BLOB_", binary);
			sql.append(processContextTable);
			stmt.executeUpdate(sql.toString());
			if(debug)
				System.err.println("\ttable ZENVIZO_BPM_CONTEXT created");
			stmt.executeUpdate(bpmCtxPnIdx);
			if(debug)
				System.err.println("\t"+bpmCtxPnIdx);
			stmt.executeUpdate(bpmCtxCdateIdx);
			if(debug)
				System.err.println("\t"+bpmCtxCdateIdx);
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_EXEC_STAT"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(processExecStatTable);
			stmt.executeUpdate(sql.toString());
			if(debug)
				System.err.println("\ttable ZENVIZO_BPM_EXEC_STAT created");
			stmt.executeUpdate(processExecStatIdx);
			if(debug)
				System.err.println("\t"+processExecStatIdx);
			stmt.executeUpdate(processExecStatPnIdx);
			if(debug)
				System.err.println("\t"+processExecStatPnIdx);
			stmt.executeUpdate(processExecStatCdateIdx);
			if(debug)
				System.err.println("\t"+processExecStatCdateIdx);
			stmt.close();
		}

        // The repository connection is opened here and closed at the end of this block; its tables
        // follow repoDbType instead of tableType.
        if(!skipRepositoryCheck)
        {
			Connection repository=getRepositoryConnection();

            if(!checkTablesExist("ZENVIZO_BPM_PERSISTENCE", repository))
            {
                stmt=repository.createStatement();
                sql=new StringBuffer("create ");
                // repoDbType TYPE_HSQL and TYPE_H2 create "cached" tables. Other types use a plain
                // "create table".
                if(repoDbType == TYPE_HSQL || repoDbType==TYPE_H2) sql.append("cached");
                sql.append(" table ");
                sql.append(processPersistTable);
                stmt.executeUpdate(sql.toString());
                if(debug) System.err.println("\ttable ZENVIZO_BPM_PERSISTENCE created");
                stmt.close();

                // copy existing records from bpm
                if(checkTablesExist("ZENVIZO_BPM_PERSISTENCE"))
                {
                    // Runs only when the BPM database also has a ZENVIZO_BPM_PERSISTENCE table;
                    // copy errors are printed and do not stop table creation.
                    try {
                        SqlCopy copy = new SqlCopy();
                        copy.setSrcConn(this.connection);
                        copy.setDestConn(repository);
                        copy.copy("ZENVIZO_BPM_PERSISTENCE", false,0);
                        if(debug) System.err.println("/!\\ table ZENVIZO_BPM_PERSISTENCE in repository has been copied from bpm /!\\");
                    } catch (Exception x) { x.printStackTrace(); }
                }
            }

			if(!checkTablesExist("ZENVIZO_BPM_RTVALUE", repository))
			{
				stmt=repository.createStatement();
				sql=new StringBuffer("create ");
				if(repoDbType == TYPE_HSQL || repoDbType==TYPE_H2)
				{
					sql.append("cached");
				}
				sql.append(" table ");
				sql.append(processRuntimeTable);
				stmt.executeUpdate(sql.toString());
				stmt.close();
			}
			repository.close();
		}
	
		// CORR, DAO_HASH and BLOBDATA are created on the BPM connection with tableType like the
		// process tables; CORR and BLOBDATA get _BLOB_ replaced.
		if(!checkTablesExist("ZENVIZO_BPM_CORR"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			correlationTable = StringUtility.replace(correlationTable, "_BLOB_", binary);
			sql.append(correlationTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_DAO_HASH"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(daoHashTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_BLOBDATA"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			blobTable = StringUtility.replace(blobTable, "_BLOB_", binary);
			sql.append(blobTable);
			stmt.executeUpdate(sql.toString());
			if(debug)
				System.err.println("\ttable ZENVIZO_BPM_BLOBDATA created");
			stmt.executeUpdate(bpmBlobPnIdx);
			if(debug)
				System.err.println("\t"+bpmBlobPnIdx);
			stmt.executeUpdate(bpmBlobCdateIdx);
			if(debug)
				System.err.println("\t"+bpmBlobCdateIdx);
			stmt.close();
		}
		else
		{
            // upgrade : FILENAME set to VARCHAR(256) if it is shorter
            String sqlreq="";
            // Runs only when ZENVIZO_BPM_BLOBDATA already existed; any error is printed with the
            // SQL text tried, and table creation goes on.
            try 
            {
                DatabaseMetaData dbmd=connection.getMetaData();
                ResultSet rs=dbmd.getColumns(null, null, "ZENVIZO_BPM_BLOBDATA", null);
                boolean ok=true;
                while(rs.next())
                {
                    // In DatabaseMetaData.getColumns, column 4 is COLUMN_NAME and column 7 is
                    // COLUMN_SIZE.
                    String cn=rs.getString(4);
                    String cs=rs.getString(7);
                    if("FILENAME".equalsIgnoreCase(cn))
                    {
                        int size=Integer.parseInt(cs);
                        // A FILENAME of VARCHAR(64) gives 64 < 250 and triggers the widening,
                        // while 256 passes; the break means only the first FILENAME row is
                        // checked.
                        if(size < 250) ok=false;
                        break;
                    }
                }
                rs.close();
                if(!ok)
                {
                    stmt=connection.createStatement();
                    String prod=dbmd.getDatabaseProductName().toUpperCase();
                    StringBuilder sb=new StringBuilder("alter table ZENVIZO_BPM_BLOBDATA ");
     			   // HSQL, H2, Microsoft and Postgres use ALTER; MySQL, Oracle and Sybase use
     			   // MODIFY. Other products get neither keyword. Example: Postgres builds "alter
     			   // table ZENVIZO_BPM_BLOBDATA ALTER COLUMN FILENAME VARCHAR(256)".
     			   if(prod.indexOf("HSQL")>=0 || prod.indexOf("H2")>=0 || prod.indexOf("MICROSOFT")>=0 || prod.indexOf("POSTGRES")>=0)
                        sb.append("ALTER");
     			   else
                    if(prod.indexOf("MYSQL")>=0 || prod.indexOf("ORACLE")>=0 || prod.indexOf("SYBASE")>=0)
                        sb.append("MODIFY");
                    // oracle doesn't need the COLUMN clause
                    if(prod.indexOf("ORACLE")==-1)
                    {
                    	sb.append(" COLUMN");
                    }
                    // For a product name containing ORACLE the text becomes "alter table
                    // ZENVIZO_BPM_BLOBDATA MODIFY FILENAME VARCHAR(256)"; for one matching none of
                    // the listed names no keyword is added, giving "alter table
                    // ZENVIZO_BPM_BLOBDATA  COLUMN FILENAME VARCHAR(256)".
                    sb.append(" FILENAME VARCHAR(256)");
                    sqlreq=sb.toString();
                    stmt.executeUpdate(sqlreq);
                    stmt.close();
                    if(debug)
                        System.err.println("ZENVIZO_BPM_BLOBDATA.FILENAME set to VARCHAR(256)");
                }
            } catch (Exception e) {
                System.err.println("Error SQL ["+sqlreq+"] :");
                e.printStackTrace();
            }
		}

		// ACT_DEF, WORK, HISTORY, GRANT, DELEGATE, ATTACH_DEF and ALERT are created from their
		// texts as they stand, with no _BLOB_ replacement and no index.
		if(!checkTablesExist("ZENVIZO_BPM_ACT_DEF"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(actDefTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_WORK"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(workTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_HISTORY"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(historyTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_GRANT"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(grantWorkTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_DELEGATE"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(delegateTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}


		if(!checkTablesExist("ZENVIZO_BPM_ATTACH_DEF"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(attachTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if(!checkTablesExist("ZENVIZO_BPM_ALERT"))
		{
			stmt=connection.createStatement();
			sql=new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(alertTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}
		else
		{
            // Same widening as for FILENAME but for MSG_VALUE, with 250 as both threshold and
            // target: a column of 64 becomes VARCHAR(250), one already at 250 is left alone.
            String sqlreq="";
            try 
            {
                DatabaseMetaData dbmd=connection.getMetaData();
                ResultSet rs=dbmd.getColumns(null, null, "ZENVIZO_BPM_ALERT", null);
                boolean ok=true;
                while(rs.next())
                {
                    String cn=rs.getString(4);
                    String cs=rs.getString(7);
                    if("MSG_VALUE".equalsIgnoreCase(cn))
                    {
                        int size=Integer.parseInt(cs);
                        if(size < 250) ok=false;
                        break;
                    }
                }
                rs.close();
                if(!ok)
                {
                    stmt=connection.createStatement();
                    String prod=dbmd.getDatabaseProductName().toUpperCase();
                    StringBuilder sb=new StringBuilder("alter table ZENVIZO_BPM_ALERT ");
     			   if(prod.indexOf("HSQL")>=0 || prod.indexOf("H2")>=0 || prod.indexOf("MICROSOFT")>=0 || prod.indexOf("POSTGRES")>=0)
                        sb.append("ALTER");
     			   else
                    if(prod.indexOf("MYSQL")>=0 || prod.indexOf("ORACLE")>=0 || prod.indexOf("SYBASE")>=0)
                        sb.append("MODIFY");
                    if(prod.indexOf("ORACLE")==-1)
                    {
                    	sb.append(" COLUMN");
                    }
                    sb.append(" MSG_VALUE VARCHAR(250)");
                    sqlreq=sb.toString();
                    stmt.executeUpdate(sqlreq);
                    stmt.close();
                    if(debug)
                        System.err.println("ZENVIZO_BPM_ALERT.MSG_VALUE set to VARCHAR(250)");
                }
            } catch (Exception e) {
                System.err.println("Error SQL ["+sqlreq+"] :");
                e.printStackTrace();
            }
		}
		
		// create indexes on the SESSID columns for HSQL / H2
        try {
	        // Only when the product name contains HSQL or H2; errors outside the two CREATE INDEX
	        // calls are printed and ignored.
	        DatabaseMetaData dbmd=connection.getMetaData();
	        String prod=dbmd.getDatabaseProductName().toUpperCase();
	        if(prod.indexOf("HSQL")!=-1 || prod.indexOf("H2")!=-1)
	        {
	            stmt=connection.createStatement();
	        	try {
		        	stmt.executeUpdate("CREATE INDEX JBSEARCH on ZENVIZO_BPM_ALERT (SESSID)");
		        } catch(SQLException sqx) {
		        	// A message containing both "index" and "already exists" means the index is
		        	// there from an earlier run, so only other errors are printed.
		        	boolean pst=true;
		        	String msg=sqx.getMessage();
		        	if(msg != null)
		        	{
		        		msg=msg.toLowerCase();
		        		if(msg.indexOf("index")!= -1 && msg.indexOf("already exists")!= -1)
		        		{
		        			pst=false;
		        		}
		        	}
		        	if(pst) sqx.printStackTrace();
		        }
	        	try {
		        	stmt.executeUpdate("CREATE INDEX JBSEARCH1 on ZENVIZO_BPM_PROCESS (SESSID)");
		        } catch(SQLException sqx) {
		        	boolean pst=true;
		        	String msg=sqx.getMessage();
		        	if(msg != null)
		        	{
		        		msg=msg.toLowerCase();
		        		if(msg.indexOf("index")!= -1 && msg.indexOf("already exists")!= -1)
		        		{
		        			pst=false;
		        		}
		        	}
		        	if(pst) sqx.printStackTrace();
		        }	        	
	        }
		} catch (Exception e) { e.printStackTrace(); }

		// apply db changes
		if(!connection.getAutoCommit()) connection.commit();
	}


	/**Adds a process to the database
	 @param name Process name
	 @param lastMsg Last message
	 @param id Process identifier
	 @param instanceId Process instance id
	 @param vers Process version
	 @return int Global sequence (counter)
	 @throws SQLException SQL Error
	 */
	public int addProcess(String name, String lastMsg, String id, String instanceId, int vers) throws SQLException
	{
		// Start of the lagging measurement that checkLagging reports at the end of this method.
		startCallTime=System.currentTimeMillis();

        // The same domain value goes to the process row and, through a second lookup, to the
        // context row.
        String val = getThreadDomain(true);
        if("default".equals(val)) val="";
		// COUNTER comes from Counters rather than from a select on the table, and this value is
		// also what the method returns.
		int count = Counters.getCounter(this,val,name);
			
		long now=System.currentTimeMillis();
		PreparedStatement ps=null;
		// Without asyncBatchDB a fresh statement is prepared per call and closed after executing;
		// with it the statement comes from its cache and stays open.
		if(asyncBatchDB == null)
			ps=connection.prepareStatement(insertProcess);
		else
			ps=asyncBatchDB.getPreparedStatement(connection, insertProcess);
		// Binding and addBatch happen under one lock so another thread using the same cached
		// statement cannot mix its parameters in; without asyncBatchDB the statement is private to
		// this call.
		Object mutex = ps;
		if(asyncBatchDB !=null)
		{
			mutex = asyncBatchDB.getMutex(connection,insertProcess);
		}
		synchronized(mutex)
		{
			ps.setString(1,val);
			ps.setString(2,name);
			ps.setInt(3,vers);
			// A null session id becomes a single space, and since id is reassigned that space also
			// goes into the context row below.
			if(id==null) id=" ";
			ps.setString(4,id);
			if(instanceId!=null)
				ps.setString(5,instanceId);
			else
				ps.setNull(5,Types.VARCHAR);
			if(lastMsg!=null)
				ps.setString(6,lastMsg);
			else
				ps.setNull(6,Types.VARCHAR);
			ps.setLong(7,now);
			ps.setString(8,"executing");
			// STATE gets the text "executing" and STATE_ID ProcessContext.WORKING_STATE; SEQUENCE
			// starts at 0, and START_T and CDATE share one timestamp.
			ps.setInt(9,ProcessContext.WORKING_STATE);  // executing
			ps.setInt(10,0);
			ps.setInt(11,count);
			ps.setLong(12,now);
			if(asyncBatchDB != null)
				asyncBatchDB.addBatch(connection,insertProcess);
		}
		if(asyncBatchDB == null)
		{
			ps.executeUpdate();
			ps.close();
		}
		
        // Read through JNDI on each call and kept in the field for both updateProcess variants;
        // when true, no context row is inserted.
        skipContextStorage=getSkipContextStorage();
        if(!skipContextStorage)
        {
        	// process context
    		if(asyncBatchDB == null)
    			ps=connection.prepareStatement(insertContextProcess);
    		else
    			ps=asyncBatchDB.getPreparedStatement(connection, insertContextProcess);
			mutex = ps;
			if(asyncBatchDB !=null)
			{
				mutex = asyncBatchDB.getMutex(connection,insertContextProcess);
			}
    		synchronized(mutex)
    		{
    			// The context row gets the same session id and timestamp as the process row, plus
    			// the process name.
    			ps.setString(1,id);
    			ps.setLong(2,now);
    			ps.setString(3,name);
                String dom = getThreadDomain(true);
                if("default".equals(dom)) dom="";
				ps.setString(4, dom);
				if(asyncBatchDB != null)
					asyncBatchDB.addBatch(connection,insertContextProcess);
    		}
    		if(asyncBatchDB == null)
    		{
    			ps.executeUpdate();
    			ps.close();
    		}
        }

		// Commits both inserts together when auto-commit is off; in async mode no commit is issued
		// here.
		if(!connection.getAutoCommit() && asyncBatchDB==null)
			connection.commit();

		// Reports the call when it took laggingMaxDuration or longer.
		checkLagging();
		return count;
	}

	/**Update of a process (engine object reference)
	 @param engine Process engine
	 @throws SQLException SQL Error
	 */
	public void updateProcess(ProcessEngine engine) throws SQLException
	{
		// Order of work: process row, execution statistics, context row, commit, then correlation
		// removal for a process that is no longer waiting.
		startCallTime=System.currentTimeMillis();

		ProcessContext ctx=engine.getProcessContext();
		// an empty last message is replaced by the current message name, one beginning with '#' is prefixed by it

		String lastMsg=engine.getLastMessage();
		// Example: lastMsg "#2" with messageName "Order" gives "Order#2"; a null or empty lastMsg
		// becomes messageName itself, which may be null and is then bound as NULL.
		if(lastMsg==null || lastMsg.length()==0)
		{
			lastMsg=ProcessProperties.get("messageName");
		}
		else
		{
			if(lastMsg.charAt(0)=='#')
			{
				String mn=ProcessProperties.get("messageName");
				if(mn!=null) lastMsg=mn+lastMsg;
			}
		}

        // contextType goes into HAS_CONTEXT: "0" when nothing is serialized, "1" for the engine
        // itself, "2" for the dispatcher's initial raw message.
        byte[] buff=null;
        String contextType="0";
        if(!skipContextStorage)
        {
    		Object toSerialize=engine;

    		// the initial raw message is saved instead of the engine when available
            contextType="1";
    		if(engine.getDispatcher() != null)
    			if(engine.getDispatcher().initialRawMessage != null)
    			{
    				toSerialize=engine.getDispatcher().initialRawMessage;
                    contextType="2";
    			}

    		// If serialization fails, an engine ("1") has its non-serializable parts discarded and
    		// is serialized again; a raw message ("2") is not retried, and the last error is
    		// thrown as SQLException before any row is touched.
    		try {
                buff=Serialization.getByteBuffer(toSerialize);
            } catch(Throwable x) {
                try {
                    if("1".equals(contextType))
                    {
                        ctx.discardNonSerializable(engine);
                        buff=Serialization.getByteBuffer(engine);
                    }
                    else
                        throw x;
                } catch (Exception xx) {
                    System.err.println("Error in Storage.updateProcess for ProcessEngine '"+ctx.getName()+"' : "+xx);
                    SQLException sex=new SQLException(xx.toString());
                    sex.initCause(xx);
                    throw sex;
                }
            }
        }

        byte [] execRep=null;

        // The report is turned into bytes according to its type and then gzipped;
        // getExecutionReport gunzips it when reading back.
        Object report = engine.getExecutionReport();
        if(report != null)
        {
            // A Throwable is passed to StringUtility.CleanThrowable and turned into text by
            // GenUtility.errorToString, so the String branch below stores it.
            if(report instanceof Throwable)
            {
	            if(report instanceof Throwable)
	            {
	            	StringUtility.CleanThrowable((Throwable) report);
	            	report=GenUtility.errorToString((Throwable)report);
	            }
            }
            if(report instanceof String)
            {
                // String.getBytes uses the platform default charset, so the report reads back as
                // the same text only with the same default.
                execRep=((String)report).getBytes();
            }
            else if(report instanceof byte[])
            {
                execRep=(byte[])report;
            }
            else if(report instanceof DomRecord)
            {
                // The result of assemble() is cast to String and stored with the default charset.
                String str=(String)((DomRecord) report).assemble();
                execRep=str.getBytes();
            }
            else if(report instanceof BlobContainer)
            {
                // The bytes of the file behind the container are stored; if reading fails, the
                // error is printed and execRep stays null.
                BlobContainer bc = (BlobContainer)report;
                try {
                    execRep=FileContent.getContent(bc.getAbsoluteFile());
                } catch (Exception x) { x.printStackTrace(); }
            }
            else
            {
                try {
                    // Other objects are stored by Java serialization; an IOException is printed
                    // and leaves execRep null.
                    execRep=Serialization.getByteBuffer(report);
                } catch (IOException iox) { System.err.println(iox); }
            }

            // the report is stored gzipped
            try {
                // If gzip throws, the bytes are kept uncompressed.
                execRep=ZipUtility.gzip(execRep);
            } catch (IOException iow) {  }

        }
		
		int rows=0;
		PreparedStatement ps=null;
		if(asyncBatchDB == null)
			ps = connection.prepareStatement(updateProcess);
		else
			ps = asyncBatchDB.getPreparedStatement(connection, updateProcess);
		
		Object mutex = ps;
		if(asyncBatchDB !=null)
		{
			mutex = asyncBatchDB.getMutex(connection,updateProcess);
		}
		synchronized(mutex)
		{
			if(lastMsg!=null)
				ps.setString(1,lastMsg);
			else
				ps.setNull(1,Types.VARCHAR);
			// END_T and CDATE each take the current time separately, so they may differ by a few
			// milliseconds; TIMEOUT is reset to 0.
			ps.setLong(2,System.currentTimeMillis());
			ps.setLong(3,0);
			StringBuilder stateStr=new StringBuilder(ctx.getStateString());
			// Example: a 200-character state string is cut to 127; one of exactly 128 is kept
			// whole and still fits VARCHAR(128).
			if(stateStr.length()>128) stateStr.setLength(127);
			ps.setString(4,stateStr.toString());
			ps.setInt(5, ctx.getState());
			ps.setInt(6,ctx.getSequence());
			ps.setInt(7,ctx.getReplayed());
			ps.setLong(8,System.currentTimeMillis());
            ps.setString(9,contextType);

            if(execRep != null)
                ps.setBytes(10,execRep);
            else
            {
                // A null execution report is bound as Types.BINARY for TYPE_POSTGRES and as
                // Types.BLOB otherwise. The column type accepted by setNull differs by driver.
                if(dbType == TYPE_POSTGRES)
                    ps.setNull(10,Types.BINARY);
                else
                    ps.setNull(10,Types.BLOB);
            }

			// The WHERE clause binds process name, version, session id and domain, the domain
			// obtained as in addProcess so the row written there is found.
			ps.setString(11,ctx.getName());
			ps.setInt(12,ctx.getVersion());
			ps.setString(13,ctx.getProcessId());
            String dom = getThreadDomain(true);
            if("default".equals(dom)) dom="";
			ps.setString(14,dom);
            // In async mode a failing addBatch with a report is retried once with a NULL report,
            // dropping the report rather than the update; without a report the error propagates.
            try {
            	if(asyncBatchDB != null)
            		asyncBatchDB.addBatch(connection,updateProcess);
            } catch(SQLException sx) {
                if(execRep == null) throw sx;
                else
                {
                    ps.setNull(10,Types.BINARY);
            		if(asyncBatchDB != null)
            			asyncBatchDB.addBatch(connection,updateProcess);
                }
            }
		}
		// Direct mode uses the same fallback at execution, so a report the driver rejects is
		// replaced by NULL while the state is still saved.
		try	{
			if(asyncBatchDB == null)
				rows = ps.executeUpdate();
		} catch(SQLException sx) {
            if(execRep == null) throw sx;
            else
            {
                ps.setNull(10,Types.BINARY);
        		if(asyncBatchDB == null)
        			rows=ps.executeUpdate();
            }
		} finally {
			if(asyncBatchDB == null)
				ps.close();
		}
		
        // Execution statistics are written after the process row and before the context, and
        // commit on their own when auto-commit is off and they changed something.
        updateExecutionStatus(engine);

        if(buff != null)
        {
            try {
                // The context is gzipped before storage and gunzipped by getProcessContext and
                // getContextContent; if gzip throws, the plain bytes are stored.
                buff=ZipUtility.gzip(buff);
            } catch (IOException iow) {  }

        	if(asyncBatchDB == null)
        		ps	=connection.prepareStatement(updateContextProcess);
        	else
        		ps = asyncBatchDB.getPreparedStatement(connection,updateContextProcess);
    		mutex = ps;
    		if(asyncBatchDB !=null)
    		{
    			mutex = asyncBatchDB.getMutex(connection,updateContextProcess);
    		}
    		synchronized(mutex)
    		{
    			ps.setBytes(1,buff);
    			ps.setString(2,ctx.getProcessId());
    			if(asyncBatchDB != null)
    				asyncBatchDB.addBatch(connection,updateContextProcess);
    		}
    		if(asyncBatchDB == null)
    		{
    			ps.executeUpdate();
    			ps.close();
    		}
        }
        else if(!skipContextStorage)
        {
        	// With no serialized context but context storage enabled, the context row is deleted;
        	// when skipContextStorage is true the row is left alone.
        	if(asyncBatchDB == null)
        		ps = connection.prepareStatement(deleteContextProcess);
        	else
        		ps = asyncBatchDB.getPreparedStatement(connection, deleteContextProcess);
			mutex = ps;
			if(asyncBatchDB !=null)
			{
				mutex = asyncBatchDB.getMutex(connection,deleteContextProcess);
			}
			synchronized(mutex)
			{
				ps.setString(1,ctx.getProcessId());
				if(asyncBatchDB != null)
					asyncBatchDB.addBatch(connection, deleteContextProcess);
			}
			if(asyncBatchDB == null)
			{
				ps.executeUpdate();
				ps.close();
			}
        }

		// without a saved context, the blob directory of the process is removed
        if(buff == null && !isWebsrv())
        {
			// Example: process "Order" with session "abc" removes BlobContainer.WORK +
			// "Order/abc", with "/" turned into the platform separator.
			String blobDir=BlobContainer.WORK+ctx.getName()+"/"+ctx.getProcessId();
			blobDir=blobDir.replace('/',File.separatorChar);
			FileUtility.RemoveDirectory(blobDir,true);
        }

        // Direct mode commits the whole update here; in async mode this method commits nothing.
        if(!connection.getAutoCommit() && asyncBatchDB==null)
			connection.commit();
		
		// Correlations are removed only once the process leaves WAIT_STATE and only when its
		// dispatcher reports having correlations, so a waiting process keeps them.
		if(ctx.getState() != ProcessContext.WAIT_STATE)  // not waiting
        {
			if(engine.getDispatcher() != null)
            	if(engine.getDispatcher().hasCorrelations())
            	{
            		removeCorrelations(ctx.getName(), ctx.getProcessId());
            	}
        }
		checkLagging();
	}

	/**Wake up a process as it is waiting for a wake up notification
	 * @param name Process name
	 * @param id Process identifier
	 * @param vers Process version
	 * @param instanceId Process instance id
	 * @throws SQLException SQL Error
	 */
	public void awakeProcess(String name, String id, int vers, String instanceId) throws SQLException
	{
		// Executed directly even when asyncBatchDB exists and without a commit call, so with
		// auto-commit off the change stays in the connection's open transaction.
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(awakeProcess);

		ps.setString(1,instanceId);
        String dom = getThreadDomain(true);
        if("default".equals(dom)) dom="";
		ps.setString(2,dom);
		ps.setString(3,name);
		ps.setInt(4,vers);
		ps.setString(5,id);

		ps.executeUpdate();
		ps.close();
	}

	/** Aborts a process while is waiting for a wake up (on hold)
	 * @param name Process name
	 * @param id Process identifier
	 * @throws SQLException SQL Error
	 */
	public void abortWaitingProcess(String name, String id) throws SQLException
	{
		// The timer is removed first, whether or not the process turns out to be waiting.
		TimerOperations.removeTimer(name,id);
		ProcessDescription pd=getProcess(name,id);
		// Only a process found in WAIT_STATE is changed; no row (null) or any other state leaves
		// the database untouched.
		if(pd != null && pd.getStateId()==ProcessContext.WAIT_STATE)
		{
			pd.setStateId(ProcessContext.ABORTED_STATE);
			pd.setState(ProcessContext.stateString[ProcessContext.ABORTED_STATE]);
			pd.setLastModified(System.currentTimeMillis());
			// saveNeeded=false sends updateProcess(ProcessDescription) down the updateReplayed
			// path, which writes state, state id, sequence, replay count and CDATE but no context
			// or report.
			pd.saveNeeded=false;
			updateProcess(pd);
		}
	}

	/**Update of a process (data mode)
	 @param pd Process description
	 @throws SQLException SQL Error
	 */
	public void updateProcess(ProcessDescription pd) throws SQLException
	{
		// Data-mode counterpart of updateProcess(ProcessEngine), working from a ProcessDescription
		// whose engine may be null; this variant does not call checkLagging.
		startCallTime=System.currentTimeMillis();
		
		PreparedStatement ps=null;
		int rows=0;
		long time=System.currentTimeMillis();
		// Without a pending save only the replay-related columns are updated, directly and outside
		// asyncBatchDB; the else branch performs the full save.
		if(!pd.isSaveNeeded())
		{
			ps=connection.prepareStatement(updateReplayed);
            StringBuilder sb=new StringBuilder(pd.getState());
            // Here the cut happens above 127, so 128 characters become 127.
            if(sb.length() > 127) sb.setLength(127);
			ps.setString(1,sb.toString());
			ps.setInt(2,pd.getStateId());
			ps.setInt(3,pd.getSequence());
			ps.setInt(4,pd.getReplayed());
			ps.setLong(5,time);
			ps.setString(6,pd.getName());
			ps.setInt(7, pd.getVersion());
			ps.setString(8, pd.getSessId());
			rows=ps.executeUpdate();
			ps.close();
		}
		else
        {
			byte[] buff=null;

            String contextType="0";

            // With no engine nothing is serialized, contextType stays "0" and the context row is
            // deleted below unless skipContextStorage is set.
            ProcessEngine engine = pd.getProcessEngine();
            if(engine != null)
            {
                if(!skipContextStorage)
                {
        			Object toSerialize=null;
    
                    contextType="1";
                    toSerialize=pd.getProcessEngine();

                    ProcessContext ctx=engine.getProcessContext();
                    if(engine.getDispatcher() != null)
                        if(engine.getDispatcher().initialRawMessage != null)
                        {
                            toSerialize=engine.getDispatcher().initialRawMessage;
                            contextType="2";
                        }

        			// Same retry rule as the engine variant: only an engine ("1") gets its
        			// non-serializable parts discarded and a second attempt.
        			if(toSerialize!=null)
                    {
            			try {
                            buff=Serialization.getByteBuffer(toSerialize);
            			} catch(Throwable x) {
                            try {
                                if("1".equals(contextType))
        			            {
                                    ctx.discardNonSerializable(pd.getProcessEngine());
                		            buff=Serialization.getByteBuffer(engine);
        			            }
                                else
                                    throw x;
                            } catch (Throwable xx) {
                                System.err.println("Error in Storage.updateProcess for ProcessDescription '"+pd.getName()+"' : "+xx);
                                SQLException sex=new SQLException(xx.toString());
                                sex.initCause(xx);
                                throw sex;
                            }
                        }
                    }
                }
            }

            String lastMsg=pd.getLastMessage();
            if(lastMsg==null || lastMsg.length()==0)
            {
                lastMsg=ProcessProperties.get("messageName");
            }
            else
            {
                if(lastMsg.charAt(0)=='#')
                {
                    String mn=ProcessProperties.get("messageName");
                    if(mn!=null) lastMsg=mn+lastMsg;
                }
            }

            byte [] execRep=null;

            // The report conversion mirrors updateProcess(ProcessEngine), but here gzip runs only
            // when conversion produced bytes.
            if(pd.getExecutionReport()!= null)
            {
                Object report = pd.getExecutionReport();
                if(report != null)
                {
                	if(report instanceof Throwable)
                	{
                		StringUtility.CleanThrowable((Throwable) report);
                		report=GenUtility.errorToString((Throwable)report);
                	}
                	if(report instanceof String)
                	{
                		execRep=((String)report).getBytes();
                	}
                	else if(report instanceof byte[])
                	{
                		execRep=(byte[])report;
                	}
                	else if(report instanceof DomRecord)
                	{
                		String str=(String)((DomRecord) report).assemble();
                		execRep=str.getBytes();
                	}
                	else if(report instanceof BlobContainer)
                	{
                		BlobContainer bc = (BlobContainer)report;
                		try {
                			execRep=FileContent.getContent(bc.getAbsoluteFile());
                		} catch (Exception x) { x.printStackTrace(); }
                	}
                	else
                	{
                		try {
                			execRep=Serialization.getByteBuffer(report);
                		} catch (IOException iox) { System.err.println(iox); }
                	}
                }
                if(execRep != null)
			    {
				    try {
					    execRep=ZipUtility.gzip(execRep);
				    } catch (IOException iow) {  }
			    }
            }
            
                if(asyncBatchDB == null)
                	ps = connection.prepareStatement(updateProcess);
                else    
                	ps = asyncBatchDB.getPreparedStatement(connection, updateProcess);
        		Object mutex = ps;
        		if(asyncBatchDB !=null)
        		{
        			mutex = asyncBatchDB.getMutex(connection,updateProcess);
        		}
                synchronized(mutex)
                {
                    if(lastMsg!=null)
                        ps.setString(1,lastMsg);
                    else
                        ps.setNull(1,Types.VARCHAR);
                    // Unlike the engine variant, END_T and CDATE share the timestamp taken at
                    // method start, and TIMEOUT comes from the description.
                    ps.setLong(2,time);
                    ps.setLong(3,pd.getTimeout());
                    StringBuilder sb=new StringBuilder(pd.getState());
                    if(sb.length()>127) sb.setLength(127);
                    ps.setString(4,sb.toString());
                    ps.setInt(5, pd.getStateId());
                    ps.setInt(6,pd.getSequence());
                    ps.setInt(7,pd.getReplayed());
                    ps.setLong(8,time);
                    ps.setString(9,contextType);

                        if(execRep != null)
                            ps.setBytes(10,execRep);
                        else
                        {
                            if(dbType == TYPE_POSTGRES)
                                ps.setNull(10,Types.BINARY);
                            else
                                ps.setNull(10,Types.BLOB);
                        }
    
                    ps.setString(11,pd.getName());
                    ps.setInt(12, pd.getVersion());
                    ps.setString(13, pd.getSessId());
                    String dom = getThreadDomain(true);
                    if("default".equals(dom)) dom="";
					ps.setString(14, dom);
                    // The fallback to a NULL report depends on whether the description has a
                    // report object, not on execRep; a description with no report rethrows.
                    try {
                    	if(asyncBatchDB != null)
                    		asyncBatchDB.addBatch(connection, updateProcess);
                    } catch(SQLException sx) {
                        if(pd.getExecutionReport() == null) throw sx;
                        else
                        {
                            ps.setNull(10,Types.BINARY);
                        	if(asyncBatchDB != null)
                        		asyncBatchDB.addBatch(connection, updateProcess);
                        }
                    }
                }
                try	{
                	if(asyncBatchDB == null)
                		rows=ps.executeUpdate();
                } catch(SQLException sx) {
                    if(pd.getExecutionReport() == null) throw sx;
                    else
                    {
                        ps.setNull(10,Types.BINARY);
                    	if(asyncBatchDB == null)
                    		rows=ps.executeUpdate();
                    }
                } finally {
                	if(asyncBatchDB == null)
                		ps.close();
                }

            // Statistics come from the description's map instead of the engine's Environment
            // message.
            updateExecutionStatus(pd);

            // Context handling matches the engine variant: store gzipped bytes, or delete the row
            // when context storage is enabled.
            if(buff != null)
            {
                try {
                    buff=ZipUtility.gzip(buff);
                } catch (IOException iow) {  }

            	if(asyncBatchDB == null)
            		ps	=connection.prepareStatement(updateContextProcess);
            	else
            		ps =asyncBatchDB.getPreparedStatement(connection, updateContextProcess);
        		mutex = ps;
        		if(asyncBatchDB !=null)
        		{
        			mutex = asyncBatchDB.getMutex(connection,updateContextProcess);
        		}
        		synchronized(mutex)
        		{
        			ps.setBytes(1,buff);
        			ps.setString(2,pd.getSessId());
        			if(asyncBatchDB != null)
        				asyncBatchDB.addBatch(connection,updateContextProcess);
        		}
        		if(asyncBatchDB == null)
        		{
        			ps.executeUpdate();
        			ps.close();
        		}
            }
            else if(!skipContextStorage)
            {
            	if(asyncBatchDB == null)
            		ps = connection.prepareStatement(deleteContextProcess);
            	else
            		ps = asyncBatchDB.getPreparedStatement(connection,deleteContextProcess);
        		mutex = ps;
        		if(asyncBatchDB !=null)
        		{
        			mutex = asyncBatchDB.getMutex(connection,deleteContextProcess);
        		}
        		synchronized(mutex)
        		{
        			ps.setString(1,pd.getSessId());
        			if(asyncBatchDB != null)
        				asyncBatchDB.addBatch(connection, deleteContextProcess);
        		}
        		if(asyncBatchDB == null)
        		{
                    ps.executeUpdate();
                    ps.close();
        		}
            }
			// without a saved context, the blob directory of the process is removed
            if(buff == null && !isWebsrv())
            {
				// Same blob directory removal, built from the description's name and session id.
				String blobDir=BlobContainer.WORK+pd.getName()+"/"+pd.getSessId();
				blobDir=blobDir.replace('/',File.separatorChar); 
				FileUtility.RemoveDirectory(blobDir,true);
            }
        }
		// One commit covers both branches when auto-commit is off and asyncBatchDB is absent.
		if(!connection.getAutoCommit() && asyncBatchDB==null)
			connection.commit();
		// The correlation check uses the description's own flag instead of the dispatcher.
		if(pd.getStateId() != ProcessContext.WAIT_STATE)  // not waiting
        {
			if(pd.getHasCorrelations())
        	{
        		removeCorrelations(pd.getName(), pd.getSessId());
        	}
        }
	}

    // Upserts the name/value pairs under execStatus in the engine's Environment message into
    // ZENVIZO_BPM_EXEC_STAT: each pair is updated first and inserted only when the update touched
    // no row.
    private void updateExecutionStatus(ProcessEngine engine) throws SQLException
    {
		startCallTime=System.currentTimeMillis();
        // A null engine or null context makes this a no-op.
        if(engine==null) return;
        ProcessContext ctx=engine.getProcessContext();
        if(ctx == null) return;

        PreparedStatement ups=null;
        PreparedStatement ips=null;
        DomMappedRecord rec=(DomMappedRecord)ctx.getMessage("Environment").getContent();
        DomElement elem= (DomElement)rec.getFirst("execStatus");
        // Anything other than a DomMappedRecord under execStatus, including nothing, skips all
        // statistics.
        if(elem!=null && elem instanceof DomMappedRecord)
        {
            boolean didSomething=false;
           	if(asyncBatchDB == null)
           		ups = connection.prepareStatement(updateExecStat);
           	else
           		ups = asyncBatchDB.getPreparedStatement(connection, updateExecStat);
            // The mapped record is turned into an indexed one so its fields can be walked by
            // position.
            DomIndexedRecord ir = DelegateRec.createIndexedRecord((DomRecord)elem);

            int sz = ir.size();
            long now=System.currentTimeMillis();
            for(int i=0; i<sz; i++)
            {
                DomData data=(DomData) ir.get(i);
                boolean didit=false;
                // The update always runs immediately, even in async mode, because its row count
                // decides whether to insert; it locks the statement object itself rather than the
                // asyncBatchDB mutex.
                synchronized(ups)
                {
                    ups.setString(1, (String)data.getValue());
                    ups.setString(2, ctx.getProcessId());
                    ups.setString(3, data.getName());
                    didit = ups.executeUpdate() > 0;
                }
                if(didit)
                {
                    didSomething=true;
                }

                // Example: with execStatus {step=3, phase=done} and an existing "step" row, "step"
                // is updated and "phase" inserted with the current time, process name and domain.
                if(didit==false)
                {
                    if(ips==null)
                    {
                    	if(asyncBatchDB == null)
                    		ips = connection.prepareStatement(insertExecStat);
                    	else
                    		ips = asyncBatchDB.getPreparedStatement(connection, insertExecStat);
                    }
            		// The insert statement is prepared at the first missing pair and reused for
            		// later ones within this call.
            		Object mutex = ips;
            		if(asyncBatchDB !=null)
            		{
            			mutex = asyncBatchDB.getMutex(connection,insertExecStat);
            		}
            		
            		synchronized(mutex)
                    {
                        ips.setString(1, ctx.getProcessId());
                        ips.setLong(2,now);
                        ips.setString(3, data.getName());
                        ips.setString(4, (String)data.getValue());
                        ips.setString(5,ctx.getName());
                        String dom = getThreadDomain(true);
                        if("default".equals(dom)) dom="";
                        ips.setString(6, dom);
                		if(asyncBatchDB != null)
                			asyncBatchDB.addBatch(connection, insertExecStat);
                    }
            		if(asyncBatchDB == null)
            			ips.executeUpdate();
                    didSomething=true;
                }
            }
    		if(asyncBatchDB == null)
    			ups.close();
            if(ips!=null && asyncBatchDB == null) ips.close();
            // Commits only in direct mode and only if at least one row was updated or inserted.
            if(didSomething && !connection.getAutoCommit() && asyncBatchDB==null) connection.commit();
        }
    }

    // Same upsert as the engine variant, fed from the description's execution status map of stat
    // name to stat value; a null or empty map does nothing.
    private void updateExecutionStatus(ProcessDescription pd) throws SQLException
    {
		startCallTime=System.currentTimeMillis();        
		if(pd==null) return;

        PreparedStatement ups=null;
        PreparedStatement ips=null;
        Map rec=pd.getExecutionStatus();
        if( rec != null && rec.size()>0)
        {
            boolean didSomething=false;

           	if(asyncBatchDB == null)
           		ups = connection.prepareStatement(updateExecStat);
           	else
           		ups = asyncBatchDB.getPreparedStatement(connection, updateExecStat);

            Iterator it = rec.entrySet().iterator();
            while(it.hasNext())
            {
                boolean didit=false;
				Map.Entry entry=(Map.Entry) it.next();
                synchronized(ups)
                {
                    // Keys and values are cast to String, so the map must hold strings only.
                    ups.setString(1,(String) entry.getValue());
                    ups.setString(2,pd.getSessId());
                    ups.setString(3,(String)entry.getKey());
                    didit = ups.executeUpdate() > 0;
                }
                if(didit)    { didSomething=true;  }
                if(didit==false)
                {
                    if(ips==null)
                    {
                    	if(asyncBatchDB == null)
                    		ips = connection.prepareStatement(insertExecStat);
                    	else
                    		ips = asyncBatchDB.getPreparedStatement(connection,insertExecStat);
                    }
            		Object mutex = ips;
            		if(asyncBatchDB !=null)
            		{
            			mutex = asyncBatchDB.getMutex(connection,insertExecStat);
            		}
                    synchronized(mutex)
                    {
                        ips.setString(1,pd.getSessId());
                        // Each insert takes its own timestamp, whereas the engine variant uses one
                        // time for all pairs.
                        ips.setLong(2,System.currentTimeMillis());
                        ips.setString(3,(String)entry.getKey());
                        ips.setString(4,(String)entry.getValue());
                        ips.setString(5,pd.getName());
                        String dom = getThreadDomain(true);
                        if("default".equals(dom)) dom="";
						ips.setString(6, dom);
						if(asyncBatchDB != null)
                			asyncBatchDB.addBatch(connection,insertExecStat);
                    }
                    if(asyncBatchDB == null)
                    	ips.executeUpdate();
                }
            }
            if(asyncBatchDB == null)
            	ups.close();
            if(ips!=null && asyncBatchDB == null) ips.close();
            if(didSomething && !connection.getAutoCommit() && asyncBatchDB==null) connection.commit();
        }
    }


	// Removal without a backup stream.
	public void removeProcess(String name, String id) throws SQLException
	{
		removeProcess(name,id,(FileOutputStream)null);
	}
	
	/**Remove a process
	 * @param name Process name
	 * @param id Process identifier
	 * @param fos Stream receiving a backup of the process records, or null
	 * @throws SQLException SQL Error
	 */
	public void removeProcess(String name, String id, FileOutputStream fos) throws SQLException
	{
		// Order of removal: optional backup, domain lookup, process and context rows,
		// correlations, blobs, back-end session, blob directory, trace file and finally execution
		// statistics.
		startCallTime=System.currentTimeMillis();
        if(fos != null)
        {
            // The backup reads the rows before anything is deleted; if it fails it throws a
            // RuntimeException and nothing is removed.
            backup(name,id,fos);
        }
        // The domain is read before the process row is deleted because removeTrace needs it for
        // the trace path; it stays null when no row exists.
        String domain = null;
        PreparedStatement ps = connection.prepareStatement(getProcessDomainBySid);
        ps.setString(1, name);
        ps.setString(2, id);
        ResultSet rs = ps.executeQuery();
        if(rs.next())
        	domain = rs.getString(1);
        rs.close();
        ps.close();
		ps = connection.prepareStatement(deleteProcess);
		ps.setString(1, name);
		ps.setString(2, id);
		ps.executeUpdate();
        ps.close();
		ps = connection.prepareStatement(deleteContextProcess);
		ps.setString(1, id);
		ps.executeUpdate();
		// Process and context deletes are committed together, before correlations and blobs, so a
		// later failure does not bring them back.
		if(!connection.getAutoCommit()) connection.commit();
        ps.close();

		removeCorrelations(name,id);
		ps = connection.prepareStatement(deleteBlob);
		ps.setString(1, id);
		ps.executeUpdate();
		if(!connection.getAutoCommit()) connection.commit();
        ps.close();

        // Errors from the back-end session removal are ignored so that the file and trace cleanup
        // still runs.
        try {
            new BackEnd(connection).deleteSession(id);
        } catch (Exception x) {
        }

        // Skipped when isWebsrv reports web mode, where no local blob directory is removed.
        if(!isWebsrv())
        {
            // delete BlobContainer directory
            String blobDir=BlobContainer.WORK+name+"/"+id;
            blobDir=blobDir.replace('/',File.separatorChar);
            FileUtility.RemoveDirectory(blobDir,true);
        }
        
		removeTrace(domain,name,id);
		removeExecutionStatus(id);
	}

	// Deletes the trace XML of a session. Example: zenvizo.base "/opt/z", domain "sales", process
	// "Order", session "abc" first tries /opt/z/logs/sales/Order/abc.xml and, if that delete
	// fails, /opt/z/logs/sales/Order-abc.xml, with platform separators.
	void removeTrace(String domain, String name, String id)
	{
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append("/logs/");
		// A null, empty or "-" domain adds no directory level in the first path; the second path
		// skips only a null domain, so "-" gives logs/-/Order-abc.xml.
		if(domain != null && !"".equals(domain) && !"-".equals(domain))
			sb.append(domain).append('/');
		sb.append(name).append('/');
		sb.append(id).append(".xml");
		String fn =sb.toString().replace('/',File.separatorChar);
		File traceFile = new File(fn);
		// File.delete returns false both for a file that does not exist and for one that cannot be
		// deleted; either way the second layout is tried and its result ignored.
		if(traceFile.delete()==false)
		{
            sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append("/logs/");
            if(domain!=null)
        	  sb.append(domain).append('/');
            sb.append(name).append('-');
            sb.append(id).append(".xml");
            fn=sb.toString().replace('/',File.separatorChar);
            traceFile = new File(fn);
            traceFile.delete();
		}
	}

	/**Removes the saved context of a process (clean up)
	 * @param name Process name
	 * @param id Process identifier
	 * @throws SQLException SQL Error
	 */
	public void removeContext(String name, String id) throws SQLException
	{
		// Keeps the process row but marks it HAS_CONTEXT '2', deletes its context row, commits,
		// and removes the blob directory outside web mode.
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(updateProcessContext);
		ps.setString(1,name);
		ps.setString(2,id);
		ps.executeUpdate();
        ps.close();
		ps = connection.prepareStatement(deleteContextProcess);
		ps.setString(1, id);
		ps.executeUpdate();
		if(!connection.getAutoCommit()) connection.commit();
        ps.close();
        
        if(!isWebsrv())
        {
		    // delete BlobContainer directory
            String blobDir=BlobContainer.WORK+name+"/"+id;
            blobDir=blobDir.replace('/',File.separatorChar);
            FileUtility.RemoveDirectory(blobDir,true);
        }
	}

	// Deletes every statistic of a session and issues no commit of its own.
	private void removeExecutionStatus(String id) throws SQLException
	{
        PreparedStatement ps=connection.prepareStatement(deleteExecStat);
        ps.setString(1, id);
        ps.executeUpdate();
        ps.close();
    }

	// Uses the cache when the dynamic property process.rtv.cached is exactly "true", otherwise
	// reads the repository table on each call.
	public void loadRuntimeValues(ProcessContext pc, String processName) throws SQLException
	{
		String propName = "process.rtv.cached";
        if("true".equals(DynamicConfigProperties.getProperty(propName)))
            loadCachedRTV(pc, processName);
        else
    		loadDataBaseRTV(pc, processName);
	}
	
	// Reads category, key and value of every runtime value of the process from the repository
	// connection, for the thread domain adapted to the repository's database type.
	private void loadDataBaseRTV(ProcessContext pc, String processName) throws SQLException
	{
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			ps=getRepositoryConnection().prepareStatement(getRuntimeValues);
            // false selects repoDbType, because this table lives in the repository.
            String dom = getThreadDomain(false);
            if("default".equals(dom)) dom="";
			ps.setString(1, dom);
			ps.setString(2,processName);
			rs=ps.executeQuery();
			while(rs.next())
			{
				pc.addRuntimeValue(rs.getInt(1), rs.getString(2), rs.getString(3));
			}
		} finally {
			// Closing in finally swallows any error, including the NullPointerException raised
			// when rs was never assigned because prepare or execute failed.
			try { rs.close(); } catch (Throwable _x) {  }
			try { ps.close(); } catch (Throwable _x) {  }
		}
	}
    
    // Copies every category/key/value from RuntimeValuesCache into the context; the thread domain
    // is passed as Container.getThreadDomain returns it, without the "default" or "-" mapping used
    // for database lookups.
    private void loadCachedRTV(ProcessContext pc, String processName)
    {
        RuntimeValuesCache cache = RuntimeValuesCache.getInstance();
        Map<Integer,HashMap<String,String>> rtv = cache.get(Container.getThreadDomain(), processName);
        String dbg="process.rtv.cached.debug";
        if("true".equals(DynamicConfigProperties.getProperty(dbg)))
            System.err.println("loadCachedRTV for "+processName+" : "+rtv);
        // The outer map is keyed by category and each inner map by key, so {1={a=x}} adds runtime
        // value (1, a, x).
        Iterator<Entry<Integer,HashMap<String,String>>> it =rtv.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Integer,HashMap<String,String>> catEntry = it.next();
            HashMap<String,String> rtvs=catEntry.getValue();
            Iterator<Entry<String,String>> it2 =rtvs.entrySet().iterator();
            while(it2.hasNext())
            {
                Map.Entry<String,String> one = it2.next();
                pc.addRuntimeValue(catEntry.getKey(), one.getKey(), one.getValue());
            }
        }
    }

	/**Retrieves a process description from the database
	 * @param name Process name
	 * @param id Process identifier
	 * @return ProcessDescription instance
	 * @throws SQLException SQL Error
	 */
	public ProcessDescription getProcess(String name, String id) throws SQLException
	{
		// Looks up the row by domain, process name and session; the version is not part of the
		// condition, so the first matching row is used.
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(getProcess);

        String dom = getThreadDomain(true);
        if("default".equals(dom)) dom="";
		ps.setString(1, dom);
		
		ps.setString(2,name);
		ps.setString(3,id);
		ResultSet rs=ps.executeQuery();
		// No row gives null, which abortWaitingProcess checks for.
		if(!rs.next())
		{
			rs.close();
			ps.close();
			return null;
		}
		ProcessDescription pd=new ProcessDescription();
		pd.setName(name);
		pd.setSessId(id);
		// Indices follow the getProcess select list, 1 PROC_VERS through 11 HAS_CONTEXT, with
		// CDATE at 10 becoming the last-modified time.
		pd.setVersion(rs.getInt(1));
		pd.setLastMessage(rs.getString(2));
		pd.setStart(rs.getLong(3));
		pd.setEnd(rs.getLong(4));
		pd.setTimeout(rs.getLong(5));
		pd.setState(rs.getString(6));
		pd.setStateId(rs.getInt(7));
		pd.setSequence(rs.getInt(8));
		pd.setReplayed(rs.getInt(9));
		pd.setLastModified(rs.getLong(10));
        pd.setHasContext(rs.getString(11));
		rs.close();
		ps.close();
		return pd;
	}

    // Deletes the placeholder row of a process and message when the dynamic property
    // bpm.delete.dummy.exec allows it, and returns the number of rows deleted, 0 when skipped.
    public int delDummyProcess(String name, String msg, int ver) throws SQLException
    {
		String cond = "bpm.delete.dummy.exec";
		// Example: a value whose first element is "all" enables deletion for every process; a list
		// such as [Order, Invoice] enables it only for those names; no value disables it.
		String[] procs = DynamicConfigProperties.getQualifiedProperty(cond);
    	if(procs == null || procs.length==0)
    	{
    		if("true".equals(DynamicConfigProperties.getProperty(cond+"-traces")))
        		System.err.println("DEL-DUMMY name="+name+" SKIPPED");
    		return 0;
    	}
    	else
    	{
    		boolean delete=false;
    		if(!"all".equals(procs[0]))
        	{
        		for(String p : procs)
        		{
        			if(p.equals(name))
        			{
        				delete=true;
        				break;
        			}
        		}
        	}
        	else
        		delete=true;
        	if(!delete)
        	{
        		if("true".equals(DynamicConfigProperties.getProperty(cond+"-traces")))
            		System.err.println("DEL-DUMMY name="+name+" SKIPPED");
        		return 0;
        	}
        	else
        	{
    			startCallTime=System.currentTimeMillis();
        		// Setting bpm.delete.dummy.exec-traces to "true" prints the decision for each
        		// call.
        		if("true".equals(DynamicConfigProperties.getProperty(cond+"-traces")))
    	        	System.err.println("DEL-DUMMY name="+name+" msg=["+msg+"] ver="+ver+" will be done");
        		PreparedStatement ps=connection.prepareStatement(delDummyProcess);
        		
                String dom = getThreadDomain(true);
                if("default".equals(dom)) dom="";
				ps.setString(1,dom);
        		ps.setString(2,name);
    			ps.setString(3,msg);
    			ps.setInt(4,ver);
    			// Commits only when something was deleted and auto-commit is off.
    			int count = ps.executeUpdate();
    			if(count>0)
                	if(!connection.getAutoCommit()) connection.commit();
    			ps.close();
    			return count;
        	}
    	}
    }

	/**Retrieves a saved context of a process instance
	 * @param name Process name
	 * @param id Process identifier
	 * @return ProcessEngine instance
	 * @throws SQLException SQL Error
	 */
	public ProcessEngine getProcessContext(String name, String id) throws SQLException
	{
		// Reads the context by session id alone; the name parameter does not take part in the
		// query.
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(getProcessContext);
		ps.setString(1,id);
		ResultSet rs=ps.executeQuery();
		if(!rs.next())
		{
			rs.close();
			ps.close();
			return null;
		}
		
		byte[] buff=rs.getBytes(1);
        // the context is stored gzipped
        if(buff != null)
        {
            // A gunzip failure leaves the bytes as read, and they are deserialized as they are.
            try {
                buff=ZipUtility.gunzip(buff);
            } catch(IOException iox) { }
        }
		rs.close();
		ps.close();
		try {
            // The cast fails when the row holds something other than an engine, such as an initial
            // raw message stored with HAS_CONTEXT "2"; that ClassCastException, like any
            // deserialization error, becomes an SQLException with the cause attached.
            return (ProcessEngine) Serialization.getBufferedObject(buff);
		} catch (Exception x) {
            SQLException sex = new SQLException(x.toString());
            sex.initCause(x);
            throw sex;
        }
	}

    /**Retrieves a saved context of a process instance
     * @param name Process name
     * @param id Process identifier
     * @return Object instance
     * @throws SQLException SQL Error
     */
    public Object getContextContent(String name, String id) throws SQLException
    {
		// Same read and gunzip as getProcessContext but returns the deserialized object uncast, so
		// callers must check whether it is a ProcessEngine or a raw message.
		startCallTime=System.currentTimeMillis();
        PreparedStatement ps=connection.prepareStatement(getProcessContext);
        ps.setString(1,id);
        ResultSet rs=ps.executeQuery();
        if(!rs.next())
        {
            rs.close();
            ps.close();
            return null;
        }

        byte[] buff=rs.getBytes(1);

        // the context is stored gzipped
        if(buff != null)
        {
            try {
                buff=ZipUtility.gunzip(buff);
            } catch (IOException iow) { }
        }
        rs.close();
        ps.close();
		try {
            return  Serialization.getBufferedObject(buff);
		} catch (Exception x) {
            SQLException sex = new SQLException(x.toString());
            sex.initCause(x);
            throw sex;
        }
    }


    /**Retrieves the execution report from the database. Normally it will be a String
     * @param id Process identifier
     * @return byte array
     * @throws SQLException SQL Error
     */
    public byte[] getExecutionReport(String id) throws SQLException
    {
        // Returns null when the session has no process row or a NULL report; otherwise the
        // gunzipped bytes, or the stored bytes unchanged if gunzip fails.
        PreparedStatement ps=connection.prepareStatement(getExecutionReport);
        ps.setString(1,id);
        ResultSet rs=ps.executeQuery();
        if(!rs.next())
        {
            rs.close();
            ps.close();
            return null;
        }

        byte[] buff=rs.getBytes(1);
        rs.close();
        ps.close();
        if(buff != null)
        {
            try {
                buff=ZipUtility.gunzip(buff);
            } catch (IOException iow) { }
        }
		
		return buff;
    }

	/**Adds a correlation which will be used later on (adding messages)
	 * @param cd Correlation description
	 * @throws SQLException SQL Error
	 */
	public void addCorrelation(CorrelationDescription cd) throws SQLException
	{
		// Inserts a correlation with PROCESSED '0', timestamped now, for the thread domain; a
		// repeated key of process, hash, correlation name and session makes the insert throw.
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(insertCorrelation);
        String dom = getThreadDomain(true);
        if("default".equals(dom)) dom="";
		ps.setString(1,dom);
		ps.setString(2,cd.getName());
		ps.setString(3,cd.getHash());
		ps.setString(4,cd.getCorrelation());
		ps.setLong(5,System.currentTimeMillis());
		ps.setString(6,cd.getSessId());
		// A null content is bound as NULL of Types.BINARY for TYPE_POSTGRES and of Types.BLOB
		// otherwise.
		if(cd.getContent()!=null)
			ps.setBytes(7,cd.getContent().getBytes());
		else
		{
			if(dbType == TYPE_POSTGRES)
				ps.setNull(7,Types.BINARY);
			else
				ps.setNull(7,Types.BLOB);
		}
		// If the NULL binding fails at execution it is retried once with Types.BINARY; a failure
		// with content is rethrown.
		try	{
			ps.executeUpdate();
		} catch(SQLException sx) {
			if(cd.getContent() != null) throw sx;
			else
			{
				ps.setNull(7,Types.BINARY);
				ps.executeUpdate();
			}
		}
		if(!connection.getAutoCommit()) connection.commit();
		ps.close();
	}

	/**Retrieves a correlation description used for the addMessage.  This function also marks the record as processed
	 * @param name Process name
	 * @param hash Hash (from the process to be started)
	 * @param cn Correlation name
	 * @return CorrelationDescription instance
	 * @throws SQLException SQL Error
	 */
	public CorrelationDescription getCorrelation(String name, String hash, String cn) throws SQLException
	{
		// Finds the newest correlation for domain, process, hash and correlation name, marks it
		// processed and commits; a row is returned even if already processed, since PROCESSED is
		// not in the select.
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(getCorrelation);
        String dom = getThreadDomain(true);
        if("default".equals(dom)) dom="";
		ps.setString(1,dom);
		ps.setString(2,name);
		ps.setString(3,hash);
		ps.setString(4,cn);
		ResultSet rs=ps.executeQuery();
		if(!rs.next())
		{
			rs.close();
			ps.close();
			return null;
		}
		CorrelationDescription cd=new CorrelationDescription();
		cd.setName(name);
		cd.setHash(hash);
		cd.setCorrelation(cn);
		cd.setDate(rs.getLong(1));
		cd.setSessId(rs.getString(2));
		rs.close();
		ps.close();
    		// The update targets the same process, name and hash and the session just found, so
    		// older sessions with the same hash stay as they are.
    		ps=connection.prepareStatement(updateCorrelation);
    		ps.setString(1,name);
    		ps.setString(2,cn);
    		ps.setString(3,hash);
    		ps.setString(4,cd.getSessId());
    		ps.executeUpdate();
    		if(!connection.getAutoCommit()) connection.commit();
    		ps.close();
		return cd;
	}
	
	/**Removes all correlations of a process with a sessid.  This will be done at the end of the process (received)
	 * @param name Process name
	 * @param id Process identifier
	 * @throws SQLException SQL Error
	 */
	public void removeCorrelations(String name, String id) throws SQLException
	{
		// Deletes every correlation of the process and session whatever its domain or PROCESSED
		// flag, and commits.
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(deleteCorrelations);
		ps.setString(1,name);
		ps.setString(2,id);
		ps.executeUpdate();
		if(!connection.getAutoCommit()) connection.commit();
		ps.close();
	}

	// Stores the file carried by a stream message as blob data, inserting a row when none exists
	// for process, session and name, otherwise overwriting it; user is always "anonymous" and
	// comment NULL.
	public void addBlob(String procName, String id, String name, String file, StreamMessageBase msg) throws SQLException
	{
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps	=connection.prepareStatement(existsBlob);
		ps.setString(1,procName);
		ps.setString(2,id);
		ps.setString(3,name);
		ResultSet rs=ps.executeQuery();
		// count(*) always returns one row, so next() is not checked.
		rs.next();
		boolean exists=rs.getInt(1)>0;
		rs.close(); ps.close();
		if(!exists)
		{
			ps=connection.prepareStatement(insertBlob);
			ps.setString(1,procName);
			ps.setString(2,id);
			ps.setString(3,name);
			ps.setString(4,file);
			ps.setNull(5,Types.VARCHAR);
			try {
				// The message is reset before its content is read, and read again through
				// Delegate.prepareRead to feed the binary column.
				msg.reset();
				File f=(File)Delegate.getContent(msg);

                String type=DetectMimeSignature.detectMime(f.getAbsolutePath());
				ps.setString(6,type);  // type
				ps.setLong(7,f.length());  // *length
				ps.setString(8,"anonymous");  // *user_name
				ps.setLong(9,msg.getJMSTimestamp());  // modtime
				// The stream length handed to the driver is the file length cast to int.
				ps.setBinaryStream(10,Delegate.prepareRead(msg),(int)f.length());
			} catch(JMSException x) {
				// Only JMSException is converted here: the statement is closed and the error
				// rethrown as SQLException with the cause.
				ps.close();
				SQLException sex=new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
		}
		else
		{
			// Update positions follow updateBlob: 1 file, 2 comment, 3 type, 4 length, 5 user, 6
			// time, 7 data, then 8 to 10 for the key.
			ps=connection.prepareStatement(updateBlob);
			ps.setString(1,file);
			ps.setNull(2,Types.VARCHAR);   // comment
			ps.setString(5,"anonymous");  // *user_name
			ps.setString(8,procName);
			ps.setString(9,id);
			ps.setString(10,name);
			try {
				msg.reset();
				File f=(File)Delegate.getContent(msg);

                String type=DetectMimeSignature.detectMime(f.getAbsolutePath());

				ps.setString(3,type);	// type
				ps.setLong(4,f.length());	// length
				ps.setLong(6,msg.getJMSTimestamp());  // modtime
				ps.setBinaryStream(7,Delegate.prepareRead(msg),(int)f.length());
			} catch(JMSException x) {
				ps.close();
				SQLException sex=new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
		}
		ps.executeUpdate();
		if(!connection.getAutoCommit()) connection.commit();
		ps.close();
	}

	// Stores a BlobContainer. The existence check and the insert use the container's own process
	// name, id and name, while the update's WHERE clause uses the method arguments.
	public void addBlob(String procName, String id, String name, BlobContainer bc) throws SQLException
	{
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps	=connection.prepareStatement(existsBlob);
		ps.setString(1,bc.getProcessName());
		ps.setString(2,bc.getProcessId());
		ps.setString(3,bc.getName());
		ResultSet rs=ps.executeQuery();
		rs.next();
		boolean exists=rs.getInt(1)>0;
		rs.close(); ps.close();
		if(!exists)
		{
			ps=connection.prepareStatement(insertBlob);
			ps.setString(1,bc.getProcessName());
			ps.setString(2,bc.getProcessId());
			ps.setString(3,bc.getName());
			ps.setString(4,bc.getFile());
			if(bc.getComment() != null)
				ps.setString(5,bc.getComment());
			else
				ps.setNull(5,Types.VARCHAR);
			if(bc.getType() != null)
				ps.setString(6,bc.getType());  // type
			else
				ps.setNull(6,Types.VARCHAR);
			// CDATE takes the file's modification time when the file exists, else the current
			// time.
			File f=new File(bc.getAbsoluteFile());
			if(bc.getUser()==null)
				ps.setString(8,"anonymous");  // *user_name
			else
				ps.setString(8,bc.getUser());
			if(f.exists())
				ps.setLong(9,f.lastModified());  // modtime
			else
				ps.setLong(9,System.currentTimeMillis());  // modtime
			try {
				// The size depends on the stream: none from the container means the file is opened
				// and its length used, a FileInputStream gives its channel size, and any other
				// stream gives available(), which counts only bytes readable without blocking.
				long sz=Integer.MAX_VALUE;
				InputStream in=bc.getInputStream();
				if(in==null)
				{
					in=new BufferedInputStream(new FileInputStream(f));
					sz=f.length();
				}
				else if(in instanceof FileInputStream)
				{
					FileInputStream fis = (FileInputStream)in;
					sz=fis.getChannel().size();
				}
				else
				{
					sz=in.available();
				}
				// The container gets the size found, and LENGTH is bound from it afterwards, so
				// both match the stream length handed to the driver.
				bc.setSize(sz);
				ps.setBinaryStream(10,in,(int)sz);
            } catch (Exception x) {
                // Any error, including FileNotFoundException for a file that does not exist,
                // closes the statement and is rethrown as SQLException.
                ps.close();
                SQLException sex=new SQLException(x.toString());
                sex.initCause(x);
                throw sex;
            }
			ps.setLong(7,bc.getSize());  // *length
		}
		else
		{
			ps=connection.prepareStatement(updateBlob);
			ps.setString(1,bc.getFile());
			if(bc.getComment() != null)
				ps.setString(2,bc.getComment());
			else
				ps.setNull(2,Types.VARCHAR);
			if(bc.getType() != null)
				ps.setString(3,bc.getType());
			else
				ps.setNull(3,Types.VARCHAR);
			File f=new File(bc.getAbsoluteFile());
			if(bc.getUser()==null)
				ps.setString(5,"anonymous");  // *user_name
			else
				ps.setString(5,bc.getUser());  // *user_name
			if(f.exists())
				ps.setLong(6,f.lastModified());  // modtime
			else
				ps.setLong(6,System.currentTimeMillis());  // modtime
			try {
				long sz=Integer.MAX_VALUE;
				InputStream in=bc.getInputStream();
				if(in==null)
				{
					in=new BufferedInputStream(new FileInputStream(f));
					sz=f.length();
				}
				else if(in instanceof FileInputStream)
				{
					FileInputStream fis = (FileInputStream)in;
					sz=fis.getChannel().size();
				}
				else
				{
					sz=in.available();
				}
				bc.setSize(sz);
				ps.setBinaryStream(7,in,(int)sz);
            } catch (Exception x) {
                ps.close();
                SQLException sex=new SQLException(x.toString());
                sex.initCause(x);
                throw sex;
            }
			ps.setLong(4,bc.getSize());	// length
			ps.setString(8,procName);
			ps.setString(9,id);
			ps.setString(10,name);
		}
		ps.executeUpdate();
		if(!connection.getAutoCommit()) connection.commit();
		ps.close();
	}

    // Saves a file under a logical blob name, keeping comment, type and user of an existing row; a
    // new row gets a detected MIME type, user "anonymous" and no comment.
    public void setBlob(String procName, String id, String name, String fileName, File file) throws SQLException
	{
        startCallTime=System.currentTimeMillis();
        // updates the existing record, or inserts a new one
        PreparedStatement ps	=connection.prepareStatement(getBlobInfo);
        ps.setString(1,procName);
        ps.setString(2,id);
        ps.setString(3,name);
        
        ResultSet rs=ps.executeQuery();
        if(rs.next())
        {
        	String comment=rs.getString(2);
        	String type=rs.getString(3);
        	// LENGTH and CDATE of the old row are read but replaced by the new file's values.
        	rs.getLong(4);
        	String user=rs.getString(5);
        	rs.getLong(6);
        	rs.close(); ps.close();
            ps=connection.prepareStatement(updateBlob);
            ps.setString(1,fileName);
            ps.setString(2,comment);
            // A stored type is kept even if the new file differs; only a NULL type triggers
            // detection.
            if(type == null)
            {
            	String ft=file.getAbsolutePath();
            	type=DetectMimeSignature.detectMime(ft);
            }
            ps.setString(3,type);    // type
            ps.setLong(4,file.length());   // *length
            ps.setString(5,user);  // *user_name
            ps.setLong(6,file.lastModified());  // modtime
            ps.setString(8,procName);
            ps.setString(9,id);
            ps.setString(10,name);
            try {
                InputStream in=new BufferedInputStream(new FileInputStream(file));
                ps.setBinaryStream(7,in,(int)file.length());
            } catch (Exception x) {
                ps.close();
                SQLException sex=new SQLException(x.toString());
                sex.initCause(x);
                throw sex;
            }
            ps.executeUpdate();
        }
        else
        {
        	rs.close(); ps.close();
            ps=connection.prepareStatement(insertBlob);
            ps.setString(1,procName);
            ps.setString(2,id);
            ps.setString(3,name);
            ps.setString(4,fileName);
            ps.setNull(5,Types.VARCHAR);
            String ft=file.getAbsolutePath();
            String type=DetectMimeSignature.detectMime(ft);
            ps.setString(6,type);
            ps.setLong(7,file.length());
            ps.setString(8,"anonymous");  // *user_name
            ps.setLong(9,file.lastModified());  // modtime
            try {
                InputStream in=new BufferedInputStream(new FileInputStream(file));
                ps.setBinaryStream(10,in,(int)file.length());
            } catch (Exception x) {
                ps.close();
                SQLException sex=new SQLException(x.toString());
                sex.initCause(x);
                throw sex;
            }
            ps.executeUpdate();
        }

        if(!connection.getAutoCommit()) connection.commit();
        ps.close();
	}

    // Fills the container from the stored metadata without reading the data, and returns whether a
    // row was found.
    public boolean fillBlobContainer(BlobContainer bc) throws SQLException
    {
        startCallTime=System.currentTimeMillis();
        PreparedStatement ps	=connection.prepareStatement(getBlobInfo);
        ps.setString(1,bc.getProcessName());
        ps.setString(2,bc.getProcessId());
        ps.setString(3,bc.getName());
        ResultSet rs=ps.executeQuery();
        if(rs.next())
        {
            // FILENAME is copied to both the remote file and the file of the container.
            bc.setRemoteFile(rs.getString(1));
            bc.setFile(rs.getString(1));
            bc.setComment(rs.getString(2));
            bc.setType(rs.getString(3));
            bc.setSize(rs.getLong(4));
            bc.setUser(rs.getString(5));
            bc.setModifiedTime(rs.getLong(6));
            rs.close(); ps.close();
            return true;
        }
        rs.close(); ps.close();
        return false;
    }

	// Copies the data of a named blob to the given path; no row means nothing happens and no
	// error, and a NULL blob creates the parent directories but no file.
	public void getBlob(String proc, String id, String name, String file) throws SQLException
	{
		startCallTime=System.currentTimeMillis();
		PreparedStatement ps=connection.prepareStatement(getBlob);
		ps.setString(1,proc);
		ps.setString(2,id);
		ps.setString(3,name);
		ResultSet rs=ps.executeQuery();
		if(rs.next()==false)
		{
			rs.close();
			ps.close();
		}
		else
		{
			try {
                File f=new File(file);
                f.getParentFile().mkdirs();
                InputStream in = rs.getBinaryStream(1);
                if(in!=null)
                {
                    OutputStream out=new BufferedOutputStream(new FileOutputStream(f));
                    // Copied in chunks of 4048 bytes until read returns 0 or less.
                    byte buff[]=new byte[4048];
                    int len=0;
                    while((len=in.read(buff))>0)
                    {
                        out.write(buff,0,len);
                    }
                    out.close();
                    in.close();
                }
			} catch (Exception x) {
				rs.close();
				ps.close();
	            SQLException sex=new SQLException(x.toString());
	            sex.initCause(x);
	            throw sex;
	        }
			rs.close();
			ps.close();
		}
	}

    // Same copy as getBlob but found by FILENAME; returns false only when no row matched, true
    // even when the stored blob is NULL and no file was written.
    public boolean getBlobByFileName(String proc, String id, String fileName, String file) throws SQLException
    {
        startCallTime=System.currentTimeMillis();
        PreparedStatement ps=connection.prepareStatement(getBlobByFileName);
        ps.setString(1,proc);
        ps.setString(2,id);
        ps.setString(3,fileName);
        ResultSet rs=ps.executeQuery();
        if(rs.next()==false)
        {
            rs.close();
            ps.close();
            return false;
        }
        else
        {
            try {
                File f=new File(file);
                f.getParentFile().mkdirs();
                InputStream in = rs.getBinaryStream(1);
                if(in!=null)
                {
                    OutputStream out=new BufferedOutputStream(new FileOutputStream(f));
                    byte buff[]=new byte[4048];
                    int len=0;
                    while((len=in.read(buff))>0)
                    {
                        out.write(buff,0,len);
                    }
                    out.close();
                    in.close();
                }
            } catch (Exception x) {
            	rs.close();
				ps.close();
                SQLException sex=new SQLException(x.toString());
                sex.initCause(x);
                throw sex;
            }
            rs.close();
            ps.close();
        }
        return true;
    }

    // Removes both message qualifiers and transformers of the process, without debug output.
    public void deleteResources(String proc) throws SQLException
    {
    	deleteResources(proc,true,true,false);
    }

    // the first 3 statements remove the message qualifiers, the others the transformers / mapplets
    public void deleteResources(String proc, boolean mq, boolean tr, boolean debug) throws SQLException
    {
		// The debug parameter shadows the debug field inside this method.
		if(debug) System.err.println("==> Storage.deleteResources("+proc+","+mq+","+tr+")");
    	Connection repCnx=getRepositoryConnection();
		int total=0;
		for(int i=0; i< deleteResources.length; i++)
		{
			// With mq false indices 0 to 2 are skipped, with tr false indices 3 to 6.
			if(!mq && i<3) continue;
			if(!tr && i>2) continue;
			PreparedStatement ps=repCnx.prepareStatement(deleteResources[i]);
			// Example: for process "orders" the like statements get "orders.%", matching keys such
			// as "orders.in", while ZENVIZO_TRANSFORM and ZENVIZO_MAPPLET rows must have MKEY
			// exactly "orders".
			if(deleteResources[i].indexOf("like")!= -1)
			{
				ps.setString(1, proc+".%");
			}
			else
			{
				ps.setString(1, proc);
			}
			int x=ps.executeUpdate();
			total+=x;
			if(debug) System.err.println("\t"+x+" records removed by ["+deleteResources[i]+"]");
			ps.close();
		}
		if(debug) System.err.println("\tTRANSFORMERS/MAPPLETS: "+total+" records removed");
		// One commit covers every delete when the repository connection is not in auto-commit.
		if(!repCnx.getAutoCommit()) repCnx.commit();
    }

    // Deploys both jars of the process without debug output.
    public void deployResources(String proc) throws Exception
    {
    	deployResources(proc,true,true,false);
    }

    public void deployResources(String proc, boolean addMQ, boolean addTR, boolean debug) throws Exception
    {
		if(debug) System.err.println("==> Storage.deployResources("+proc+","+addMQ+","+addTR+")");
        // Example: zenvizo.base "/opt/z" and process "orders" give /opt/z/apps/orders/META-INF as
        // the directory searched for messages.jar and transformers.jar.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(proc);
        sb.append(File.separator).append("META-INF");
		File baseDir = new File(sb.toString());
		deployResources(baseDir, addMQ, addTR, debug);
	}

    // Loads serialized message qualifiers from messages.jar and mapplets, transformers and lists
    // from transformers.jar, and sends them to the remote data engine manager; a failing lookup,
    // deserialization or remote call is thrown to the caller.
    public void deployResources(File baseDir, boolean addMQ, boolean addTR, boolean debug) throws Exception
    {		
		// The manager home is found by RMI lookup of the rmi uid followed by
		// dataEngine/DataManager, narrowed and used to create the manager that receives every put.
		String url=Manager.getInstance().getUid("rmi")+"dataEngine/DataManager";
        Object obj=Naming.lookup(url);
        DataEngineManagerHome home=(DataEngineManagerHome)PortableRemoteObject.narrow(obj,DataEngineManagerHome.class);
        DomDataEngineManager mgr=home.create();
    	
        File file ;
        // A plain file whose name starts with shared_mq_ and ends with messages.jar is used
        // directly, otherwise messages.jar is looked for inside baseDir; for such a file,
        // transformers.jar resolves under a file and is never found.
        if(baseDir.isFile() && baseDir.getName().startsWith("shared_mq_") && baseDir.getName().endsWith("messages.jar"))
        {
        	file=baseDir;
        }
        else
        {
        	file  = new File(baseDir,"messages.jar");
        }
        if(addMQ && file.exists())
        {
            List dir = JarUtility.ListJar(file);
            int sz = dir.size();
            ArrayList<String> keys=new ArrayList<String>();
            ArrayList<String> names=new ArrayList<String>();
            ArrayList<MessageQualifier> mqs=new ArrayList<MessageQualifier>();

            for(int i=0; i<sz; i++)
            {
                // Each entry must contain a "/": the part before it is the key and the part after,
                // minus ".ser", is passed to StringUtility.fromHexString. Example:
                // "orders/abc.ser" gives key "orders" and name "abc".
                String entry = (String)dir.get(i);
                int sep=entry.indexOf("/");
                String key=entry.substring(0,sep);
                if("META-INF".equals(key)) continue;
                String name=entry.substring(sep+1);
                if(name.endsWith(".ser")) name=name.substring(0,name.length()-4);
                
                // skip the msg key name which has the same format
                if(entry.endsWith("KEY_"+key+".ser"))
                	continue;
                
                if(debug)
                	System.err.println("\tMQ entry="+"["+entry+"]");
                // Entries not ending in .ser are skipped with a debug note.
                if(entry.endsWith(".ser")==false)
                {
                	if(debug)
                	{
                		System.err.println("\t\tNot a serialized file, skipping...");
                	}
                	continue;
                }
                // keys, names and mqs grow together, so index i of the three arrays describes one
                // qualifier.
                keys.add(key);
                names.add(StringUtility.fromHexString(name));
                byte[] content = JarUtility.getContent(file,entry);
                if(debug)
                	System.err.println("\tMQ entry="+entry+" key="+key+" name="+name+" ("+(content==null?0:content.length)+" bytes)");
                MessageQualifier mq=(MessageQualifier)Serialization.getBufferedObject(content);
                mqs.add(mq);
            }

            // All qualifiers go to the manager in one put after the loop; when there are none,
            // empty arrays are sent.
            mgr.put(keys.toArray(new String[keys.size()]), names.toArray(new String[names.size()]), mqs.toArray(new MessageQualifier[mqs.size()]));
        }

        // with -DFORCE_RELOAD_LIST=true, the deployed mapplets are reloaded afterwards
    	file = new File(baseDir,"transformers.jar");
        // Entries look like type/key.../name.ser. Example: "mapplets/grp/sub/m1.ser" gives type
        // "mapplets", key "grp/sub" and name "m1"; an entry with a single "/" leaves key null.
        if(addTR && file.exists())
        {
            List dir = JarUtility.ListJar(file);
            int sz = dir.size();

            HashMap<String,String> mapplets=new HashMap<String,String>();
            
            for(int i=0; i<sz; i++)
            {
                String entry = (String)dir.get(i);
                int sep=entry.indexOf("/");
                String type=entry.substring(0,sep);
                if("META-INF".equals(type)) continue;
                String name=entry.substring(sep+1);
                String key=null;
                sep=name.lastIndexOf("/");
                if(sep!=-1)
                {
                    key=name.substring(0,sep);
                    name=name.substring(sep+1);
                }
                if(name.endsWith(".ser")) name=name.substring(0,name.length()-4);
                byte[] content = JarUtility.getContent(file,entry);

                if(type.equals("mapplets"))
                {
                	if(debug)
                		System.err.println("\tMAPPLET entry="+entry+" type="+type+" key="+key+" name="+name+" ("+(content==null?0:content.length)+" bytes)");
					MappletDefinition md = (MappletDefinition) Serialization.getBufferedObject(content);
					// With FORCE_RELOAD_LIST set to "true", each mapplet is put with false as last
					// argument and its key/name recorded for the reload call after the loop;
					// otherwise it is put with true.
					if("true".equals(System.getProperty("FORCE_RELOAD_LIST")))
					{
						mapplets.put(key+"/"+name,"");
						mgr.putMapplet("user", key, name, md, false);
					}
					else
					{
						mgr.putMapplet("user", key, name, md, true);
					}
                }
                else
                if(type.equals("transformers"))
                {
                	if(debug)
                		System.err.println("\tTR entry="+entry+" type="+type+" key="+key+" name="+name+" ("+(content==null?0:content.length)+" bytes)");
                    TransformerDefinition td = (TransformerDefinition) Serialization.getBufferedObject(content);
					mgr.putTransformer(key, name, td);
                }
                else
                if(type.equals("lists"))
                {
                    ListContainer lc = (ListContainer) Serialization.getBufferedObject(content);
                    // A map list holds String[] pairs: element 0 goes to the input array and 1 to
                    // the output array, a null pair leaves both slots null, and a null value list
                    // sends null arrays.
                    if(lc.isMap())
                    {
                        Object[] objs= lc.getValues();
                        String[] input=null;
                        String[] output=null;
                        if(objs != null)
                        {
                            input=new String[objs.length];
                            output=new String[objs.length];
                            for(int j=0; j<objs.length; j++)
                            {
                                String[] s=(String[]) objs[j];
                                if(s != null)
                                {
                                    input[j]=s[0];
                                    output[j]=s[1];
                                }
                            }
                    	}
                        mgr.putMappletMapping(lc.getName(), input, output);
                    }
                    else
					{
                        // A plain list's values are cast to String[] as a whole.
                        mgr.putList(lc.getName(), (String[])lc.getValues());
					}
                }
            }
            
			        		
    		// The reload call runs once, after all entries, with every mapplet key/name collected
    		// above; nothing is sent when the jar held no mapplets.
    		if("true".equals(System.getProperty("FORCE_RELOAD_LIST")))
    		{
    			if(mapplets.size()>0)
    			{
    				ArrayList<String> mappletList=new ArrayList<String>();
    				Iterator<String> it = mapplets.keySet().iterator();
    				while(it.hasNext())
    				{
    					mappletList.add(it.next());
    				}
    				if(debug)
    					System.err.println("--> forceReloadList: mapplet list = "+mappletList.size()+" elements");
    				mgr.forceReloadList(mappletList);
        		}
    			else
        		{
    				if(debug)
    					System.err.println("--> forceReloadList: mapplet list is empty : nothing to do ;-)");
        		}
    		}
    		

        }    	
    }


    // Reports web mode when the JNDI entry java:comp/env/zenvizo/protocol equals "web"; an absent
    // entry or any naming error counts as not web.
    boolean isWebsrv()
    {
        try {
	    	// The InitialContext is created on first use and kept in the ctx field.
	    	if(ctx==null) ctx = new InitialContext();
	        String proto = (String)ctx.lookup("java:comp/env/zenvizo/protocol");
	        if("web".equals(proto))
	        {
	            return true;
	        }
        } catch(Exception x) {}
        return false;
    }
    
    // writes the records of the process as insert statements
    void backup(String name, String sessId, FileOutputStream fos)
    {
        try {
            // Five tables are written in a fixed order, process, context, blob data, alert and
            // execution statistics, each selected by session id and, where the query includes it,
            // process name.
            PreparedStatement ps=connection.prepareStatement("select * from ZENVIZO_BPM_PROCESS where PROC_NAME=? and SESSID=?");
            ps.setString(1,name);
            ps.setString(2,sessId);
            ResultSet rs = ps.executeQuery();
            saveData("ZENVIZO_BPM_PROCESS", rs, fos);
            ps.close();

            ps=connection.prepareStatement("select * from ZENVIZO_BPM_CONTEXT where SESSID=?");
            ps.setString(1,sessId);
            rs = ps.executeQuery();
            saveData("ZENVIZO_BPM_CONTEXT", rs, fos);
            rs.close();
            ps.close();

            ps=connection.prepareStatement("select * from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=?");
            ps.setString(1,name);
            ps.setString(2,sessId);
            rs = ps.executeQuery();
            saveData("ZENVIZO_BPM_BLOBDATA", rs, fos);
            rs.close();
            ps.close();

            ps=connection.prepareStatement("select * from ZENVIZO_BPM_ALERT where PROC_NAME=? and SESSID=?");
            ps.setString(1,name);
            ps.setString(2,sessId);
            rs = ps.executeQuery();
            saveData("ZENVIZO_BPM_ALERT", rs, fos);
            rs.close();
            ps.close();

            ps=connection.prepareStatement("select * from ZENVIZO_BPM_EXEC_STAT where SESSID=?");
            ps.setString(1,sessId);
            rs = ps.executeQuery();
            saveData("ZENVIZO_BPM_EXEC_STAT", rs, fos);
            rs.close();
            ps.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            // Any error is printed and rethrown unchecked, which stops removeProcess before it
            // deletes anything.
            throw new RuntimeException("Backup of process records failed", e);
        }

    }

    // Writes one "insert into TABLE values(...)" line per row, ended by CRLF and flushed at once.
    // Example: a row with a CHAR value abc, a BIGINT 1700 and a NULL VARCHAR becomes
    // values('abc',1700,null).
    void saveData(String table, ResultSet rs, FileOutputStream fos) throws SQLException, IOException
    {
        ResultSetMetaData rsm=rs.getMetaData();
        while(rs.next())
        {
            StringBuilder sb=new StringBuilder("insert into ");
            sb.append(table).append(" values(");
            for(int i=1; i<=rsm.getColumnCount();i++)
            {
                if(i>1) sb.append(",");
            	String type = rsm.getColumnTypeName(i).toUpperCase();
            	// Binary columns, recognised by these type names, are written as quoted text from
            	// BinaryHex.convert, or as null.
            	if(type.equals("LONGVARBINARY") || type.equals("BLOB") || type.equals("LONG RAW") || type.equals("IMAGE"))
            	{
            		byte buff[]=rs.getBytes(i);
            		if(buff!=null)
            			sb.append("'").append((String)BinaryHex.convert(buff)).append("'");
            		else
            			sb.append("null");
            	}
            	else
            	{
            		// Values of types whose name contains CHAR are quoted after doubling inner
            		// quotes; other values, numbers included, go in as getString returns them, and
            		// NULL becomes the bare word null.
            		String s=addQuote(rs.getString(i));
                    if(s!=null && type.indexOf("CHAR")!=-1) sb.append("'");
                    sb.append(s);
                	if(s!=null && type.indexOf("CHAR")!=-1) sb.append("'");            		
            	}
            }
            sb.append(")\r\n");
            fos.write(sb.toString().getBytes());
            fos.flush();
        }
    }

    // Doubles every single quote so the value fits in an SQL literal: it's becomes it''s; null and
    // strings without quotes come back unchanged.
    private String addQuote(String s)
    {
        if(s!=null && s.indexOf("'")!=-1)
        {
            StringBuffer sb=new StringBuffer();
            for(int i=0; i<s.length();i++)
            {
                if(s.charAt(i)=='\'')
                {
                    sb.append("''");
                }
                else
                {
                    sb.append(s.charAt(i));
                }
            }
            return sb.toString();
        }
        return s;
    }

    // Measures the time since startCallTime and, at laggingMaxDuration or above, prints a warning
    // and passes it to DynamicConfigProperties.log4j under storage-lagging.
    private void checkLagging()
	{
    	long duration = System.currentTimeMillis() - startCallTime;
    	if(processName == null)
    	{
    		try {
				InitialContext ctx = new InitialContext();
				processName=(String) ctx.lookup("java:comp/env/zenvizo/application");
			} catch (Exception _ex)  {	}
    	}
    	if(duration >= laggingMaxDuration)
    	{
    		Throwable x = new Throwable();
    		// Element 0 of the stack trace is checkLagging itself, so element 1 names the storage
    		// method that called it.
    		StackTraceElement[] ste = x.getStackTrace();
    		// Durations are shown in whole seconds by integer division: 12500 ms against 10000 ms
    		// prints "for 12s exceeds 10s!".
    		String message = "Storage lagging in "+processName+"."+ste[1].getMethodName()+" for "+(duration/1000) +"s exceeds "+(laggingMaxDuration/1000)+"s!";
        	System.err.println(message);
        	try 
        	{ 
        		DynamicConfigProperties.log4j("bpm.storage.log-lagging="+processName, "storage-lagging", "warn", message); 
        	} 
        	catch(Exception _ign) {	}
    	}
	}

	/**
	 * Connects with the command line options (see SqlLess), creates the tables and updates the BPM tables
	 */	
	public static void main(String[] args)  throws Exception
	{
		// Standalone entry point; the standalone property is set before any connection is made.
		System.setProperty("zenvizo.connector.standalone","true");
		System.err.println("/!\\ WARNING : system property 'zenvizo.connector.standalone' has been set to 'true' by Storage.main() /!\\");
		
		SqlLess sql = new SqlLess();
		sql.getOpts(args);
		Storage storage = new Storage(sql.getConnection());
		storage.setSkipRepositoryCheck(true);
		// standalone there is no jdbc/repository: getBinary reads the repository's type from this one
		storage.setRepositoryConnection(storage.connection);
		// create() rewrites the SQL texts and creates the BPM tables; populateUpdatedFields runs
		// afterwards so the tables already exist.
		storage.create();
        storage.populateUpdatedFields();
        storage.connection.close();
	}
	
	// fills PROC_NAME and CDATE of the context and execution status records from the process table
    public void populateUpdatedFields()
    {
        if(debug) System.err.println("Updating BPM tables...");
        int nbctx = 0, nbes = 0;
        try {
			Statement stmt=connection.createStatement();
			// Only contexts with a NULL PROC_NAME are touched; each takes PROC_NAME and END_T of
			// the process row of the same session, END_T becoming CDATE, and that session's
			// statistics get the same two values.
			ResultSet rs=stmt.executeQuery("select SESSID from ZENVIZO_BPM_CONTEXT where PROC_NAME is null");
			PreparedStatement ps=connection.prepareStatement("select PROC_NAME,END_T from ZENVIZO_BPM_PROCESS where SESSID=?");
			PreparedStatement upd=connection.prepareStatement("update ZENVIZO_BPM_CONTEXT set PROC_NAME=?,CDATE=? where SESSID=?");
			PreparedStatement upd2=connection.prepareStatement("update ZENVIZO_BPM_EXEC_STAT set PROC_NAME=?,CDATE=? where SESSID=?");
			while(rs.next())
			{
				String sessId=rs.getString(1);
				ps.setString(1,sessId);
				ResultSet rs2=ps.executeQuery();
				// Contexts with no process row are left as they are; the counts of updated rows
				// are printed at the end when debug is on.
				if(rs2.next())
				{
					String procName=rs2.getString(1);
					long cdate=rs2.getLong(2);
					upd.setString(1,procName);
					upd.setLong(2,cdate);
					upd.setString(3,sessId);
					nbctx+=upd.executeUpdate();

					upd2.setString(1,procName);
					upd2.setLong(2,cdate);
					upd2.setString(3,sessId);
					nbes+=upd2.executeUpdate();
				}
				rs2.next();
			}
			rs.close(); stmt.close(); ps.close(); upd.close(); upd2.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        if(debug) System.err.println("BPM tables update : "+nbctx+" context record(s) / "+nbes+" exec_stat record(s) updated");
    }

	public boolean isSkipRepositoryCheck()
	{
		return skipRepositoryCheck;
	}


	// Has effect only if set before create(), since createTables reads the flag and runs once per
	// JDBC URL.
	public void setSkipRepositoryCheck(boolean skipRepositoryCheck)
	{
		this.skipRepositoryCheck=skipRepositoryCheck;
	}


    // Looks up the process runtime in JNDI and reads configParameter/skipContextStorage of its
    // Environment message; only the exact text "true" skips context storage.
    boolean getSkipContextStorage()
    {
        boolean no=false;
        try {
            InitialContext ctx = new InitialContext();
            ProcessRuntime runtime=(ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
            ProcessMessage pm=runtime.getMessage("Environment");
            // No Environment message means context storage is skipped, while a lookup or cast
            // error is printed and means it is kept.
            if(pm==null) return true;
            DomMappedRecord rec = (DomMappedRecord)pm.getContent();
            String path="configParameter/skipContextStorage";
            String val= (String)rec.getFirstValue(path);
            no="true".equals(val);
        } catch (Exception x) { x.printStackTrace(); }
        return no;
    }

    // Adapts the thread domain to the database: bpm true checks dbType, false checks repoDbType.
    // For a TYPE_ORACLE database an empty or "default" domain becomes "-", since an empty string
    // there is stored as NULL; other databases get the domain unchanged, and callers then map
    // "default" to an empty string.
    private String getThreadDomain(boolean bpm)
    {
	    String dom = Container.getThreadDomain();
	    if(bpm)
	    {
	    	if(dbType != TYPE_ORACLE) return dom;
	    	if(dom.length() == 0 || "default".equals(dom))
				return "-";
	    }
	    else
	    {
	    	if(repoDbType != TYPE_ORACLE) return dom;
	    	if(dom.length() == 0 || "default".equals(dom))
				return "-";
	    }
        return dom;
    }
	
	/**Returns the maximum interval of lagging
	 * @return Max duration in millisecond
	 */
	public static long getLaggingMaxDuration() {
		return laggingMaxDuration;
	}

	// Stops the shared executor created by the static initializer and does nothing when async mode
	// is off; asyncBatchDB is not cleared, so later writes still call it.
	public static void stopAsyncBatch()
	{
		if(asyncBatchDB != null)
		{
			asyncBatchDB.stop();
		}
	}
}
