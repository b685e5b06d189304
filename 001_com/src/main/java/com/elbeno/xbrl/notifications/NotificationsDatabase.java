/*
 * Persists feed notifications in two tables through the inherited Database connection helpers.
 * PERSISTENTNOTIFICATIONS holds each notification's ID, type ordinal, optional link and text, and
 * READNOTIFICATIONS holds the IDs the user removed. NotificationServer uses the single instance:
 * it saves PERMANENT notifications when added and marks them read when removed. At start-up it
 * loads unread rows, checks feed IDs against stored ones, deletes rows no feed lists and drops
 * read markers left without a row. Every operation runs its SQL inside a callback passed to
 * withConnection.
 */
package com.elbeno.xbrl.notifications;

import com.elbeno.xbrl.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 
 * This class contains persistent last notifications information, 
 * the database depends on the input stream for the notifications.
 * <br><br>
 * The connection and everything should be managed by this class.<br>
 * Use only the methods that are defined over here.
 *
 */
final class NotificationsDatabase extends Database {

    /**
     * Created eagerly when the class loads; getInstance always returns this object, and the
     * private constructor prevents any other.
     */
    private static NotificationsDatabase db = new NotificationsDatabase();

    private NotificationsDatabase() {
        super( "notifications", 1 ); //$NON-NLS-1$
    }

    static NotificationsDatabase getInstance() {
        return db;
    }
    
    @Override
    public String getCreateString() {
        // Both ID columns are limited to 45 characters and are primary keys, so each ID can appear
        // at most once per table.
        return "CREATE CACHED TABLE READNOTIFICATIONS ("
        + "\nID VARCHAR(45) NOT NULL PRIMARY KEY" // the unique string identifier of the notification
        + "\n);"
        + "\nCREATE CACHED TABLE PERSISTENTNOTIFICATIONS ("
        + "\nID VARCHAR(45) NOT NULL PRIMARY KEY" // the unique string identifier of the notification
        + ",\nTYPE INT" // the Notification.NotificationType.ordinal()
        + ",\nLINK VARCHAR(512)"
        + ",\nCONTENT CLOB"
        + ",\n);\n"; //$NON-NLS-1$
    }
    
    @Override
    public String getCheckStatement() {
        // this is only a dummy check that there is at least 45 length for the ID field.
        return "UPDATE READNOTIFICATIONS SET ID = 'urn:uuid:2d7a7e5d-14ee-47ba-afbd-b31cf5cd9353' WHERE 1=3"; //$NON-NLS-1$
    }
    
    /**
     * Stores the persistent notification to the database.
     * @param notification
     */
    public void saveNotification(final Notification notification) {
        withConnection( new SQLCodeVoid() {
            @Override
            public void sqlv( Connection c ) throws SQLException {
                StringBuilder build = new StringBuilder();
                build.append("INSERT INTO PERSISTENTNOTIFICATIONS (ID,TYPE,"); //$NON-NLS-1$
                String link = notification.getLink();
                // With a link the statement is INSERT INTO PERSISTENTNOTIFICATIONS
                // (ID,TYPE,LINK,CONTENT) VALUES (?,?,?,?). Without one it is (ID,TYPE,CONTENT)
                // VALUES (?,?,?), so the content index below ends up 4 or 3.
                if ( link != null ) {
                    build.append("LINK,"); //$NON-NLS-1$
                }
                build.append("CONTENT) VALUES (?,?,"); //$NON-NLS-1$

                if ( link != null ) {
                    build.append("?,"); //$NON-NLS-1$
                }
                build.append("?)"); //$NON-NLS-1$
                PreparedStatement stmt = c.prepareStatement( build.toString() );
                int index = 1;
                stmt.setString( index++, notification.getId() );
                // Only the enum ordinal is stored, so reordering NotificationType changes the
                // meaning of rows already saved.
                stmt.setInt( index++, notification.getType().ordinal() );
                if ( link != null ) {
                    stmt.setString( index++, link );
                }
                stmt.setString( index, notification.getMessage() );
                // An ID already present violates the primary key and makes this insert throw
                // SQLException.
                stmt.executeUpdate();
                stmt.close();
            }
        } );
    }

    /**
     * All unread notifications from the database.
     * @return
     */
    @SuppressWarnings("synthetic-access")
    public Iterable<Notification> getNotifications() {
        return withConnection(new ISQLCode<Iterable<Notification>>() {
            // Held in the anonymous class so onSqlException can return whatever rows were
            // collected before a failure.
            LinkedList<Notification> lst = new LinkedList<>();

            @Override
            public Iterable<Notification> sql( Connection c ) throws SQLException {
                Statement stmt = c.createStatement();
                // Rows whose ID has a read marker are left out, which is how a removed
                // notification stays hidden across restarts.
                ResultSet rs = stmt.executeQuery( //
                                                 "SELECT ID,TYPE,LINK,CONTENT " //$NON-NLS-1$
                        + "FROM PERSISTENTNOTIFICATIONS " //$NON-NLS-1$
                        + "WHERE ID NOT IN (SELECT ID FROM READNOTIFICATIONS)" //$NON-NLS-1$
                        ); //$NON-NLS-1$
                while ( rs.next() ) {
                    String id = rs.getString( 1 );
                    int type = rs.getInt( 2 );
                    String link = rs.getString( 3 );
                    String content = rs.getString( 4 );
                    Notification notification;
                    // values()[type] reverses the stored ordinal. A value outside the enum's range
                    // throws ArrayIndexOutOfBoundsException. The four-argument constructor makes
                    // every loaded notification PERMANENT.
                    Notification.NotificationType actualType = Notification.NotificationType.values()[type];
                    if ( link == null )
                        notification = new Notification( actualType, content, null, id );
                    else
                        notification = new Notification( actualType, content, link, id );
                    lst.add( notification );
                }
                rs.close();
                stmt.close();
                return lst;
            }

            @Override
            public Iterable<Notification> onSqlException() {
                return lst;
            }
        });
    }

    public boolean isStored( final String notificationID ) {
        // whether the notification exists in the persistent notifications table
        return withConnection(new ISQLCode<Boolean>() {
            @Override
            public Boolean sql( Connection c ) throws SQLException {
                // COUNT always yields exactly one row, so the single rs.next() below is
                // sufficient.
                PreparedStatement stmt = c.prepareStatement("SELECT COUNT(ID) " //$NON-NLS-1$
                      + "FROM PERSISTENTNOTIFICATIONS " //$NON-NLS-1$
                      + "WHERE ID = ?"); //$NON-NLS-1$
                stmt.setString(1, notificationID);
                ResultSet rs = stmt.executeQuery();

                rs.next();
                long count = rs.getLong( 1 );
                rs.close();
                stmt.close();
                // return value is true if the count is greater than 0
                return count > 0;
            }

            @Override
            public Boolean onSqlException() {
                // On failure the ID is reported as not stored, so the initializer treats the entry
                // as new and adds it.
                return false;
            }
        }).booleanValue();
    }

    /**
     * Marks a persistent notification as read.
     * @param notification
     */
    public void markAsRead( Notification notification ) {
        final Notification n2 = notification;
        withConnection(new SQLCodeVoid() {
            @Override
            public void sqlv( Connection c ) throws SQLException {
                // Marking the same ID twice violates the primary key and makes the insert throw
                // SQLException.
                PreparedStatement stmt = c.prepareStatement("INSERT INTO READNOTIFICATIONS (ID) VALUES (?)"); //$NON-NLS-1$
                stmt.setString(1, n2.getId());
                stmt.executeUpdate();
                stmt.close();
            }
        });
    }

    public void deleteNotification( final String id ) {
        withConnection(new SQLCodeVoid() {
            @Override
            public void sqlv( Connection c ) throws SQLException {
                // Deletes the read marker first and then the stored row; an ID missing from either
                // table just affects no rows there.
                PreparedStatement stmt = c.prepareStatement( "DELETE FROM READNOTIFICATIONS WHERE ID = ?" );
                stmt.setString( 1, id );
                stmt.executeUpdate();
                PreparedStatement stmt2 = c.prepareStatement( "DELETE FROM PERSISTENTNOTIFICATIONS WHERE ID = ?" );
                stmt2.setString( 1, id );
                stmt2.executeUpdate();
                
                stmt.close();
                stmt2.close();
            }
        });
    }

    public void cleanupReadNotifications() {
        withConnection(new SQLCodeVoid() {
            @Override
            public void sqlv( Connection c ) throws SQLException {
                Statement stmt = c.createStatement();
                // Keeps only markers whose ID still has a stored row, so markers left after
                // deleteNotification or earlier pruning are cleared.
                stmt.execute("DELETE FROM READNOTIFICATIONS WHERE ID " //$NON-NLS-1$
              + "NOT IN " //$NON-NLS-1$
              + "(SELECT ID FROM PERSISTENTNOTIFICATIONS)"); //$NON-NLS-1$
                stmt.close();
            }
        });
    }

    public Set<String> getNotificationIDs() {
        return withConnection(new ISQLCode<Set<String>>() {
            // Unlike getNotifications, this includes IDs that are marked read; the field lets
            // onSqlException return whatever was collected.
            HashSet<String> retValue = new HashSet<>();

            @Override
            public Set<String> sql( Connection c ) throws SQLException {
                Statement stmt = c.createStatement();
                ResultSet rs = stmt.executeQuery( "SELECT ID FROM PERSISTENTNOTIFICATIONS" );

                while ( rs.next() ) {
                    retValue.add( rs.getString( 1 ) );
                }

                stmt.close();
                rs.close();
                return retValue;

            }

            @Override
            public Set<String> onSqlException() {
                return retValue;
            }
        } );
    }

    @Override
    protected boolean migrate( int from, int to, Connection c ) {
        // Returns false for every version pair.
        return false;
    }
}
