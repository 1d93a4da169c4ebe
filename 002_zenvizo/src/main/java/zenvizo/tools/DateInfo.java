/*
 * Command-line converter between epoch milliseconds and date text, using SimpleDateFormat in the
 * default time zone. Way 1 formats a millisecond value, and way 2 parses a date string and prints
 * its milliseconds. main fills the three fields from -d, -f and -w, then calls process once.
 */
package zenvizo.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Title: java date give basics</p>
 **/

public class DateInfo {
  /**
   * Selects the direction; any value other than 1 or 2 only prints an unsupported message.
   */
  int way=1;
  String date;
  String format="yyyy/MM/dd HH:mm:ss";
  public void setDate(String s) {
    this.date = s;
  }
  public void setFormat(String s) {
    this.format = s;
  }
  public void setWay(int i) {
    this.way = i;
  }

  public static void main(String[] args) throws Exception {
    DateInfo date = new DateInfo();
    for (int i = 0; i < args.length; i++) {
      if ("-d".equals(args[i]) && (i < (args.length - 1))) {
        date.setDate(args[++i]);
      }
      else if ("-f".equals(args[i]) && (i < (args.length - 1))) {
        date.setFormat(args[++i]);
      }
      else if ("-w".equals(args[i]) && (i < (args.length - 1))) {
        date.setWay(Integer.parseInt(args[++i]));
      }
      else if ("-?".equals(args[i])) {
        System.err.println("usage: Date -d date [-f format][-w 1|2");
        System.err.println("\t-w 1 => converts long to date using format (default)");
        System.err.println("\t-w 2 => converts date to long using format");
        return;
      }
    }

    date.process();
  }

  public void process() throws Exception {
    if (way == 1) {
      // date must hold a decimal long here; null or non-numeric text makes Long.parseLong throw
      // NumberFormatException.
      long t = Long.parseLong(date);
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      System.out.println(sdf.format(new Date(t)));
    } else if (way == 2) {
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      // The text must match format; SimpleDateFormat.parse throws ParseException otherwise.
      Date d = sdf.parse(date);
      System.out.println(d.getTime());
    } else {
      System.err.println("way=" + way + " : operation not supported");
    }
  }
}
