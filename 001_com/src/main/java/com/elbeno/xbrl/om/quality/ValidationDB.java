package com.elbeno.xbrl.om.quality;

import com.elbeno.xbrl.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * @deprecated Database not used. State saved on the DTSContainer
 *
 */
@Deprecated
final class ValidationDB extends Database {

  /**
   * Eager singleton created when the class loads.
   */
  private static ValidationDB db = new ValidationDB();

  private ValidationDB() {
    // Schema version 1.
    super( "QualityCheckSettings", 1 );
  }

  /**
   * 
   * Returns the singleton for the database access
   * 
   * @return the <code>ValidationDB</code> singleton
   */
  static ValidationDB getInstance() {
    return db;
  }

  @Override
  public String getCreateString() {
    // RULECODE is the primary key, so each rule has at most one row, with codes up to 20
    // characters.
    return "CREATE CACHED TABLE QUALITYCHECKRULES (\n" + "RULECODE VARCHAR(20) PRIMARY KEY,\n" + "ENABLED BOOLEAN NOT NULL);\n";
  }

  @Override
  protected boolean migrate( int oldVersion, int requestedVersion, Connection connection ) {
    // Accepts any version change without altering the table.
    return true;
  }

  @Override
  public String getCheckStatement() {
    // WHERE 1=3 matches no row. The statement changes nothing and succeeds only if the table and
    // column exist.
    return "UPDATE QUALITYCHECKRULES SET RULECODE = 'x' WHERE 1=3";
  }

  /**
   * @deprecated - state is now retrieved on the DTS
   * 
   * Returns The enabling state for the rule identified by the passed string
   * 
   * @param ruleCode
   *          the rule string code
   * @param defaultValue
   *          the value returned when the rule is not stored or the query fails
   * @return the rule state
   */
  public boolean isEnabled( final String ruleCode, final boolean defaultValue ) {
    // Returns the stored state. The default is returned when no row exists or an SQL exception
    // occurs.
    return withConnection( new ISQLCode<Boolean>() {

      @Override
      public Boolean sql( Connection connection ) throws SQLException {
        PreparedStatement ps = connection.prepareStatement( "SELECT ENABLED FROM QUALITYCHECKRULES WHERE RULECODE = ?" );
        ps.setString( 1, ruleCode );
        ResultSet rs = ps.executeQuery();
        if( rs.next() ) {
          boolean b = rs.getBoolean( 1 );
          rs.close();
          ps.close();
          return Boolean.valueOf( b );
        }
        rs.close();
        ps.close();
        return Boolean.valueOf( defaultValue );
      }

      @Override
      public Boolean onSqlException() {
        return Boolean.valueOf( defaultValue );
      }

    } ).booleanValue();
  }

  /**
   * @deprecated - state is now saved on the DTS
   * 
   * 
   * Sets the enabling/disabling state for a rule
   * 
   * @param ruleCode
   *          the rule string code
   * @param bEnabled
   *          <code>true</code> to enable
   */
  public void setEnabled( final String ruleCode, final boolean bEnabled ) {
    withConnection( new SQLCodeVoid() {

      @Override
      protected void sqlv( Connection connection ) throws SQLException {
        // Updates the existing row or inserts a new one, so repeated calls keep one row per rule
        // code.
        PreparedStatement ps = connection.prepareStatement( "MERGE INTO QUALITYCHECKRULES AS t USING (VALUES(?,?)) AS vals(a,b)\n" + "  ON t.RULECODE = vals.a\n" +
            " WHEN MATCHED THEN UPDATE SET t.ENABLED = vals.b\n" + " WHEN NOT MATCHED THEN INSERT VALUES vals.a, vals.b" );
        ps.setString( 1, ruleCode );
        ps.setBoolean( 2, bEnabled );
        ps.executeUpdate();
        ps.close();
      }

    } );

  }

}
