/*
 * Decides SSH access from a table of rows holding a username, an IP address and an optional home
 * directory. The table starts with built-in rows, and the constructor replaces them with the rows
 * of a configuration file when that file yields at least one valid row. acceptIpAddress checks
 * only the IP column, while authenticate needs the username and the IP on the same row. The
 * home-directory lookup builds, creates and caches one directory per user. The user-editing calls
 * return null without touching the table, and the notify calls do nothing.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

public class TestSshUser implements SshAuthentication {

    /**
     * Holds IP addresses already accepted for the life of the object, so later checks skip the
     * table scan. The stored value is only an empty marker.
     */
    HashMap<String, String> ipcache = new HashMap<String, String>();
    /**
     * Maps each username to its absolute home path. It is filled on first lookup and never
     * cleared, so whichever index is used first decides the path.
     */
    HashMap<String, String> usercache = new HashMap<String, String>();
    Logger log4j;

    /**
     * Printing every row also creates each user's home directory, as a side effect of listUsers.
     */
    public static void main(String args[]) throws Exception {
        TestSshUser t = new TestSshUser();
        SshUserBean u[] = t.listUsers();
        for (int i = 0; i < u.length; i++) {
            System.out.println(u[i]);
        }
    }

    public TestSshUser() {
        BufferedReader br = null;
        try {
            // lines "user;ip[;homedir]" replace the default users, '#' starts a comment line
            File f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}test-ssh-user.txt"));
            // The path is expanded by StringUtility.parseSystemProperty. A missing file leaves the
            // built-in rows in place.
            if (f.exists()) {
                br = new BufferedReader(new FileReader(f));
                ArrayList<String[]> list = new ArrayList<String[]>();
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    if (!line.startsWith("#")) {
                        String tab[] = StringUtility.toArray(line, ";", true);
                        // Rows with fewer than two fields are dropped. Fields after the third are
                        // kept but never read.
                        if (tab.length >= 2) {
                            list.add(tab);
                        }
                    }
                }
                br.close();
                br = null;
                // authUsers is replaced only when at least one row survived, so an empty or
                // all-comment file keeps the defaults. The field initializer has already run
                // before this constructor body, so it does not undo this assignment.
                if (list.size() > 0) {
                    authUsers = list.toArray(new String[list.size()][]);
                }
            }
        } catch (Exception e) {
            // Any failure while reading is printed, and the object keeps whichever table it
            // already had.
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getName() {
        return "TestSsh";
    }

    @Override
    public String getDescription() {
        return "Mécanisme de test basé sur un fichier de configuration";
    }
    /**
     * Each row is {username, ip[, homedir]}. Column 1 is the IP that both acceptIpAddress and
     * authenticate compare against.
     */
    String authUsers[][] = {
        {"alpha", "192.168.0.38"},
        {"bravo", "192.168.0.40"},
        {"charlie", "192.168.0.41"},
        {"delta", "192.168.0.92"},
        {"echo", "192.168.0.42"},
        {"foxtrot", "172.16.0.12"},
    };

    /**
     * This is expanded later together with "${/}" and the username. For example, user alpha
     * without a third column gets "${sshd.home}${/}alpha" before parseSystemProperty runs.
     */
    String basedir = "${sshd.home}";

    public String getBasedir() {
        return basedir;
    }

    public void setBasedir(String basedir) {
        this.basedir = basedir;
    }
    boolean debug;

    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean acceptIpAddress(String ipaddress) {
        boolean found = false;
        if (ipcache.get(ipaddress) != null) {
            return true;
        }
        for (int i = 0; i < authUsers.length; i++) {
            if (authUsers[i][1].equals(ipaddress)) {
                found = true;
                ipcache.put(ipaddress, "");
                // The success message needs both a logger and debug, while the warning below needs
                // only a logger.
                if (log4j != null && debug) {
                    log4j.info("TestSshUser.acceptIpAddress: found ip=" + ipaddress);
                }
                break;
            }
        }
        if (!found && log4j != null) {
            log4j.warn("TestSshUser.acceptIpAddress: ip=" + ipaddress + " not found");
        }
        return found;
    }

    @Override
    public boolean authenticate(String username, String password, String ipaddress) {
        boolean found = false;
        for (int i = 0; i < authUsers.length; i++) {
            if (authUsers[i][0].equals(username)) {
                if (authUsers[i][1].equals(ipaddress)) {
                    found = true;
                    // This call is made for its side effect: it creates the home directory if
                    // needed and caches it using this row's index, so a third column is honoured.
                    getHomeDirectory(username, i);
                    if (log4j != null) {
                        log4j.info("TestSshUser.authenticate: found user=" + username + " with ip=" + ipaddress);
                    }
                    break;
                }
            }
        }
        if (!found && log4j != null) {
            log4j.warn("TestSshUser.authenticate: user=" + username + " with ip=" + ipaddress + " not found");
        }
        return found;
    }

    @Override
    public String getHomeDirectory(String username) {
        // Index -1 ignores the third column. A custom home directory is therefore returned only if
        // an earlier authenticate, getUser or listUsers call cached it; otherwise the default
        // under basedir is built.
        return getHomeDirectory(username, -1);
    }

    @Override
    public String getOption(String username, String option) {
        return null;
    }

    private String getHomeDirectory(String username, int index) {
        // A cached path is returned even if basedir has changed since it was stored.
        if (usercache.get(username) != null) {
            return usercache.get(username);
        }
        String homedir = basedir + "${/}" + username;
        if (index >= 0 && authUsers[index].length > 2) {
            homedir = authUsers[index][2];
        }
        // The path is cached and returned whether or not mkdirs manages to create it.
        File f = new File(StringUtility.parseSystemProperty(homedir));
        if (!f.exists()) {
            f.mkdirs();
        }
        usercache.put(username, f.getAbsolutePath());
        if (log4j != null) {
            log4j.info("TestSshUser.getHomeDirectory: homedir is " + f.getAbsolutePath() + " for user=" + username);
        }
        return f.getAbsolutePath();
    }

    @Override
    public void notifyReadFile(String ipaddress, String username, String path) {
    }

    @Override
    public void notifyWriteFile(String ipaddress, String username, String path) {
    }

    @Override
    public void notifyRemoveFile(String ipaddress, String username, String path) {
    }

    @Override
    public void setLogger(Logger log) {
        log4j = log;
    }

    @Override
    public boolean isManageable() {
        return false;
    }

    @Override
    public String setUser(SshUserBean user) {
        return null;
    }

    @Override
    public String removeUser(SshUserBean user) {
        return null;
    }

    @Override
    public SshUserBean getUser(String uid) {
        // uid is the row index as a decimal string, as listUsers assigns it. A non-numeric uid
        // makes parseInt throw NumberFormatException, and an out-of-range one returns null.
        int index = Integer.parseInt(uid);
        if (index >= 0 && index < authUsers.length) {
            SshUserBean u = new SshUserBean();
            u.setUid("" + index);
            u.setEnabled(true);
            u.setUsername(authUsers[index][0]);
            u.setIpaddress(authUsers[index][1]);
            u.setHomeDirectory(getHomeDirectory(authUsers[index][0], index));
            return u;
        } else {
            return null;
        }
    }

    @Override
    public SshUserBean[] listUsers() {
        SshUserBean users[] = new SshUserBean[authUsers.length];
        for (int i = 0; i < authUsers.length; i++) {
            users[i] = new SshUserBean();
            users[i].setUid("" + i);
            users[i].setEnabled(true);
            users[i].setUsername(authUsers[i][0]);
            users[i].setIpaddress(authUsers[i][1]);
            users[i].setHomeDirectory(getHomeDirectory(authUsers[i][0], i));
        }
        return users;
    }

    @Override
    public SshUserBean getUser(String username, String ipaddress) {
        return null;
    }

    @Override
    public void save() {

    }

    @Override
    public void cleanup() {
        
    }
}
