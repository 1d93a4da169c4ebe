package zenvizo.tools;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * SSH Remote commande execution
 */
public class SshExec extends SshClient {

    String  type = "exec";
    String  command;
    String  charset;
    String  remoteOs;

    boolean skipEmptyLines;
    boolean saveInFile;

    /**
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the new value for field type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return remoteOs
     */
    public String getRemoteOs() {
        return remoteOs;
    }

    /**
     * @param remoteOs the new value for field remoteOs
     */
    public void setRemoteOs(String remoteOs) {
        this.remoteOs = remoteOs;
    }


    /**
     * @return command
     */
    public String getCommand() {
        return command;
    }

    /**
     * @param command the new value for field command
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * @return charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @param charset the new value for field charset
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * @return skipEmptyLines
     */
    public boolean isSkipEmptyLines() {
        return skipEmptyLines;
    }

    /**
     * @param skipEmptyLines the new value for field skipEmptyLines
     */
    public void setSkipEmptyLines(boolean skipEmptyLines) {
        this.skipEmptyLines = skipEmptyLines;
    }

    /**
     * @return saveInFile
     */
    public boolean isSaveInFile() {
        return saveInFile;
    }

    /**
     * @param saveInFile the new value for field saveInFile
     */
    public void setSaveInFile(boolean saveInFile) {
        this.saveInFile = saveInFile;
    }

    public String [] execute() throws Exception {
        try {
            connect();
            if (debug) logger.log(Logger.DEBUG, "SshExec.execute ["+command+"]");
            channel = session.openChannel(type);

            if ("exec".equals(type)) {
                channel.setInputStream(null);
                ((ChannelExec)channel).setCommand(command);

            } else {
                if ("windows".equalsIgnoreCase(remoteOs)) command += "\r\n"; else command += "\n";
                ByteArrayInputStream bais = new ByteArrayInputStream (command.getBytes());
                channel.setInputStream(bais);                   
            }

            InputStream in = channel.getInputStream();
            channel.connect();

            if (saveInFile) {
                File tmp = File.createTempFile("ssh-exec", ".tmp");
                if (debug) logger.log(Logger.DEBUG, "output saved in temp file " + tmp.getAbsolutePath());
                FileOutputStream fos = new FileOutputStream(tmp);		
                byte[] buff=new byte[1024];
                int len;
                while(true){
                    if ((len = in.available())>0) {
                        System.err.println(len + " bytes available");
                        len = in.read(buff, 0, buff.length);
                        System.err.println(len + " bytes read");
                        if(len > 0){
                            fos.write(buff, 0, len);
                            continue;
                        }
                    }
                    if(channel.isClosed()){
                        logger.log(Logger.DEBUG, "exit-status: "+channel.getExitStatus() + " - break !");
                        break;
                    }
                    logger.log(Logger.DEBUG, "waiting for 500 ms...");
                    try{Thread.sleep(500);}catch(Exception ee){ee.printStackTrace();}
                }
                fos.flush();
                fos.close();
                logger.log(Logger.DEBUG, "READ OK");
                BufferedReader br = new BufferedReader(new FileReader(tmp));
                int nb = 0;
                String line;
                ArrayList<String> list = new ArrayList<String>();
                while ((line = br.readLine()) != null) {
                    nb++;
                    if (skipEmptyLines && line.trim().length() == 0) continue;
                    list.add(line);
                    if (debug) logger.log(Logger.DEBUG, "<== [" + line + "]");
                }
                br.close();
                if (debug) logger.log(Logger.DEBUG, nb + " lines read from temp file");
                return list.toArray(new String[list.size()]);
            }
            InputStreamReader isr;
            if (!StringUtility.isEmpty(charset)) isr = new InputStreamReader(in, charset);
            else isr = new InputStreamReader(in);

            BufferedReader br = new BufferedReader(isr);
            int nb = 0;
            String line;
            ArrayList<String> list = new ArrayList<String>();
            while ((line = br.readLine()) != null) {
                nb++;
                if (skipEmptyLines && line.trim().length() == 0) continue;
                list.add(line);
                if (debug) logger.log(Logger.DEBUG, "<== [" + line + "]");
            }
            if (debug) logger.log(Logger.DEBUG, nb + " lines read from server");
            br.close();
            return list.toArray(new String[list.size()]);
        } catch (Exception e) {
            if (debug) logger.log(Logger.DEBUG, "error in execute : " + e.toString());
            throw e;
        } finally  {
            if (debug) logger.log(Logger.DEBUG, "disconnecting...");
            disconnect();
            if (debug) logger.log(Logger.DEBUG, "disconnected.");
        }
    }

    public static void main (String args[]) throws Exception {
        SshExec sshExec = new SshExec();
        if (args.length == 0) {
            // no command line option : provide a default usage message
            sshExec.usage();
            return;
        }
        sshExec.getOpt(args);
        int loop = 1;
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            if ("-prop".equals(args[i]) && i < args.length-1) {
                i++;
                BeanProperties.setProperties(args[i], sshExec, false);
            } else if ("-c".equals(args[i]) && i < args.length-1) {
                i++;
                sshExec.setCommand(args[i]);
            } else if ("-C".equals(args[i]) && i < args.length-1) {
                i++;
                sshExec.setCharset(args[i]);
            } else if ("-os".equals(args[i]) && i < args.length-1) {
                i++;
                sshExec.setRemoteOs(args[i]);
            } else if ("-b".equals(args[i])) {
                sshExec.setSkipEmptyLines(true);
            } else if ("-t".equals(args[i]) && i < args.length-1) {
                i++;
                sshExec.setType(args[i]);
            } else if ("-L".equals(args[i]) && i < args.length-1) {
                i++;
                loop = Integer.parseInt(args[i]);
            } else if ("-Q".equals(args[i])) {
                quiet = true;
            } else if ("-?".equals(args[i])) {
                sshExec.usage();
                return;
            }
        }
        long t0 = System.currentTimeMillis();
        String[] lines;
        for(int x = 1; x <= loop; x++) {
            if (loop > 1) System.out.println("Exec # " +x + " =====================================");
            lines = sshExec.execute();
            if (lines != null) {
                if (quiet) System.err.println(lines.length + " lines returned");
                else {
                    for (int i = 0; i < lines.length; i++) {
                        System.out.println((i+1) +" : " +lines[i]);
                    }
                }
            } else System.err.println("execute returns null :-/");

        }
        // stat
        if (loop > 1) System.err.println(loop + " exec in " + (System.currentTimeMillis()-t0) + " ms.");
    }

    protected void usage() {
        super.usage();
        System.err.println(
                "       <-c command>[-C charset][-os remote_os][-b (skip_empty_lines)]");
    }
}
