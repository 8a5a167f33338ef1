package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPClientFactory;
import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileStatistics;
import com.enterprisedt.net.ftp.internal.EventAggregator;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Pool of ftp connections
 *
 */
public class FTPConnectionPool {

   /**
    * Log object
    */
   private static Logger log =
      Logger.getLogger("FTPConnectionPool");

   /** ID number of the most recently created connection */
   protected static int id = 0;

   /**
    * Initial connection parameters
    */
   protected SecureConnectionContext initialContext; 
   
   /** Pool of free connections */
   protected Vector freeConnections = new Vector();
   
   /** Pool of busy connections */
   protected Vector busyConnections = new Vector();
   
   /** Statistics aggregator  */
   protected FileStatistics stats = new FileStatistics();
   
   /** User-supplied event listener (optional) */
   protected EventListener listener;
   
   /**
    * Initial pool size - defaults to 1
    */
   protected int initialPoolSize = 1;
   
   /**
    * Maximum pool size - defaults to 3
    */
   protected int maxPoolSize = 3;
   
   /** Has the pool been shutdown yet? */
   private boolean shutDown = false;
   

   /**
    * Create pool with default initial and max sizes
    * 
    * @param initialContext initial context for all connections
    */
   public FTPConnectionPool(SecureConnectionContext initialContext) {
      // Same defaults as the field initialisers: one connection at startup, at most three.
      this(initialContext, 1, 3);
   }

   /**
    * Create pool with given initial and max sizes
    * 
    * @param initialContext initial context for all connections
    * @param initialPoolSize number of connections to create on startup
    * @param maxPoolSize maximum size of pool
    */
   public FTPConnectionPool(
      SecureConnectionContext initialContext, int initialPoolSize, int maxPoolSize) {
      // Neither size is checked here. A maxPoolSize of zero or less means getConnection never asks
      // the caller to create a connection; it only waits for one to be freed.
      this.initialContext = initialContext;
      this.maxPoolSize = maxPoolSize;
      this.initialPoolSize = initialPoolSize;
   }
   
   /**
    * Retrieve the listener
    * 
    * @return the listener
    */
   public synchronized EventListener getListener() {
      return listener;
   }

   /**
    * Sets the listener that will be informed of all monitorable events
    * (e.g. transfer start/end/byte count)
    * 
    * @param listener user-supplied listener
    */
   public synchronized void setListener(EventListener listener) {
      this.listener = listener;
      
      // pass on to all free connections
      for (Enumeration e = freeConnections.elements(); e.hasMoreElements();) {
         // Only free connections are updated here. A busy connection picks up the listener in
         // freeConnection, and only if it has none yet.
         configureListener((FTPConnection)e.nextElement(), listener);
      }
   }
   
   /**
    * Each connection gets its own aggregator tagged with its client id, so events can be told
    * apart per connection. Only FTPClient instances receive the message listener; other clients
    * get just conn.setListener.
    */
   private void configureListener(FTPConnection conn, EventListener listener) {
      conn.setListener(listener);
      FTPClientInterface client = conn.getClient();
      
      // aggregate will call all the listeners
      EventAggregator aggregator = new EventAggregator(listener);
      aggregator.setConnId(client.getId());
      
      // attach to the FTP connection
      if (client instanceof FTPClient) {
         ((FTPClient)client).setMessageListener(aggregator);
      }
   }

   /**
    * Set the context - this will be used for any subsequently created
    * connections
    * 
    * @param context the new context
    * @see #createConnection()
    */
   public synchronized void setConnectionContext(SecureConnectionContext context) {
      this.initialContext = context;
   }
   
   /**
    * Create a new FTP connection instance and add it to the busy
    * connections.
    * 
    * @return new FTP connection
    * @throws FTPException if the client cannot be created
    * @throws IOException if an I/O error occurs
    */   
   public synchronized FTPConnection createConnection() 
      throws FTPException, IOException {
      
      // create client
      ProFTPClientInterface client =  createClientInstance();
            
      // add to statistics aggregator
      stats.addClient(client);

      FTPConnection conn = null;

      // clone the context
      SecureConnectionContext ctx = null;
      // Each connection gets a private copy of the context. Changing the pool's context later, or
      // replacing it with setConnectionContext, does not affect connections already created.
      synchronized(this.initialContext)
      {
         ctx = (SecureConnectionContext)this.initialContext.clone();
      }      
      
      conn = new FTPConnection(client, ctx);
      
      // increment ID; the counter is shared by all pools
      int connId;
      synchronized (FTPConnectionPool.class) {
         connId = ++id;
      }

      // id for file transfer logging
      client.setId(Integer.toString(connId));
   
      // if set, register listener with connection
      if (listener != null) {
         // The client id was set just above, so the aggregator is tagged with this connection's
         // number. Swapping the two steps would tag it with the previous id.
         configureListener(conn, listener);
      }
      log.debug("Created connection #" + client.getId());
      
      // when a connection is created, we add it as busy
      this.busyConnections.addElement(conn);
      
      // The new connection already counts as busy and toward maxPoolSize. The caller must hand it
      // back through freeConnection or clearConnection.
      return conn;
   }
   
   /**
    * Return a pro client instance for the given protocol. Allows
    * subclasses to control the creation.
    * 
    * @return the new client
    */
   protected synchronized ProFTPClientInterface createClientInstance() throws FTPException {
      // Protocol and validation flag are read from whatever context is current when this is
      // called.
      return FTPClientFactory.createClient(
            initialContext.getProtocol(), 
            initialContext.isServerValidationEnabled());
   }
   
   /**
    * Return file transfer statistics
    *
    * @return statistics of all file transfers
    */
   public FileStatistics getStatistics() {
      // Not synchronized. Every caller gets the same aggregator that all created clients were
      // added to.
      return stats;
   }

   /**
    * Get the time at which any of the connections were last used. When this 
    * instance is shared, it is possible at a given instant that no connections
    * are free, in which case we return now.
    * @return the last time a connection was used, 0 if not
    */
   public synchronized long getLastUsedTime() {
      // any busy connection implies current time
      if (busyConnections.size() > 0)
         return System.currentTimeMillis();
      
      // otherwise scan for latest time
      long latest = 0; 
      // With no busy connections, this returns the latest time among free ones. Free connections
      // last used at 1000 and 2500 give 2500. An empty pool gives 0.
      for (int i = 0; i < freeConnections.size(); i++) {
         FTPConnection conn = (FTPConnection)freeConnections.elementAt(i);
         if (conn.getLastUsedTime() > latest)
            latest = conn.getLastUsedTime();
      }
      return latest;
   }
   
   /**
    * Get a connection from the pool - may block. If all connections are currently
    * busy, then we wait the timeout for a connection to be freed. If none is,
    * then a ConnectionException is thrown.
    * 
    * @return a free connection, or null if none is free and the pool
    *         may grow, so that a new connection should be created
    * @throws ConnectionException 
    */
   public synchronized FTPConnection getConnection() throws ConnectionException {
      if (shutDown) {
         String msg = "FTPConnectionPool has shut down - cannot obtain connection";
         log.error(msg);
         throw new ConnectionException(msg);
      }
      
      // if no free, and we have another spare, use null to create another
      if (freeConnections.isEmpty() && 
          getCurrentPoolSize() < maxPoolSize) {
         log.debug("No free connections - create a new connection (" + 
                    getCurrentPoolSize() + 
                    " conn(s) <" + 
                    maxPoolSize + 
                    " max)");
         return null;
      }

      // otherwise wait for a connection to be freed
      long start = System.currentTimeMillis();
      
      // loop is necessary because there may be multiple threads waiting 
      // for a free connection
      while (!shutDown) {
         // if there are free connections, use it
         try {
            log.debug("Waiting for a free connection ...");
            // Waiting releases the monitor so freeConnection can run. The one-second wait means
            // the timeout is checked even if no notify arrives.
            this.wait(1000);
            if (this.freeConnections.isEmpty()) {
               // otherwise check elapsed time
               long now = System.currentTimeMillis();
               
               // The timeout is compared in milliseconds against elapsed time. With 5000 it fails
               // on the first wake-up after five seconds have passed, so up to about a second
               // late.
               if (now - start > this.initialContext.getTimeout()) {
                  String msg = "Failed to obtain free connection - timed out";
                  log.error(msg);
                  throw new ConnectionException(msg);
               }
               // wait again
               continue;
            }
            log.debug("Connection now free!");
            break;   
         }
         catch (InterruptedException e) {
            String msg = "Interrupted while waiting for a free connection";
            log.error(msg, e);
            throw new ConnectionException(msg);
         }
      }
      if (shutDown) {
         String msg = "FTPConnectionPool has shut down - cannot obtain connection";
         log.error(msg);
         throw new ConnectionException(msg);
      }
      // freeConnection appends to the end, so the connection taking the head is the one that has
      // been free longest.
      FTPConnection conn = (FTPConnection)this.freeConnections.elementAt(0);
      this.freeConnections.removeElementAt(0);
      this.busyConnections.addElement(conn);
      
      log.debug("Got a free connection: " + conn.toString() + 
               "(" + this.freeConnections.size() + " left)");
      return conn;
   }
   
   /**
    * Get a free connection from the connection pool, if available.
    * 
    * @return an unused connection, or null if none is free
    */
   public synchronized FTPConnection getFreeConnection() 
      throws ConnectionException {
      
      if (shutDown) {
         String msg = "FTPConnectionPool has shut down - cannot obtain connection";
         log.error(msg);
         throw new ConnectionException(msg);
      }
      // Unlike getConnection, this never blocks. Here null means only that nothing is free, not
      // that a connection should be created.
      if (!freeConnections.isEmpty()) {
         FTPConnection conn = (FTPConnection)freeConnections.elementAt(0);
         freeConnections.removeElementAt(0);
         busyConnections.addElement(conn);
         return conn;
      }
      return null;
   }
   
   /**
    * Get all the spare connections and remove them from the free
    * connections. Subclasses should only call this if they are sure
    * that all the waiting clients are dealt with, otherwise they may
    * be blocked until they time out.
    * 
    * @return array of all the waiting connections
    */
   public synchronized FTPConnection[] getAllFreeConnections() {
      // Drained connections end up in neither list. They no longer count toward the pool size, are
      // not closed by disconnect, and belong to the caller.
      FTPConnection[] conns = new FTPConnection[freeConnections.size()];
      conns = (FTPConnection[])freeConnections.toArray(conns);
      freeConnections.clear();
      return conns;
   }

   
   /**
    * Remove the connection from the pool. The connection is closed and,
    * unlike {@link #freeConnection(FTPConnection)}, not returned to
    * the free pool.
    * 
    * @param conn broken connection
    */
   public synchronized void clearConnection(FTPConnection conn) {
      // it should be in the busy connections list, but we shouldn't really care
      busyConnections.remove(conn);
      
      // doesn't really make sense but I suppose it could
      freeConnections.remove(conn);
      
      // safely close the connection
      if (conn.getClient().connected()) {
         // quitImmediately is used rather than quit, and any failure is only logged. The
         // connection is dropped from the pool either way.
         try {
            conn.getClient().quitImmediately();
         } catch (Exception e) {
            log.warn("Failed to shutdown connection", e);
         }
      }
      
      log.debug("Cleared connection " + conn.toString());
   }
   
   /**
    * Mark the connection as fresh by setting its last used time to now.
    * 
    * @param conn fresh connection
    */
   public void markConnectionAsFresh(FTPConnection conn) {
      // Not synchronized. The new time is what getLastUsedTime reports once the connection is
      // free.
      conn.setLastUsedTime(System.currentTimeMillis());
   }

   /**
    * Return the connection to the pool, placing it into the list of spares.
    * If the pool has been shut down, the connection is closed instead.
    * 
    * @param conn returning connection
    */
   public synchronized void freeConnection(FTPConnection conn) {
      // remove this from used
      busyConnections.removeElement(conn);
      
      // if the manager has shutdown the pool, then close the connection
      if (shutDown) {
         // After shutdown a returned connection is closed, not pooled. A graceful quit is tried
         // first, then quitImmediately, with errors from the second ignored.
         try
         {
            conn.getClient().quit();
         }
         catch (Exception ex)
         {
            log.warn("Failed to cleanly close connection " + conn.toString(), ex);
            try {
               conn.getClient().quitImmediately();
            } catch (Exception ignore) {}
         }
      
      }
      else {
         // otherwise add to free connections
         this.freeConnections.addElement(conn);
        
         // make sure attached event listener is set, just in case.
         if (listener != null && conn.getListener() == null) {
            // Covers connections created before a listener was set, since setListener only reached
            // the free ones.
            configureListener(conn, listener);
         }
      }
      
      // an empty pool is no longer connected
      if (this.freeConnections.size() + this.busyConnections.size() == 0) {
         // Once the last connection is gone, the shared context is marked not connected, so
         // isConnected returns false.
         log.warn("No connections left in pool");
         this.initialContext.setConnected(false);
      }
      // in case any blocked threads are waiting in getConnection()
      this.notifyAll();
   }
   
   /**
    * Has the manager been shutdown
    * @return true if shut down
    */
   public synchronized boolean isShutdown() {
      return shutDown;
   }
   
   /**
    * Disconnect all connections from the pool. This is called by
    * {@link #shutdown(boolean)} to gracefully close the connections.
    * 
    * @param immediate  if TRUE, busy connections are also closed using 
    *                   FTPClient.quitImmediately(). Otherwise, they are
    *                   only removed from the pool.
    */
   public synchronized void disconnect(boolean immediate) {
      // close all free connections now
      log.debug("disconnect() - closing free connections");
      // Free connections get a graceful quit. They are removed below even if the quit fails.
      for (Enumeration e = freeConnections.elements(); e.hasMoreElements();) {
         FTPConnection conn = (FTPConnection)e.nextElement();
         if (conn.getClient().connected()) {
            try {
               conn.getClient().quit();
            } catch (Exception ex) {
               log.warn("Failed to cleanly close connection", ex);
            }
         }

      }
      freeConnections.removeAllElements();
      
      // if immediate we close those in busy list now
      if (immediate) {
         log.debug("disconnect() - closing busy connections");
         // Without immediate, busy connections stay open. They are only dropped from the list.
         for (Enumeration e = busyConnections.elements(); e.hasMoreElements();) {
            FTPConnection conn = (FTPConnection)e.nextElement();
            if (conn.getClient().connected()) {
               try {
                  conn.getClient().quitImmediately();
               } catch (Exception ex) {
                  log.warn("Failed to cleanly close connection", ex);
               }
            }

         }
      }
      // The busy list is cleared in both cases. A connection returned later is then only re-pooled
      // if the pool was not shut down.
      busyConnections.removeAllElements();
      initialContext.setConnected(false);
      
      // just in case there were blocked threads waiting in getConnection()
      log.debug("disconnect() completed - notifying waiting threads");
      // Waiters in getConnection exit only if shutDown is set. After a plain disconnect they keep
      // waiting until timeout or a new free connection.
      this.notifyAll();
   }
   
   /**
    * Has the manager been started yet?
    * 
    * @return true if the initial connection has successfully completed
    */
   public synchronized boolean isConnected() {
      return this.initialContext.isConnected();
   }
   
   /**
    * Marks the pool as closed, and also closes any free
    * connections. If there are busy connections, they will
    * be closed when freeConnection() is next called.
    * 
    * @param immediate if true then busy connections are also closed immediately.
    */
   public synchronized void shutdown(boolean immediate) {
      // Set before disconnect, so connections returned afterwards are closed and waiters stop
      // looping.
      shutDown = true;
      disconnect(immediate);
      log.debug("FTPConnectionPool shutdown");
   }

   /**
    * Get initial context
    * 
    * @return the context
    */
   public synchronized SecureConnectionContext getInitialContext() {
      return initialContext;
   }
   
   /**
    * The maximum pool size of the connection pool
    * 
    * @return the maximum pool size
    */
   public synchronized int getMaxPoolSize() {
      return this.maxPoolSize;
   }
   
   /**
    * The current number of connections in the pool
    * 
    * @return the number of connections, free plus busy
    */
   public synchronized int getCurrentPoolSize() {
      // Connections drained by getAllFreeConnections or removed by clearConnection are not
      // counted.
      return this.freeConnections.size() + this.busyConnections.size();
   }
   
   /**
    * Set the maximum number of connections the pool can have.
    * 
    * @param maxPoolSize the new max size
    */
   public synchronized void setMaxPoolSize(int maxPoolSize) {
      // Lowering the limit closes nothing. It only stops getConnection from asking for new
      // connections.
      this.maxPoolSize = maxPoolSize;
   }
   
   /**
    * Get the number of connections to establish upon start up
    * 
    * @return the initialPoolSize
    */
   public synchronized int getInitialPoolSize() {
      return initialPoolSize;
   }

   /**
    * Set the number of connections to establish upon start up
    * 
    * @param initialPoolSize the initialPoolSize to set
    */
   public synchronized void setInitialPoolSize(int initialPoolSize) {
      // Only stored here. Creating the startup connections is up to the caller.
      this.initialPoolSize = initialPoolSize;
   }
}
