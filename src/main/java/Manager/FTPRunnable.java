/*
 * Stop control shared by FTP workers.
 */
package Manager;

public interface FTPRunnable {
    public void stop();
    public boolean triedToStop();
}
