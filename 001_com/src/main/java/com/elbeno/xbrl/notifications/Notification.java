package com.elbeno.xbrl.notifications;

/**
 * Master class that stores all necessary information about a particular notification.
 * @see NotificationsDatabase
 */
public class Notification {

    /**
     * Enum representing different severities of the notification.
     */
    public enum NotificationType { 
        MESSAGE, WARNING, ERROR
    }
    
    /**
     *  Enum representing how the notification is kept.
     */
    public enum NotificationStorage {
        VOLATILE, PERMANENT
    }
    
    private NotificationType type;
    private NotificationStorage storage;
    private String message;
    private String id = null;
    private String link = null;
    
    /**
     * Constructor for a notification which is stored in the database
     * instead of being kept volatile.
     * @param type
     * @param message
     * @param link
     * @param id
     */
    public Notification( NotificationType type, String message, String link, String id ) {
        this.type = type;
        this.message = message;
        this.link = link;
        this.id = id;
        storage = NotificationStorage.PERMANENT;
    }
    
    /**
     * Basic constructor for a general notification of any type.
     * @param message
     * @param link if null, then there is simply no link for this notification.
     */
    public Notification( NotificationType type, String message, String link ) {
        this.type = type;
        this.message = message;
        this.link = link;
        this.storage = NotificationStorage.VOLATILE;
    }
    
    /**
     * The message of the notification.
     * @return
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * Returns the message that is wrapped in HTML a-tags if there is a link available.
     * Otherwise it returns simply the message.
     * @return
     */
    public String getProcessedMessage() {
        String message;
        
        if (getLink() != null && !getLink().isEmpty()) {
            StringBuilder bld = new StringBuilder();
            bld.append("<a href=\"");
            bld.append(escapeAttribute(getLink()));
            bld.append("\">");
            bld.append(this.message);
            bld.append("</a>");
            message = bld.toString();
        }
        else
            message = this.message;
        
        return message;
    }
    
    private static String escapeAttribute( String value ) {
        StringBuilder out = new StringBuilder( value.length() );
        for ( int i = 0; i < value.length(); i++ ) {
            char ch = value.charAt( i );
            switch ( ch ) {
                case '&': out.append( "&amp;" ); break;
                case '<': out.append( "&lt;" ); break;
                case '>': out.append( "&gt;" ); break;
                case '"': out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" ); break;
                default: out.append( ch );
            }
        }
        return out.toString();
    }
    
    public NotificationType getType() {
        return type;
    }
    
    public NotificationStorage getStorage() {
        return storage;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( message == null ? 0 : message.hashCode() );
        result = prime * result + ( type == null ? 0 : type.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( !( obj instanceof Notification ) ) {
            return false;
        }
        
        Notification other = (Notification) obj;
        if ( message == null ) {
            if ( other.message != null ) {
                return false;
            }
        }
        else if ( !message.equals( other.message ) ) {
            return false;
        }
        if ( type != other.type ) {
            return false;
        }
        return true;
    }

    public String getId() {
        return id;
    }
    
    /**
     * Returns the link to some webpage.
     * If there is none, it will return <code>null</code>.
     * @return
     */
    public String getLink() {
        return link;
    }
}
