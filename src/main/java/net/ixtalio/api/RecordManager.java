package net.ixtalio.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Provides easy access to the RecordStore allowing quick and easy loading 
 * and saving of constants and arrays of data
 */
public class RecordManager {
  
  /**
   * Saves the supplied byte array to the specific RecordStore.  If the 
   * RecordStore does not exist it will be created
   * @param data the bytes to save
   * @param recordStoreName the name of the RecordStore to save the data to
   */
  public static void save(byte[] data, String recordStoreName) {
    // A null array is ignored, so nothing is written and the store is neither opened nor created.
    if (data == null) return;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(recordStoreName,true);
      try {
        // Record 1 is overwritten in place; a store with no record 1 throws
        // InvalidRecordIDException, and the data is then added below instead.
        store.setRecord(1,data,0,data.length);
      } finally {
        store.closeRecordStore();
      }
    } catch (InvalidRecordIDException ie) {
      try {
        // The finally block above has already closed the store, so it is reopened here before
        // adding. In a new, empty store the added record gets ID 1, which load reads back.
        store = RecordStore.openRecordStore(recordStoreName,true);
        store.addRecord(data,0,data.length);
      } catch (RecordStoreFullException rsfe) {
        // Each subtype is rewrapped with the store name in the message. These catches must come
        // before the RecordStoreException one, or Java rejects them as unreachable.
        throw sneakyThrow(new RecordStoreException("RecordStore full trying to save "+recordStoreName+"\n\n"+rsfe.toString()));
      } catch (RecordStoreNotFoundException rsnfe) {
        throw sneakyThrow(new RecordStoreException("RecordStore not found trying to save "+recordStoreName+"\n\n"+rsnfe.toString()));
      } catch (RecordStoreNotOpenException rsnoe) {
        throw sneakyThrow(new RecordStoreException("RecordStore not open trying to save "+recordStoreName+"\n\n"+rsnoe.toString()));
      } catch (RecordStoreException rse) {
        throw sneakyThrow(rse);
      } finally {
        try {
          // A failure to close is only printed, so it cannot replace an exception already being
          // thrown from the add.
          store.closeRecordStore();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } catch (RecordStoreFullException rsfe) {
      // Failures while opening or updating record 1 arrive here and are reported as "update"
      // failures.
      throw sneakyThrow(new RecordStoreException("RecordStore full trying to update "+recordStoreName+"\n\n"+rsfe.toString()));
    } catch (RecordStoreNotFoundException rsnfe) {
      throw sneakyThrow(new RecordStoreException("RecordStore not found trying to update "+recordStoreName+"\n\n"+rsnfe.toString()));
    } catch (RecordStoreNotOpenException rsnoe) {
      throw sneakyThrow(new RecordStoreException("RecordStore not open trying to update "+recordStoreName+"\n\n"+rsnoe.toString()));      
    } catch (RecordStoreException rse) {
      throw sneakyThrow(rse);
    }     
  }  
    
  /**
   * Saves the supplied int to the specific RecordStore
   * @param data the value to save
   * @param recordStoreName the name of the RecordStore to save the data to   
   */
  public static void save(int data, String recordStoreName) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Stored as 4 big-endian bytes; 258 becomes 00 00 01 02. Read it back with byteArrayToInt.
      dos.writeInt(data);
      save(baos.toByteArray(),recordStoreName);
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
  }
  
  /**
   * Saves the supplied long to the specific RecordStore
   * @param data the value to save
   * @param recordStoreName the name of the RecordStore to save the data to   
   */
  public static void save(long data, String recordStoreName) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Stored as 8 big-endian bytes. Read it back with byteArrayToLong.
      dos.writeLong(data);
      save(baos.toByteArray(),recordStoreName);
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
  }  
  
  /**
   * Saves the supplied String to the specific RecordStore
   * @param data the value to save
   * @param recordStoreName the name of the RecordStore to save the data to   
   */
  public static void save(String data, String recordStoreName) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Stored with a 2-byte length prefix; "hi" becomes 00 02 68 69. Text whose encoding exceeds
      // 65535 bytes fails here and is rethrown.
      dos.writeUTF(data);
      save(baos.toByteArray(),recordStoreName);
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
  }  
  
  /**
   * Saves the supplied boolean to the specific RecordStore
   * @param data the value to save
   * @param recordStoreName the name of the RecordStore to save the data to   
   */
  public static void save(boolean data, String recordStoreName) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Stored as a single byte, 1 for true and 0 for false.
      dos.writeBoolean(data);
      save(baos.toByteArray(),recordStoreName);
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
  }  
    
  /**
   * Loads the data in the specified RecordStore as a byte array
   * @param recordStoreName the name of the RecordStore to load the data from
   * @return the loaded data
   */
  public static byte[] load(String recordStoreName) {
    byte [] data = null;
    RecordStore rms  = null;
    try {
      // Opening with create=true means loading a name that does not exist leaves an empty store
      // behind and returns null.
      rms = RecordStore.openRecordStore(recordStoreName, true);
      // If the store has no records yet, nothing is loaded
      if (rms.getNumRecords() > 0) {
        data = rms.getRecord(1);
      }
      rms.closeRecordStore();
    } catch (RecordStoreException rse) {
      try {
        // If this close also fails, its exception is thrown in place of the original one.
        if (rms != null) rms.closeRecordStore();
      } catch (RecordStoreException rse2) {
        throw sneakyThrow(rse2);
      }
      throw sneakyThrow(rse);
    }
    return data;    
  }  
  
  /**
   * Removes the RecordStore with the specified name
   * @param recordStoreName the name of the RecordSTore to delete
   */
  public static void delete(String recordStoreName) {
    try {
      // A missing store surfaces as a RecordStoreNotFoundException, rethrown unchecked.
      RecordStore.deleteRecordStore(recordStoreName);
    } catch (RecordStoreException rse) {
      throw sneakyThrow(rse);
    }
  }  
  
  /**
   * Returns true if the specified RecordStore exists
   * @param recordStoreName the name of the RecordStore to test
   * @return true if the specified RecordStore exists, false otherwise
   */
  public static boolean exists(String recordStoreName) {
    String[] recordStores = RecordStore.listRecordStores();
    // A null list means this MIDlet suite has no stores at all.
    if (recordStores == null) return false;
    for (int i = 0; i < recordStores.length; i++) {
      // Names must match exactly, including case.
      if (recordStores[i].equals(recordStoreName)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Converts a byte array to a primitive int
   * @param data the data to convert
   * @return the data as a primitive int
   */
  public static int byteArrayToInt(byte[] data) {
    int ret = 0;
    if (data == null) return ret;
    // Null or fewer than 4 bytes gives 0, which cannot be told apart from a stored 0. Bytes after
    // the first four are ignored.
    if (data.length < 4) return ret;
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      ret = dis.readInt();
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
    return ret;
  }
  
  /**
   * Converts a byte array to a primitive long
   * @param data the data to convert
   * @return the data as a primitive long
   */
  public static long byteArrayToLong(byte[] data) {
    long ret = 0;
    if (data == null) return ret;
    // There is no length check here, so fewer than 8 bytes ends in an EOFException, rethrown
    // unchecked.
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      ret = dis.readLong();
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
    return ret;
  }
  
  /**
   * Converts a byte array to a String
   * @param data the data to convert
   * @return the data as a String
   */
  public static String byteArrayToString(byte[] data) {
    String ret = "";
    if (data == null) return ret;
    // Expects the 2-byte length prefix written by save(String); null gives an empty string.
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      ret = dis.readUTF();
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
    return ret;
  }  

  /**
   * Converts a byte array to a primitive boolean
   * @param data the data to convert
   * @return the data as a primitive boolean
   */
  public static boolean byteArrayToBoolean(byte[] data) {
    boolean ret = false;
    if (data == null) return ret;
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      // Any non-zero first byte reads as true, and an empty array throws EOFException.
      ret = dis.readBoolean();
    } catch (IOException ioe) {
      throw sneakyThrow(ioe);
    }
    return ret;
  } 

  /**
   * Rethrows the given exception without requiring it to be declared
   * @param thrown the exception to rethrow
   * @return never returns normally
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original checked exception is thrown as is.
    // The return type lets callers write "throw sneakyThrow(...)" so the compiler sees the path
    // end.
    throw (T) thrown;
  }

}
