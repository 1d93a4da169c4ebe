package zenvizo.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * Echo Server Connection Thread
 */
class SrvConnection extends Thread {

    Socket socket;
    TcpServer srv;
    String thName;

    SrvConnection(TcpServer srv, Socket s, String name) {
        this.srv = srv;
        this.socket = s;
        thName = name;
    }

    public void run() {
        try {
            Thread.currentThread().setName(thName);
        } catch (Exception e) {
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String s = "";
            // Later passes answer the line that the loop read at the end of the previous one.
            for (boolean first = true;; first = false) {
                if (!srv.noread && first) {
                    s = read(in);
                    if (s == null) {
                        throw new IOException("read null");
                    }
                    if (srv.debug) {
                        srv.log("read " + (s != null ? s.length() : 0) + " bytes message");
                    }
                }
                String answer = "";
                if (!StringUtility.isEmpty(srv.file)) {
                    try {
                        answer = FileContent.getContentAsString(StringUtility.parseSystemProperty(srv.file));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (!StringUtility.isEmpty(srv.exec)) {
                    try {
                        ProcessBuilder launcher = new ProcessBuilder();
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(srv.exec);
                        if (!StringUtility.isEmpty(srv.parameters)) {
                            String []t = StringUtility.toArray(srv.parameters, ",", true);
                            for (int i = 0; i < t.length; i++) {
                                if ("$1".equals(t[i])) {
                                    t[i] = s;
                                }
                                list.add(t[i]);
                            }
                        }
                        launcher.command(list.toArray(new String[list.size()]));
                        launcher.redirectErrorStream(true);
                        Process process = launcher.start();
                        InputStreamReader isr = new InputStreamReader(process.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(line);
                        }
                        process.waitFor();
                        answer = sb.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (srv.date) {
                    Date date = new Date();
                    boolean formatted = false;
                    if (s.length() > 0) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(s);
                            answer = sdf.format(date);
                            formatted = true;
                        } catch (Exception e) {
                        }
                    }
                    if (!formatted) {
                        if (!StringUtility.isEmpty(srv.parameters)) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat(srv.parameters);
                                answer = sdf.format(date);
                            } catch (Exception e) {
                                answer = date.toString();
                            }
                        } else {
                            answer = date.toString();
                        }
                    }
                } else if (srv.echo) {
                    answer = s;
                }
                if (srv.timeout > 0) {
                    if (srv.debug) {
                        srv.log("wait for " + srv.timeout + " ms before answering");
                    }
                    try {
                        Thread.currentThread().sleep(srv.timeout);
                    } catch (Exception e) {
                    }
                }
                String msg = answer;
                int sz = 0;
                sz = msg.length();
                if (!StringUtility.isEmpty(srv.header)) {
                    msg = srv.header + msg;
                    sz = msg.length();
                }
                if (!StringUtility.isEmpty(srv.footer)) {
                    msg = msg + srv.footer;
                    sz = msg.length();
                }
                write(out, msg);
                if (srv.debug) {
                    srv.log("wrote " + sz + " bytes message");
                }
                if (srv.pause > 0) {
                    if (srv.debug) {
                        srv.log("wait for " + srv.pause + " ms after answering");
                    }
                    try {
                        Thread.currentThread().sleep(srv.pause);
                    } catch (Exception e) {
                    }
                }
                if (srv.loop) {
                    s = read(in);
                    if (s != null) {
                        s = s.trim();
                    }
                    if (srv.debug) {
                        srv.log("read " + (s != null ? s.length() : 0) + " bytes message");
                    }
                    if (s == null || "bye".equalsIgnoreCase(s) || "quit".equalsIgnoreCase(s) || "exit".equalsIgnoreCase(s)) {
                        break;
                    }
                }
                if (!srv.loop) {
                    break;
                }
            }
            if (srv.loop) {
                if (srv.debug) {
                    srv.log("service ended");
                }
            }
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    private void write(PrintWriter out, String message) throws IOException {
        if (srv.debug) {
            String s = message;
            if (!srv.verbose && s.length() > 20) {
                s = s.substring(0, 20) + "(...)";
            }
            srv.log("--> " + message.length() + " bytes [" + s + "]");
        }
        out.print(message);
        out.flush();
    }

    private String read(BufferedReader in) throws IOException {
        String inputLine = in.readLine();
        if (srv.debug) {
            String s = inputLine;
            if (!srv.verbose && s != null && s.length() > 20) {
                s = s.substring(0, 20) + "(...)";
            }
            srv.log("<-- " + (inputLine != null ? inputLine.length() + " bytes " : "") + "[" + s + "]");
        }
        return inputLine;
    }

}
