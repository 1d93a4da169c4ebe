package zenvizo.tools;

import org.jivesoftware.smack.Chat;

/**
 * Holds a Smack chat together with a per-chat level and two flags. All of them are plain fields
 * without synchronization.
 */
public class XmppChat {
  int level;
  Chat chat;
  boolean autoEnabled, enable;

  /**
   * Constructeur à partir du chat
   */
  public XmppChat(Chat chat) {
    this.chat = chat;
  }

  /**
   * Renvoie le level
   */
  public int getLevel() {
    return level;
  }

  /**
   * Mémorise le level
   */
  public void setLevel(int level) {
    this.level = level;
  }

  /**
   * Renvoie le chat
   */
  public Chat getChat() {
    return chat;
  }

  /**
   * Mémorise le chat
   */
  public void setChat(Chat chat) {
    this.chat = chat;
  }

  /**
   * Renvoie le enable
   */
  public boolean isEnable() {
    return enable;
  }

  /**
   * Mémorise le enable
   */
  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  /**
   * Renvoie le autoEnabled
   */
  public boolean isAutoEnabled() {
    return autoEnabled;
  }

  /**
   * Mémorise le autoEnabled
   */
  public void setAutoEnabled(boolean autoEnabled) {
    this.autoEnabled = autoEnabled;
  }

  @Override
  public String toString() {
    // Builds the form "name=<participant> level=<n> enable=<b> autoEnabled=<b>", and prints "null"
    // when no chat is set.
    StringBuilder sb = new StringBuilder("name=");
    if (chat != null) {
      sb.append(chat.getParticipant());
    } else {
      sb.append("null");
    }
    sb.append(" level=").append(level);
    sb.append(" enable=").append(enable);
    sb.append(" autoEnabled=").append(autoEnabled);
    return sb.toString();
  }
}
