/*
 * Sends one SMS through the Primotexto client library. sendSms sets the API key, optionally
 * reduces the text to ASCII, re-decodes it, and sends a PTMessage built from this sender's
 * settings; the reply's string form is kept in response. main configures a sender from a
 * properties file, command-line flags or both, then sends a single message.
 */
package zenvizo.tools;

import com.primotexto.Authentication.AuthenticationManager;
import com.primotexto.Messages.MessagesManager;
import com.primotexto.Messages.PTMessage;
import com.primotexto.Messages.PTMessageResponse;

import java.io.FileInputStream;
import java.util.Properties;

import zenvizo.server.SmsSender;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * SMS sender using the Primotexto API.
 */
public class SmsPrimotexto
    implements SmsSender {

    String apiKey;
    /**
     * Defaults for message type, category and campaign name, each replaceable through its setter.
     */
    String type = "notification";
    String category = "codeConfirmation";
    String campaignName = "Code de confirmation";
    String sender;
    String response;
    /**
     * When true, sendSms passes the text through StringUtility.toAscii before the charset step.
     */
    boolean ascii;
    public String getApiKey() {
        return apiKey;
    }
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public String getCampaignName() {
        return campaignName;
    }
    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }
    public String getSender() {
        return sender;
    }
    public void setSender(String sender) {
        this.sender = sender;
    }
    public boolean isAscii() {
        return ascii;
    }
    public void setAscii(boolean ascii) {
        this.ascii = ascii;
    }
    public String getResponse() {
        return response;
    }

    public void sendSms(String phoneNumber, String message) throws Exception {
        // The key is set through a static method of the authentication class before every send,
        // rather than carried on the message.
        AuthenticationManager.setApiKey(apiKey);
        if (ascii) { message=StringUtility.toAscii(message); }
        // Re-decode the UTF-8 bytes with the platform charset
        message=new String(message.getBytes("UTF-8"));
        PTMessage msg = new PTMessage();
        msg.setType(type);
        msg.setNumber(phoneNumber);
        msg.setMessage(message);
        msg.setSender(sender);
        msg.setCategory(category);
        msg.setCampaignName(campaignName);
        // The reply's toString is kept for getResponse; an exception from the send propagates and
        // leaves the previous response in place.
        PTMessageResponse resp = MessagesManager.messagesSend(msg);
        this.response=resp.toString();
    }

    public static void main(String[] args) throws Exception {
        SmsPrimotexto sms = new SmsPrimotexto();
        String receivers=null;
        String message=null;
        // Arguments are handled in order, so a flag after -prop overrides the file's value and a
        // later -prop overrides earlier flags. Only receivers and message are read from the file
        // here; the whole file also goes to BeanProperties.setProperties with this sender.
        for (int i = 0; i < args.length; i++) {
            if ("-prop".equals(args[i]) && i < args.length - 1) {
                Properties p=new Properties();
                p.load(new FileInputStream(args[++i]));
                BeanProperties.setProperties(p, sms, false);
                if (p.getProperty("receivers")!=null) {receivers=p.getProperty("receivers");}
                if (p.getProperty("message")!=null) {message=p.getProperty("message");}
            } else if ("-k".equals(args[i]) && i < args.length - 1) {
                sms.setApiKey(args[++i]);
            } else if ("-s".equals(args[i]) && i < args.length - 1) {
                sms.setSender(args[++i]);
            } else if ("-a".equals(args[i])) {
                sms.setAscii(true);
            } else if ("-t".equals(args[i]) && i < args.length - 1) {
                receivers=args[++i];
            } else if ("-m".equals(args[i]) && i < args.length - 1) {
                message=args[++i];
            }
        }
        // receivers is passed as the single phone number, and it stays null if neither -t nor the
        // file supplied it.
        sms.sendSms(receivers, message);
        System.out.println("response="+sms.getResponse());
    }

}
