/*
 * Generates an SSH key pair with JSch, writing the private key to a chosen file and the public key
 * next to it with ".pub" appended, then reports the key fingerprint. It runs either from the
 * command line, where flags fill the instance fields and generate is called once, or as a Swing
 * window. In the window, radio buttons, a file chooser and text-field listeners update those same
 * fields. The "Générer" button and the menu item both go through actionPerformed, which reads
 * whatever the fields hold at that moment, so every edit must already have reached the fields.
 * Only the file name is checked before generating.
 */
package zenvizo.tools;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.StringUtility;

public class Genkey implements ActionListener
{
	/**
	 * Window built by gui(); it stays null in command-line mode and is the parent of the file
	 * chooser and the message boxes.
	 */
	JFrame frame;
	int width=600;
	int height=250;
  
  /**
   * Key type handed to KeyPair.genKeyPair, switched between KeyPair.RSA and KeyPair.DSA by the
   * -rsa/-dsa flags or the radio buttons.
   */
  int type=2; //RSA
  /**
   * Base path for both output files; it has no default and is the only value actionPerformed
   * requires.
   */
  String filename;
  String comment;
  String passphrase;
  
  /** 
   * Generate an RSA or DSA keypair. 
   * @return String the fingerprint if generation successfull
   */
  public static String generate(int type,String filename,String passphrase, String comment) throws Exception
  {
  	// A null passphrase or comment is replaced by an empty string before being passed to the key
  	// pair.
  	if (passphrase==null) passphrase="";
    if (comment==null) comment="";
		JSch jsch=new JSch();
    KeyPair kpair=KeyPair.genKeyPair(jsch, type);
    kpair.setPassphrase(passphrase);
    // The private key goes to filename as given and the public key to filename plus ".pub", so
    // "/tmp/id" yields "/tmp/id" and "/tmp/id.pub".
    kpair.writePrivateKey(filename);
    kpair.writePublicKey(filename+".pub", comment);
    kpair.dispose();
    return kpair.getFingerPrint();
  }
	
	/**
	 * Flags -f, -p and -c take the next argument, and the i<args.length-1 test makes such a flag
	 * in last position be ignored. Value flags are case-sensitive, while -rsa, -dsa and -gui are
	 * not. Unknown arguments are skipped, and a repeated flag keeps its last value.
	 */
	public static void main(String args[]) throws Exception
	{
		boolean gui=false;
    Genkey gen=new Genkey();
		for(int i=0;i<args.length;i++)
		{
			if ("-f".equals(args[i]) && i<args.length-1)
			{i++;
       gen.setFilename(args[i]);
			} else
				if ("-p".equals(args[i]) && i<args.length-1)
				{i++;
          gen.setPassphrase(args[i]);
				} else
					if ("-c".equals(args[i]) && i<args.length-1)
					{i++;
					   gen.setComment(args[i]);
					} else
                        if ("-rsa".equalsIgnoreCase(args[i]))
                        {
                        	gen.setType(KeyPair.RSA);
                        } else
                            if ("-dsa".equalsIgnoreCase(args[i]))
                            {
                            	gen.setType(KeyPair.DSA);
                            } else
                                if ("-gui".equalsIgnoreCase(args[i]))
 			     	                       	gui=true;
		}

		// With -gui, the parsed values only prefill the window; otherwise generation runs at once
		// and the fingerprint is printed on standard error.
		if (gui) gen.gui();
		else
		{
			String fingerPrint=generate(gen.getType(),gen.getFilename(),gen.getPassphrase(),gen.getComment());
			  System.err.println("fingerPrint="+fingerPrint);
		}
		
	}

    public void gui()
    {
        try
        {
            // The look and feel is set before any component is created so the components use it;
            // if the class cannot be loaded, the exception is dropped and the default look stays.
            UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
        }
        catch (Exception e)
        {
        }
        
        frame=new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("RSA/DSA KeyGen utility");
        frame.setContentPane(createRsaDsaPanel());
        frame.setJMenuBar(createMenuBar());
        frame.pack();
        // The fixed 600x250 size replaces the size computed by pack().
        frame.setSize(width,height);
        UIFactory.CenterDialog(null,frame);
        frame.setVisible(true);
    }

    /** Creates panel  */
    public JPanel createRsaDsaPanel()
    {
        // Rows are filled left to right; changeLine() starts the next row and terminate() finishes
        // the layout before the grid is embedded.
        JBGridLayoutPanel jp=new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
        
        jp.addLabel("Type",true);
        ButtonGroup grp=new ButtonGroup();
        JPanel ps=new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] sec={"RSA","DSA"};
        for (int i=0;i<sec.length;i++)
        {
            boolean b=false;
            JRadioButton btn=UIFactory.CreateRadioButton(sec[i],b);
            btn.setActionCommand(sec[i]);
            // The first button (RSA) starts selected; type changes only when a button actually
            // fires.
            if (i==0) btn.setSelected(true);
            btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The action command set just above tells which button fired and maps it to
                    // the matching KeyPair constant.
                    if ("RSA".equals(e.getActionCommand())) type=KeyPair.RSA;
                    else
                        if ("DSA".equals(e.getActionCommand())) type=KeyPair.DSA;
                }
            });
            grp.add(btn);
            ps.add(btn);
        }
        jp.addRightComponent(ps,2,1);
        jp.changeLine();
        
        jp.addLabel("Fichier",true);
        // The field is read-only, so the chooser below is the only way the window changes
        // filename, which keeps field and value in step.
        final JBTextField fnfld=UIFactory.CreateJBTextField(0,filename==null ? "" : filename,30);
        fnfld.setEditable(false);
        jp.add(fnfld);
        JButton bt=new JButton("choisir");
        bt.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser jfc=new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier");
                if (jfc.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION)
                {
                    // The absolute path becomes the base for both the private and the ".pub" file.
                    filename=jfc.getSelectedFile().getAbsolutePath();
                    fnfld.setText(filename);
                }
            }
            
        });
        jp.add(bt,true);
        jp.changeLine();
        
        jp.addLabel("Pass phrase",true);
        final JBTextField fld=UIFactory.CreateJBTextField(0,passphrase!=null ? passphrase : "",40);
        // Each edit is copied straight into passphrase, so actionPerformed needs no read of the
        // field.
        fld.getDocument().addDocumentListener(new DocumentAdapter("passphrase"));
        jp.addRightComponent(fld,2,1);
        jp.changeLine();
        
        jp.addLabel("Commentaire",true);
        final JBTextField cfld=UIFactory.CreateJBTextField(0,comment!=null ? comment : "",40);
        cfld.getDocument().addDocumentListener(new DocumentAdapter("comment"));
        jp.addRightComponent(cfld,2,1);
        jp.changeLine();
        
        jp.terminate();
        JPanel panel=new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(jp,"Center");
        
        // bt is reused for the generate button, and this instance is its listener.
        bt=new JButton("Générer");
        bt.addActionListener(this);
        JPanel p1=new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p1.add(bt);
        panel.add(p1,"South");
        
        return panel;
    }
  
  private JMenuBar createMenuBar()
  {
    JMenuBar mb=new JMenuBar();
    JMenu menu=new JMenu("Fichier");
    JMenuItem item;
    item=new JMenuItem("Générer");
    // actionPerformed does not look at the action command, so this item and the button behave the
    // same.
    item.setActionCommand("generate"); 
    item.addActionListener(this);
    menu.add(item);
    menu.addSeparator();
    item=new JMenuItem("Quitter");
    item.setActionCommand("exit");
    item.addActionListener(new ActionListener()
    {
    	public void actionPerformed(ActionEvent e)
        {
    		System.exit(0);
    	}});
    
    menu.add(item);
    mb.add(menu);
    return mb;
  }

/**
 * An empty filename shows an alert and returns without generating. On success, the two file paths
 * and the fingerprint are listed in a message box. Any exception from generate is shown in an
 * exception box, so the window stays open either way.
 */
public void actionPerformed(ActionEvent e)
{
	if (StringUtility.isEmpty(filename))
	{
		UIFactory.AlertBox(frame," Impossible de générer une clé "+(type==KeyPair.RSA ? "RSA" : "DSA"),"Vous devez définir un fichier de sortie");
		return;
	}
	try
	{
	  String fingerPrint=generate(type,filename,passphrase,comment);
	  String[] msg=new String[3];
	  msg[0]="Fichier de la clé privée : "+filename;
	  msg[1]="Fichier de la clé public : "+filename+".pub";
	  msg[2]="Finger print : "+fingerPrint;
	  UIFactory.WarningBox(frame," Clé "+(type==KeyPair.RSA ? "RSA" : "DSA")+ " générée ",msg);
	} catch (Exception e2)
	{
		UIFactory.ExceptionBox(frame,"Erreur lors de la génération des clés","Les clés n'ont pu être générées",e2);
	}

}
  
/**
 * As a non-static inner class, it writes the enclosing instance's fields; field selects
 * "passphrase" or "comment", and any other name is ignored.
 */
class DocumentAdapter implements DocumentListener
{
	String field;
	public DocumentAdapter(String field)
	{
        this.field=field;
	
	}
	
  public void insertUpdate(DocumentEvent e)
  {
    update(e);
  }
  
  public void removeUpdate(DocumentEvent e)
  {
    update(e);
  }
  
  public void changedUpdate(DocumentEvent e)
  {
    update(e);
  }

  /**
   * The whole document text is read on every insert, removal or attribute change, so the target
   * field always holds the full current text. If getText fails, the previous value is kept.
   */
  private void update(DocumentEvent e)
  {
    try
    {
      Document doc=e.getDocument();
      String str= new String(doc.getText(0, doc.getLength()));
      if ("passphrase".equals(field)) passphrase=str;
      else if ("comment".equals(field)) comment=str;
    } catch (Exception e1)
    {
    }
  }
} // end class

  /**
   * Accessors used by main to pass the parsed flags to generate.
   */
  public int getType()
  {
      return type;
  }
  public void setType(int type)
  {
      this.type=type;
  }
  public String getFilename()
  {
      return filename;
  }
  public void setFilename(String filename)
  {
      this.filename=filename;
  }
  public String getComment()
  {
      return comment;
  }
  public void setComment(String comment)
  {
      this.comment=comment;
  }
  public String getPassphrase()
  {
      return passphrase;
  }
  public void setPassphrase(String passphrase)
  {
      this.passphrase=passphrase;
  }  
  
}
