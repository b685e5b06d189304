/*
 * Keeps one process-wide list of notifications for the user and tells registered
 * PropertyChangeListeners about each addition or removal. A static block loads the per-user
 * configuration. When the file is missing, it creates one whose IgnoreAllRequests flag is set from
 * the platform's OFFLINE feature. It then starts a background initializer and creates the single
 * instance. The initializer fills the list from NotificationsDatabase, reads two Atom feeds, adds
 * entries whose IDs are not yet stored, and prunes stored rows that no loaded feed still lists.
 * When IgnoreAllRequests is true, adding, removing, feed reading and initialization all return
 * early, so the list stays empty.
 */
package com.elbeno.xbrl.notifications;

import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.OEM;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.log4j.Logger;

/**
 * Holds a list of notifications that should be shown to the user. 
 */
public class NotificationServer {
    /**
     * Namespace of the Atom feeds. Each entry is a single notification.
     */
    public static final String atomNS = "http://www.w3.org/2005/Atom";

    /**
     * The web resource that stores the notifications.
     */
    private static final String webNotificationsFileName = "notifications.xml";
    private static Logger log = Logger.getLogger( NotificationServer.class );

    /**
     * Resolved through RSStaticAndUser.getUserPropertiesFileName by both readProperties and
     * saveProperties, so both use the same per-user file.
     */
    private static String configurationFileName = "NotificationsService.properties";

    /**
     * Configuration property; when true, all notification requests are ignored.
     */
    public static final String IGNOREALLREQUESTS = "http://www.reportingstandard.com/NotificationsService/IgnoreAllRequests";
    /**
     * Shared by the static block, the instance methods and the initializer. IGNOREALLREQUESTS is
     * looked up on each call and defaults to false when absent.
     */
    private static Properties props = new Properties();
    /**
     * Add and remove wait on this status before touching the list, so they block until the
     * initializer set up here has run.
     */
    private static final InitializeInThread intializationStatus = new InitializeInThread(
            new NotificationServerInitializer() );

    private static NotificationServer theInstance;
    static {
        if ( log.isDebugEnabled() ) {
            log.debug( "Checking Notification Service" );
        }
        try {
            // Only a missing file reaches the catch below; any other read error is logged inside
            // readProperties and leaves props as loaded so far, without writing defaults.
            readProperties();
        }
        catch ( FileNotFoundException e ) { // no configuration yet: ignore requests only when running offline
            boolean isOffline;
            // Stays "false" when the license check throws, so in that case requests are not
            // ignored.
            String value = "false";

            try {
                // the check if online or offline
                isOffline = Boolean.parseBoolean( Platform.getVerifier().getFeature( "OFFLINE" ) );
                if ( isOffline ) {
                    value = "true";
                }
            }
            catch ( LicenseVerificationException e1 ) {
            }

            // Written to disk so that the next start finds the file and skips this branch.
            props.setProperty( NotificationServer.IGNOREALLREQUESTS, value );
            saveProperties();

        }
        // The initializer is started before theInstance is assigned on the next line.
        intializationStatus.start();
        theInstance = new NotificationServer();
    }

    /**
     * Write the configuration of the NotificationsService into this property file.
     * 
     **/
    private static void saveProperties() {
        String propFile = RSStaticAndUser.getUserPropertiesFileName( configurationFileName );
        File f = new File( propFile );
        // Overwrites the whole file with the current props; a write failure is only logged and the
        // in-memory value still applies.
        try ( FileOutputStream fos = new FileOutputStream( f ) ) {
            props.store( fos, "Notifications service configuration properties" );
        }
        catch ( IOException e ) {
            log.error( "Unrecoverable error writing static notifications service properties", e );
        }
    }

    /**
     * Reads the properties from the properties file for the NotificationService.
     * 
     * @throws FileNotFoundException if the properties file can not be found.
     */
    private static void readProperties() throws FileNotFoundException {
        String propFile = RSStaticAndUser.getUserPropertiesFileName( configurationFileName );
        File f = new File( propFile );
        try ( FileInputStream fis = new FileInputStream( f ) ) {
            props.load( fis );
        }
        catch ( FileNotFoundException e ) {
            // Rethrown so the static block can tell a missing file apart from other I/O errors.
            throw e;
        }
        catch ( IOException e ) {
            log.error( "Unrecoverable error reading notifications service configuration properties", e );
        }
    }

    /**
     * Fired when the notification list is changed.<br>
     * The old value will be <code>null</code> if it was an addition to the list.<br>
     * The new value will be <code>null</code> if it was a removal from the list.<br>
     * <br>
     * The source of the event will be the NotificationServer instance.
     */
    public static final String NOTIFICATIONLIST = "NotificationsList";

    /**
     * Guards notificationsList; the initializer's readNotifications also synchronizes on this same
     * object.
     */
    private Object listLock = new Object();
    private LinkedList<Notification> notificationsList = new LinkedList<>();

    private PropertyChangeSupport pcs = null;

    private NotificationServer() {
        pcs = new PropertyChangeSupport( this );
    }

    public static NotificationServer getInstance() {
        return theInstance;
    }

    public void addNotification( Notification.NotificationType type, String message ) {
        // The null link means getProcessedMessage returns the plain message.
        addNotification( type, message, null );
    }

    public void addNotification( Notification.NotificationType type, String message, String link ) {
        // The three-argument constructor makes the notification VOLATILE, so it is never written
        // to the database.
        Notification notification = new Notification( type, message, link );
        addNotification( notification );
    }

    public void addNotificationsListener( PropertyChangeListener listener ) {
        pcs.addPropertyChangeListener( listener );
    }

    public void removeNotificationsListener( PropertyChangeListener listener ) {
        pcs.removePropertyChangeListener( listener );
    }

    public void addNotification( Notification notification ) {
        if ( Boolean.parseBoolean( props.getProperty( IGNOREALLREQUESTS, "false" ) ) ) {
            return;
        }
        try {
            // An interrupt while waiting is turned into an unchecked RuntimeException, so callers
            // need not handle InterruptedException.
            NotificationServer.intializationStatus.waitInitialization();
        }
        catch ( InterruptedException e ) {
            throw new RuntimeException( "Errors during the notifications initialization", e );
        }
        boolean addFired;
        synchronized ( listLock ) {
            // LinkedList.add always returns true, so the event fires for every accepted
            // notification, duplicates included. PERMANENT ones are saved while the lock is held,
            // keeping list and database in step.
            addFired = notificationsList.add( notification );
            if ( notification.getStorage() == Notification.NotificationStorage.PERMANENT ) {
                // save it in the database
                NotificationsDatabase.getInstance().saveNotification( notification );
            }
        }
        if ( addFired ) {
            // Fired outside the lock; the null old value marks this as an addition.
            pcs.firePropertyChange( new PropertyChangeEvent( NotificationServer.getInstance(), NOTIFICATIONLIST, null,
                    notification ) );
        }
    }

    public void removeNotification( Notification notification ) {
        if ( Boolean.parseBoolean( props.getProperty( IGNOREALLREQUESTS, "false" ) ) ) {
            return;
        }
        try {
            NotificationServer.intializationStatus.waitInitialization();
        }
        catch ( InterruptedException e ) {
            throw new RuntimeException( "Errors during the notifications initialization", e );
        }
        boolean removeFired;
        synchronized ( listLock ) {
            // LinkedList.remove uses Notification.equals, which compares only message and type. It
            // therefore drops the first entry with the same text and severity, which need not be
            // the passed object.
            removeFired = notificationsList.remove( notification );
            // Only a PERMANENT notification that was actually in the list gets a read marker. The
            // database's getNotifications excludes marked IDs, so it is not reloaded on the next
            // start.
            if ( removeFired && notification.getStorage() == Notification.NotificationStorage.PERMANENT ) {
                // store it in the read database
                NotificationsDatabase.getInstance().markAsRead( notification );
            }
        }
        if ( removeFired ) {
            // The null new value marks a removal; nothing fires when no entry matched.
            pcs.firePropertyChange( new PropertyChangeEvent( NotificationServer.getInstance(), NOTIFICATIONLIST,
                    notification, null ) );
        }
    }

    static public XdmNode readNotificationsURL( URL url ) throws IOException, SaxonApiException {
        if ( Boolean.parseBoolean( props.getProperty( IGNOREALLREQUESTS, "false" ) ) ) {
            // Returning null here is tolerated downstream: readNotificationsServer turns a null
            // node into an empty list.
            return null;
        }
        Processor proc = new Processor( false );
        // A linked tree is requested so the underlying node can be a DocumentImpl, whose line
        // numbering is removed below.
        DocumentBuilder builder = XMLTools.newDocumentBuilder( proc, TreeModel.LINKED_TREE, null );
        InputStream is = null;
        try {
            is = url.openStream(); // XXX - Can throw IOExceptions
        }
        catch ( IOException e ) {
            // Any failure to open the URL is rethrown with a message built from the localized
            // format and the original message text.
            throw new IOException( String.format( Messages.getString( "NotificationServer.IOException" ), //$NON-NLS-1$
                    e.getMessage() ) );
        }
        try {
            XdmNode xdmNode = null;
            try {
                xdmNode = builder.build( new StreamSource( is ) );
                NodeInfo underlyingNode = xdmNode.getUnderlyingNode();
                if ( underlyingNode instanceof DocumentImpl ) {
                    XMLTools.removeLineNumbering( (DocumentImpl) underlyingNode );
                }
            }
            catch ( SaxonApiException e ) {
                throw new SaxonApiException( String.format( Messages.getString( "NotificationServer.SaxonApiException" ), //$NON-NLS-1$
                        e.getMessage() ) );
            }
            return xdmNode;
        }
        finally {
            // Runs whether parsing succeeds or throws, so the stream opened above is always
            // closed.
            is.close();
        }
    }

    static public List<Notification> readNotificationsServer( XdmNode xdmNode ) throws SaxonApiException {
        List<Notification> result = new LinkedList<Notification>();
        try {
            // xdmNode may be null if the notifications cannot be read from the web
            if ( xdmNode != null ) {
                XPathCompiler xpc = xdmNode.getProcessor().newXPathCompiler();
                // The empty prefix is bound to the Atom namespace, so unprefixed names such as
                // feed, entry, id and content match Atom elements.
                xpc.declareNamespace( "", atomNS );
                XPathExecutable linkXpath = xpc.compile( "link/@href" );
                XPathExecutable idXpath = xpc.compile( "id" );
                XPathExecutable contentXpath = xpc.compile( "content" );
                // The three per-entry expressions are compiled once and loaded fresh for each
                // entry. This selector walks every entry element under the root feed.
                XPathSelector selector = xpc.compile( "/feed/entry" ).load();
                selector.setContextItem( xdmNode );
                for ( Iterator iterator = selector.iterator(); iterator.hasNext(); ) {
                    XdmItem node = (XdmItem) iterator.next();
                    XPathSelector id_selector = idXpath.load();
                    id_selector.setContextItem( node );
                    XdmItem idItem = id_selector.evaluateSingle();
                    // An entry without an id element is skipped entirely, since the ID is what the
                    // database and the deletion logic key on.
                    if ( idItem != null ) {
                        String id = idItem.getStringValue();

                        String link = null;
                        XPathSelector link_selector = linkXpath.load();
                        link_selector.setContextItem( (XdmNode) node );
                        XdmItem link_item = link_selector.evaluateSingle();
                        if ( link_item != null ) {
                            link = link_item.getStringValue();
                        }
                        XPathSelector notification_selector = contentXpath.load();
                        notification_selector.setContextItem( node );
                        XdmItem notificationItem = notification_selector.evaluateSingle();
                        // An entry without content is skipped. For example, an entry with id X,
                        // link href Y and content Z becomes new Notification(MESSAGE, Z, Y, X),
                        // which is PERMANENT.
                        if ( notificationItem != null ) {
                            String notification = notificationItem.getStringValue();
                            // add it!
                            result.add(
                                    new Notification( Notification.NotificationType.MESSAGE, notification, link, id ) );
                        }
                    }
                }
            }
        }
        catch ( SaxonApiException e ) {
            throw new SaxonApiException( String.format( Messages.getString( "NotificationServer.SaxonApiException" ), //$NON-NLS-1$
                    e.getMessage() ) );
        }
        return result;
    }

    public Notification getLastNotification() {
        Notification result;
        synchronized ( listLock ) {
            // Returns null rather than throwing when the list is empty.
            result = notificationsList.isEmpty() ? null : notificationsList.getLast();
        }
        return result;
    }

    public Collection<Notification> getNotifications() {
        LinkedList<Notification> retval;
        synchronized ( listLock ) {
            // A copy is returned so callers can iterate without the lock and are not affected by
            // later additions or removals.
            retval = new LinkedList<Notification>( notificationsList );
        }
        return retval;
    }

    public int size() {
        int result = 0;
        synchronized ( listLock ) {
            result = notificationsList.size();
        }
        return result;
    }

    public Notification getNotification( int i ) {
        Notification result;
        synchronized ( listLock ) {
            // LinkedList.get throws IndexOutOfBoundsException outside 0 to size()-1, and it walks
            // the list, so each call costs time linear in the index.
            result = notificationsList.get( i );
        }
        return result;
    }

    /**
     * Runs once on the background thread started by the static block: database contents first,
     * then both feeds, then database pruning.
     */
    static private class NotificationServerInitializer implements InitializeInThread.Initializable {

        @Override
        public void initialize() {
            if ( Boolean.parseBoolean( props.getProperty( IGNOREALLREQUESTS, "false" ) ) ) {
                return;
            }

            // first read the notifications from the database
            readNotifications();
            
            // Snapshot of every stored ID, read or not, taken before any feed is read.
            // addNotifications removes each ID that a feed lists and the database already holds,
            // so only IDs absent from every loaded feed remain for deletion. IDs first saved
            // during this run are not in the snapshot.
            Set<String> toBeDeletedIDs = NotificationsDatabase.getInstance().getNotificationIDs();
            
            // read the notifications from the web site
            URL url = null;
            try {

                url = new URL( "http://www.notices.example/notifications/notifications.xml" ); //$NON-NLS-1$
                addNotifications( NotificationServer.readNotificationsServer( NotificationServer
                        .readNotificationsURL( url ) ),
                                  toBeDeletedIDs);
            }
            catch ( Exception e ) {
                // A failed feed becomes a VOLATILE WARNING notification instead of aborting
                // initialization. An empty string stands in for the URL if the URL object was
                // never created.
                NotificationServer.getInstance().addNotification( Notification.NotificationType.WARNING,
                        String.format( Messages.getString( "NotificationServer.Error" ), //$NON-NLS-1$
                                      (url!= null ? url.toString(): ""),
                                      e.getMessage() ) );
            }
            
            try {
                // notifications served from the OEM's static notifications location
                URL staticUrl = new URL( OEM.getStaticNotificationsURL() + webNotificationsFileName );
                // The second feed is read only when it is not the same file as the first, so the
                // same entries are not processed twice.
                if ( !staticUrl.sameFile( url ) ){
                    addNotifications( NotificationServer.readNotificationsServer( NotificationServer
                            .readNotificationsURL( staticUrl ) ),
                                    toBeDeletedIDs);
                }
            }
            catch ( Exception e ) {
                NotificationServer.getInstance().addNotification( Notification.NotificationType.WARNING,
                        String.format( Messages.getString( "NotificationServer.Error" ), //$NON-NLS-1$
                                      OEM.getStaticNotificationsURL() + webNotificationsFileName,
                                      e.getMessage() ) );
            }
            
            // delete all the notifications that are stored in the database
            // but are not in the notifications stream.
            for ( String id : toBeDeletedIDs ) {
                // Removes both the read marker and the stored row for an ID no loaded feed listed.
                NotificationsDatabase.getInstance().deleteNotification(id);
            }
            
            // all notifications are already propagated, we can safely delete the unused read notifications
            NotificationsDatabase.getInstance().cleanupReadNotifications();
        }

        /**
         * Feed entries not yet stored go through addNotification, which saves them (they are
         * PERMANENT) and fires an event. Entries already stored were loaded by readNotifications
         * unless marked read, so they are only kept from deletion.
         */
        private void addNotifications( List<Notification> list, Set<String> toBeDeleted ) {
            // Add only notifications that are not yet stored in the database
            if ( Boolean.parseBoolean( props.getProperty( IGNOREALLREQUESTS, "false" ) ) ) {
                return;
            }
            for ( Notification notification : list ) {
                String notificationID = notification.getId();
                if ( !isStored( notificationID ) ) {
                    NotificationServer.getInstance().addNotification( notification );
                }
                else {
                    // the notification should not be deleted from the database
                    toBeDeleted.remove(notificationID);
                }
            }
        }

        /**
         * Adds straight to the list under its lock, bypassing addNotification. No events fire, and
         * nothing is saved again or waits on initialization.
         */
        private void readNotifications() {
            // first get all the notifications from the database
            synchronized ( NotificationServer.getInstance().listLock ) {
                for ( Iterator<Notification> iterator = NotificationsDatabase.getInstance().getNotifications()
                        .iterator(); iterator.hasNext(); ) {
                    Notification notification = iterator.next();
                    NotificationServer.getInstance().notificationsList.add(notification);
                }
            }
        }

        private boolean isStored( String notificationID ) {
            if ( Boolean.parseBoolean( props.getProperty( IGNOREALLREQUESTS, "false" ) ) ) {
                // Reporting true while ignoring requests means addNotifications adds nothing.
                return true;
            }
            return NotificationsDatabase.getInstance().isStored( notificationID );
        }
    }
}
