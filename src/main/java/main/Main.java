/*
 * Starts the program. It handles the -debug switch, creates the SWT display, and builds the main
 * shell and the RebusManager that runs the application. It then loops on events until the shell is
 * disposed. Closing the main window is allowed only when isCloseAllowed agrees, and after the loop
 * the manager and display are disposed and the JVM exits.
 */
package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class Main {
	
	public static RebusManager rebusManager;
	
    public static void main(String[] args) {

    	// Params
    	if(args!=null && args.length>0) {
    		for(String s : args) {
    			// With -debug, System.err goes to debug_log.txt in the working directory; if the
    			// file cannot be opened, errors stay on the console.
    			if(s.compareTo("-debug")==0) {
    				// debug to printstream
    				try {
    					PrintStream aPrintStream = new PrintStream(new FileOutputStream(new File("debug_log.txt")));
    					System.setErr(aPrintStream);
    				}catch(Exception e) {}
    			}
    		}
    	}
    	
    	Display display = null;
    	try {
	       display = new Display();
    	}
    	catch (UnsatisfiedLinkError e) {
            // A native library that does not match the running JVM fails here; Swing shows the
            // message because no SWT display exists.
            System.out.println("Error while running");
            System.out.println(e.getMessage());
            e.printStackTrace();
            
    		String message = "Incompatible Java found. \nIf you installed Farminizer for 64bit Java please download and install the \nFarminizer version for 32bit (even if you have a 64bit OS!) and the other way round.";
            JOptionPane.showMessageDialog (null, message, "Error", JOptionPane.WARNING_MESSAGE);
            return;            
		} catch (Exception e) {
            System.out.println("Error while running2");
            System.out.println(e.getMessage());
            e.printStackTrace();
            
            String message = e.getMessage();
            JOptionPane.showMessageDialog (null, message, "Error", JOptionPane.WARNING_MESSAGE);
            return;
		}
       
       final Shell shell = new Shell(display);
       shell.addListener(SWT.Close, new Listener() {
           public void handleEvent(Event e) {
           	  // Before the manager exists, the close is not vetoed.
           	  if(rebusManager!=null)
                   e.doit = rebusManager.isCloseAllowed();
           }
       });
       
       // initProxyServer runs before init, and startUp only after the shell has been opened.
       rebusManager = new RebusManager(shell);
       rebusManager.initProxyServer();
       rebusManager.init();
       
       Test.test();
       
       // Opened only if the calls above have not already disposed the shell.
       if (!shell.isDisposed())
    	   shell.open();
       
       rebusManager.startUp();
       
       while (!shell.isDisposed()) {
           if (!display.readAndDispatch()) display.sleep();
       }
       
       rebusManager.dispose();
       display.dispose();
       // exit(0) ends the process even if other non-daemon threads are still running.
       System.exit(0);
    }
    

}
