import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Interface for classes with persistent data
 */
public interface Persistable
{
  /**
   * Must read fields in exactly the order writeTo writes them.
   */
  void readFrom(DataInputStream in)
    throws IOException;

  void writeTo(DataOutputStream out)
    throws IOException;
}
