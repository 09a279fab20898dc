/*
 * Keeps string settings as lower-case keys and values in two parallel Vectors, loaded from and
 * saved to a named MIDP record store. Each record holds one "key=value" line, passed through
 * CommonUtils.addShift on load and subtractShift before saving. Getters see stored values only
 * after loadAll, and setters change memory only until saveAll. The store is opened for each
 * operation and closed afterwards.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordSettings {

  private RecordStore store;
  private String name = "";
  /**
   * keys and values are parallel: index i in one belongs to index i in the other, and every key is
   * lower case.
   */
  private Vector keys = new Vector();
  private Vector values = new Vector();

  
  public RecordSettings( String storeName ) {
    name = storeName;
  }


  /**
   * After release both Vectors are null, so any later get, set, load or save throws
   * NullPointerException.
   */
  public final void release() {
    closeStore();
    keys.removeAllElements();
    keys = null;
    values.removeAllElements();
    values = null;
  }


  /**
   * Deletes every record store of the suite, not only this one, ignoring any that fail.
   */
  public static void deleteAll() {
    String list[] = RecordStore.listRecordStores();
    // listRecordStores gives null when the suite has no store
    int n = list == null ? 0 : list.length;
    for ( int i = 0; i < n; i++ ) {
      try {
        RecordStore.deleteRecordStore( list[i] );
      }
      catch ( Exception ex ) {}
    }
  }
                
    private boolean openStore( boolean createOnFail ) {
      boolean ok = false;
      try {
        // On failure store is left null and false is returned.
        store = RecordStore.openRecordStore( name, createOnFail );
        ok = true;
      }
      catch ( Exception ex ) {
        store = null;
      } 
    return ok;
  }


  /**
   * Memory is cleared first, and a missing store is created empty. Record ids are read as 1 to n,
   * the layout saveAll writes. A record "Sound=true" gives key "sound" and value "true". Records
   * without '=' or with '=' first are skipped, and a repeated key keeps its first value.
   */
  public final boolean loadAll() {
    keys.removeAllElements();
    values.removeAllElements();
    // open settings
    boolean ok = openStore( false );
    if ( !ok )
      ok = openStore( true );
    if ( !ok )
      return false;
    // read records
    try {
      int n = store.getNumRecords();
      for ( int i = 0; i < n; i++ ) {
        byte[] data = store.getRecord( i + 1 );
        data = CommonUtils.addShift( data );                                
        String rec = CommonUtils.fromAsciiBytes( data );
        int eq = rec.indexOf( "=" );
        if ( eq > 0 ) {
          String key = rec.substring( 0, eq ).toLowerCase();
          String val = rec.substring( eq + 1 );
          if ( indexOfKey( key ) == -1 ) {
            keys.addElement( key );
            values.addElement( val );
          }
        }
      }
    }
    catch ( Exception ex ) {
      // A read error is only logged: records read so far stay and true is still returned.
      CommonUtils.log( "Error " + toString() +  ",LoadAllSetting:" + ex.getMessage() );
    }
    closeStore();
    return ok;
  }


  public final boolean saveAll() {
    boolean create = false;
    boolean ok = openStore( false );
    try {
      if ( !ok ) {
        ok = openStore( true );
        create = true;
      }
      else {
        // The records are rewritten in place when their count equals the key count. Otherwise the
        // store is deleted and refilled, so 3 records with 4 keys gives a fresh store with ids 1
        // to 4.
        create = store.getNumRecords() != keys.size();
        
        if ( create ) {
          closeStore();
          // delete
          try {
            RecordStore.deleteRecordStore( name );
          }
          catch ( Exception ex ) {}
          // open and create
          ok = openStore( true );
        }
      }
      if ( !ok )
        return false;
      // write records
      for ( int i = 0; i < keys.size(); i++ ) {
        String rec = (String) keys.elementAt( i );
        rec += "=";
        String val = (String) values.elementAt( i );
        rec += val;                                
        byte[] data = CommonUtils.toAsciiBytes( rec );                                
        data = CommonUtils.subtractShift( data );
        // Updating in place assumes record id i+1 holds key i, as written by an earlier save.
        if ( create )                        
          store.addRecord( data, 0, data.length );
        else
          store.setRecord( i + 1, data, 0, data.length );
        }
      closeStore();
      return ok;
    }
    catch( Exception ex ) {
      CommonUtils.log( "Error " + toString() +  ",SaveAllSetting:" + ex.getMessage() );
      // a failed write is no save, and the store is closed all the same
      closeStore();
      ok = false;
    }
    return ok;
  }

  // Internal methods

  private void closeStore() {
    try {
      if ( store == null )
        return;
      store.closeRecordStore();
      store = null;
    }
    catch ( Exception ex ) {}
  }


  
  private int indexOfKey( String key ) {
    // The argument is lower-cased, so lookups ignore case.
    String lower = key.toLowerCase();
    for ( int i = 0; i < keys.size(); i++ ) {
      String k = (String) keys.elementAt( i );
      if ( k.equals( lower ) )
        return i;
    }
    return -1;
  }
    
    //************************************************************************
    //* Public methods
    //************************************************************************
    
    
  public final String getString( String key, String defVal ) {
    int n = indexOfKey( key );
    String val = defVal;
    if ( n >= 0 )
      val = (String) values.elementAt( n );
    return val;
  }
                
    /**
     * A missing key parses the default back; an unparsable value such as "abc" returns defVal.
     */
    public final int getInt( String key, int defVal ) {
        int val = defVal;
        String ss = getString( key, String.valueOf( defVal ) );
        try {
            val = Integer.parseInt( ss );
        }
        catch ( Exception ex ) {}
        return val;
    }
                
    /**
     * Only "true", in any case, gives true. Any other stored value, such as "yes", gives false
     * rather than defVal.
     */
    public final boolean getBoolean( String key, boolean defVal ) {
        boolean val = defVal;
        String ss = getString( key, String.valueOf( defVal ) );
        try {
            ss = ss.toLowerCase();
            val = ss.equals( "true" );
        }
        catch ( Exception ex ) {}                
        return val;
    }
    
    public final int setBoolean( String key, boolean value ) {
      return setString( key, String.valueOf( value ) );
    }
                
    public final int setInt( String key, int value ) {
      return setString( key, String.valueOf( value ) );
    }
                                
    /**
     * An existing key keeps its position and the index is returned, so key order and record ids
     * stay aligned for saveAll.
     */
    public final int setString( String key, String value ) {
        int ret;                
        String lower = key.toLowerCase();
        int n = indexOfKey( lower );
        if ( n >= 0 ) {
            keys.setElementAt( lower, n );
            values.setElementAt( value, n );
            ret = n;
        }
        else {
            keys.addElement( lower );
            values.addElement( value );
            ret = values.size() - 1;
        }
        return ret;
    }

}
