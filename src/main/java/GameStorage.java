/*
 * Keeps each Persistable in its own record of one record store named "game", serializing through
 * Data streams over byte arrays. openStore must run first; it creates the store if needed and pads
 * it with empty records so ids 1 to 3 exist. Loads and saves return false while no store is open.
 * An empty record counts as nothing saved, which is how clearRecord discards state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameStorage
{
  private RecordStore store = null;
  protected AppMidlet app;

  GameStorage(AppMidlet app)
  {
    super();
    this.app = app;
  }

  /**
   * Appends one empty record for each value from first through last inclusive.
   */
  private void padRecords(int first, int last)
       throws RecordStoreException
  {
    byte [] data = new byte[0];

    for (int i = first; i <= last; ++i)
    {
      store.addRecord(data, 0, data.length);
    }
  }

  public boolean openStore()
  {
    store = null;

    try
    {
      store = RecordStore.openRecordStore("game", true);

      int count = store.getNumRecords();

      // records 1..3 hold options, game state and high scores
      if (count < 3)
      {
        padRecords(count, 3);
      }

      return true;
    } catch (RecordStoreException ex)
    {
      return false;
    }
  }

  /**
   * Returns true only when the record holds data and readFrom finishes. A missing record, empty
   * data or any exception during the read all give false.
   */
  public boolean loadRecord(int recordId, Persistable model)
  {
    if ((model == null) || (store == null))
    {
      return false;
    }

    try
    {
      byte [] data = store.getRecord(recordId);

      if (data == null || data.length == 0)
      {
        return false;
      }

      DataInputStream dis =
        new DataInputStream(new ByteArrayInputStream(data));

      model.readFrom(dis);
      dis.close(); 

      return true;
    } catch (Exception ex)
    {
      return false;
    }
  }

  public void clearRecord(int recordId)
  {
    try
    {
      byte [] data = new byte[0];

      if (store != null)
      {
        store.setRecord(recordId, data, 0, data.length);
      }
    } catch (Exception ex)
    {
    }

  }

  /**
   * The whole payload is built in memory first, then replaces the record's content in a single
   * setRecord call.
   */
  public boolean saveRecord(int recordId, Persistable model)
  {
    if ((model == null) || (store == null))
    {
      return false;
    }

    try
    {
      ByteArrayOutputStream baos =
         new ByteArrayOutputStream();

      DataOutputStream dos =
        new DataOutputStream(baos);

      model.writeTo(dos);
      byte [] data = baos.toByteArray();
      store.setRecord(recordId, data, 0, data.length);
      dos.close();

      return true;
    } catch (Exception ex)
    {
      return false;
    }
  }

  public void closeStore()
  {
    if (store != null)
    {
      try
      {
        store.closeRecordStore();
      } catch (RecordStoreException ex)
      {
      }
     
      store = null;
    }
  }
}
